package com.orange.decoder.js.simple;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.orange.decoder.exception.DecodingException;
import com.orange.decoder.exception.js.JsDecodingException;
import com.orange.decoder.js.JsDecodingHelper;
import com.orange.decoder.js.JsDecodingTask;
import com.orange.decoder.js.JsDecodingTaskRunner;
import com.orange.decoder.js.metrics.JsDecodingMetrics;
import com.orange.decoder.simple.SimpleDecoder;
import com.orange.decoder.simple.SimpleDecoderResult;
import com.orange.iaes.commons.LangUtils;
import com.orange.iaes.commons.json.JsonUtils;

import javax.script.CompiledScript;

import org.openjdk.nashorn.api.scripting.NashornScriptEngine;

import lombok.EqualsAndHashCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JavaScript decoder.
 */
@EqualsAndHashCode(callSuper = true)
public class JsDecoder extends SimpleDecoder {

    private static final Logger log = LoggerFactory.getLogger(JsDecoder.class);

    /**
     * The compiled script must define a function with this name.
     */
    private static final String JS_ENTRYPOINT_FUNCTION = "decode";

    private final NashornScriptEngine scriptEngine;
    private final CompiledScript script;
    private final JsDecodingMetrics jsDecodingMetrics;

    /**
     * The constructor with template initialization
     * @param template the output transcoding template
     * @param mathEvalEnabled indicates if mathematical expressions are evaluated
     * @param scriptEngine the javascript script engine
     * @param script the precompiled script
     * @param jsDecodingMetrics jsDecoding metrics
     */
    public JsDecoder(NashornScriptEngine scriptEngine, String template, Boolean mathEvalEnabled, CompiledScript script, JsDecodingMetrics jsDecodingMetrics) {
        super(template, mathEvalEnabled);
        this.scriptEngine = scriptEngine;
        this.script = script;
        this.jsDecodingMetrics = jsDecodingMetrics;
    }

    /**
     * Decode method.
     *
     * @param encodedValue the encoded datas from Device
     * @param wholeDataMessage the whole DataMessage from Device
     * @return the decoding result after applying the output template
     * @throws DecodingException If json or JS decoding/parsing issue or if returned value is null
     */
    @Override
    public SimpleDecoderResult decode(String encodedValue, Object wholeDataMessage) throws DecodingException {

        String wholeDataMessageAsJsonString;

        try {
            // The whole message is handed to the script as a JSON string.
            wholeDataMessageAsJsonString = JsonUtils.MAPPER.writeValueAsString(wholeDataMessage);
        } catch (JsonProcessingException e) {
            // The message's toString is embedded in the error text.
            throw new JsDecodingException("Unable to jsonify data message '"+wholeDataMessage+"' : " + e.getMessage());
        }

        // The encoding is taken from the original message object, not from its JSON form.
        String jsDecoded = jsConvert(encodedValue, wholeDataMessageAsJsonString, JsDecodingHelper.getEncoding(wholeDataMessage));

        JsonElement parsed = LangUtils.exceptionSafe(() -> JsonParser.parseString(jsDecoded));
        // Only a JSON object is accepted. Arrays, primitives and JSON null are rejected, as is a
        // null parse result.
        if(parsed == null || !parsed.isJsonObject()) {
            throw new JsDecodingException("Result of JS decoding should be a JsonObject, but it is not : " + jsDecoded );
        }

        return applyOutputTemplate(parsed.getAsJsonObject());

    }

    private String jsConvert(String encodedValue, String wholeDataMessage, String encoding) throws DecodingException {

        String parseResult = runDecode(encodedValue, wholeDataMessage, encoding);

        // This is checked before parsing so that a null script result gets its own error rather
        // than the non-object one.
        if (parseResult == null) {
            log.debug("Error during JS decoding execution : null result returned ");
            throw new JsDecodingException("Error during JS decoding execution : null result returned ");
        }

        return parseResult;


    }

    /**
     * Run javascript engine and return decoding result.
     * @return the decoding result
     */
    private String runDecode(String encodedValue, String wholeDataMessage, String encoding)
            throws JsDecodingException {

        // A new task is built for every decode call. It carries the entry function name, the
        // shared engine, the compiled script and the metrics.
        JsDecodingTask task = new JsDecodingTask(JS_ENTRYPOINT_FUNCTION, this.scriptEngine, this.jsDecodingMetrics, encoding, script, encodedValue, wholeDataMessage);

        return JsDecodingTaskRunner.runJSDecodingTask(task);

    }

}
