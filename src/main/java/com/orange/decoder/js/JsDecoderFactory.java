/*
 * Builds JavaScript decoders on Nashorn. Each build creates a new engine that can see no Java
 * classes, puts the text of every listed JS library resource in front of the given script, and
 * compiles the whole text once. The engine and the compiled script are handed together to a
 * JsDecoder or JsSplitDecoder, with or without metrics. Script errors and resource read errors
 * become JsDecoderBuildingException.
 */
package com.orange.decoder.js;

import com.orange.decoder.exception.js.JsDecoderBuildingException;
import com.orange.decoder.js.metrics.JsDecodingMetrics;
import com.orange.decoder.js.simple.JsDecoder;
import com.orange.decoder.js.split.JsSplitDecoder;
import com.orange.iaes.datazone.resources.ResourcesListing;

import java.io.IOException;

import javax.script.CompiledScript;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.ClassFilter;
import org.openjdk.nashorn.api.scripting.NashornScriptEngine;
import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsDecoderFactory {

    private static final Logger log = LoggerFactory.getLogger(JsDecoderFactory.class);

    /**
     * Lists the resources under "javascript/" whose names end in ".js". The static block below
     * fills the list once, when the class loads, and every build reads from it.
     */
    private static final ResourcesListing JS_LIB_RESOURCES = new ResourcesListing("javascript/", ".js");

    /**
     * Rejects every class name, so scripts run on these engines cannot reach any Java class.
     */
    private static final ClassFilter JAVA_CLASS_FILTER = className -> false;

    static {
        try {
            // A listing failure is only logged, so the class still loads and builds can still be
            // attempted.
            JS_LIB_RESOURCES.buildList();
        } catch (IOException e) {
            log.error("Can not build js lib resources list");
        }
    }

    public static JsDecoder buildDefaultDecoder(String jsScript) throws JsDecoderBuildingException {
        // Uses an empty template, turns math evaluation on and records no metrics.
        return buildDecoder(jsScript, "", true, null);
    }

    public static JsDecoder buildDefaultDecoder(String jsScript, JsDecodingMetrics jsDecodingMetrics) throws JsDecoderBuildingException {
        return buildDecoder(jsScript, "", true, jsDecodingMetrics);
    }

    public static JsDecoder buildDecoder(String jsScript, String template, Boolean mathEvalEnabled, JsDecodingMetrics jsDecodingMetrics) throws JsDecoderBuildingException {
        CompiledScriptEngine compiledScriptEngine = buildCompiledScriptEngine(jsScript);
        return new JsDecoder(compiledScriptEngine.getEngine(), template, mathEvalEnabled, compiledScriptEngine.getCompiledScript(), jsDecodingMetrics);
    }

    public static JsDecoder buildDecoder(String jsScript, String template, Boolean mathEvalEnabled) throws JsDecoderBuildingException {
        return buildDecoder(jsScript, template, mathEvalEnabled, null);
    }

    public static JsSplitDecoder buildSplitDecoder(String jsSplitScript, JsDecodingMetrics jsDecodingMetrics) throws JsDecoderBuildingException {
        CompiledScriptEngine compiledScriptEngine = buildCompiledScriptEngine(jsSplitScript);
        return new JsSplitDecoder(compiledScriptEngine.getEngine(), compiledScriptEngine.getCompiledScript(), jsDecodingMetrics);
    }

    public static JsSplitDecoder buildSplitDecoder(String jsSplitScript) throws JsDecoderBuildingException {
        CompiledScriptEngine compiledScriptEngine = buildCompiledScriptEngine(jsSplitScript);
        return new JsSplitDecoder(compiledScriptEngine.getEngine(), compiledScriptEngine.getCompiledScript(),null);
    }

    private static CompiledScriptEngine buildCompiledScriptEngine(String decodingScript) throws JsDecoderBuildingException {
        NashornScriptEngineFactory factory = new NashornScriptEngineFactory();

        // Each build gets its own engine, so no two decoders built here share an engine.
        NashornScriptEngine engine = (NashornScriptEngine)factory.getScriptEngine(JAVA_CLASS_FILTER);

        StringBuilder predefinedScripts = new StringBuilder();

        try {
            // Library sources are joined in listing order with nothing between them, and the
            // decoder script comes last. The decoder script can therefore call library functions,
            // and its own definitions are evaluated after theirs.
            for (String js : JS_LIB_RESOURCES.getResourcesNames())
                predefinedScripts.append(JS_LIB_RESOURCES.getRawResourceContent(js));
            predefinedScripts.append(decodingScript);

            // Parsing happens once here. The CompiledScript is later evaluated against fresh
            // bindings on every decoding run, as JsDecodingTask does.
            return new CompiledScriptEngine(engine, engine.compile(predefinedScripts.toString()));

        } catch (ScriptException | IOException e) {
            log.debug("Error during JS decoder building :{} ",e.getMessage());
            throw new JsDecoderBuildingException("Error during JS decoder building : "+ e.getMessage(), e);
        } catch (Exception e) {
            log.warn("Unexpected exception during JS decoder building :{} ",e.getMessage());
            throw new JsDecoderBuildingException("Unexpected exception during JS decoder building : "+ e.getMessage(), e);
        }
    }

    private JsDecoderFactory() {
    }

    @Data
    public static class CompiledScriptEngine {
        private NashornScriptEngine engine;
        private CompiledScript compiledScript;

        public CompiledScriptEngine(NashornScriptEngine engine, CompiledScript compiledScript) {
            this.engine = engine;
            this.compiledScript = compiledScript;
        }
    }


}
