/*
 * Decodes a whole data message by running a compiled script's decodeAndSplit function and turning
 * its JSON output into a list of split results. The public decode serializes the message to JSON
 * and passes it, with the message's encoding, to jsConvert. jsConvert runs a JsDecodingTask
 * through JsDecodingTaskRunner and rejects a null return. The returned string is then parsed into
 * a SplitDecoderResult. The engine, compiled script and metrics given to the constructor are
 * reused by every call, while each call builds its own task, and a result must hold between 1 and
 * 1000 items.
 */
package com.orange.decoder.js.split;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.orange.decoder.DataMessageDecoder;
import com.orange.decoder.exception.js.JsDecodingException;
import com.orange.decoder.js.JsDecodingHelper;
import com.orange.decoder.js.JsDecodingTask;
import com.orange.decoder.js.JsDecodingTaskRunner;
import com.orange.decoder.js.metrics.JsDecodingMetrics;
import com.orange.decoder.split.SplitDecoderResult;
import com.orange.iaes.commons.json.JsonEncodingException;
import com.orange.iaes.commons.json.JsonUtils;

import javax.script.CompiledScript;

import org.openjdk.nashorn.api.scripting.NashornScriptEngine;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsSplitDecoder implements DataMessageDecoder {

  private static final Logger log = LoggerFactory.getLogger(JsSplitDecoder.class);

  /**
   * Name of the script function passed to each task as its entry point.
   */
  private static final String JS_SPLIT_ENTRYPOINT_FUNCTION = "decodeAndSplit";

  /**
   * Upper bound on split items: a result of 1000 items passes, 1001 is rejected.
   */
  private static final int JS_SPLIT_MAX_NUMBER_OF_ITEMS = 1000;

  private final NashornScriptEngine scriptEngine;

  private final CompiledScript script;

  private final JsDecodingMetrics jsDecodingMetrics;

  @Override
  public SplitDecoderResult decode(String encodedValue, Object encodedDataMessage) throws JsDecodingException {
    return decode(encodedDataMessage);
  }

  public SplitDecoderResult decode(Object wholeDataMessage) throws JsDecodingException {
    SplitDecoderResult result;
    try {
      String wholeDataMessageAsJsonString = JsonUtils.MAPPER.writeValueAsString(wholeDataMessage);
      // Serialization of the message fails with JsonProcessingException and parsing of the script
      // output with JsonEncodingException; each is rewrapped below as a JsDecodingException with
      // its own message.
      result = JsonUtils.decode(jsConvert(wholeDataMessageAsJsonString, JsDecodingHelper.getEncoding(wholeDataMessage)), SplitDecoderResult.class);
    } catch (JsonProcessingException e) {
      throw new JsDecodingException("Unable to jsonify data message '" + wholeDataMessage + "' : " + e.getMessage());
    } catch (JsonEncodingException e) {
      throw new JsDecodingException("The decoding result has a wrong format: " + e.getMessage());
    }

    // CollectionUtils.isEmpty is also true for a null result, so both null and zero items are
    // rejected here.
    if (CollectionUtils.isEmpty(result)) {
      log.debug("The result of JS split decoding cannot be an empty list");
      throw new JsDecodingException("The result of JS split decoding cannot be an empty list");
    }

    if (result.size() > JS_SPLIT_MAX_NUMBER_OF_ITEMS) {
      log.debug(String.format("The result of JS split decoding cannot have more than '%s' items. Number of items : '%s'", JS_SPLIT_MAX_NUMBER_OF_ITEMS, result.size()));
      throw new JsDecodingException(String.format("The result of JS split decoding cannot have more than '%s' items. Number of items : '%s'", JS_SPLIT_MAX_NUMBER_OF_ITEMS, result.size()));
    }

    return result;
  }

  private String jsConvert(String wholeDataMessage, String encoding) throws JsDecodingException {
    String parseResult = runDecode(wholeDataMessage, encoding);

    // A null from the task runner becomes an exception, so JsonUtils.decode is never handed a null
    // string.
    if (parseResult == null) {
      log.debug("Error during JS decoding execution : null result returned ");
      throw new JsDecodingException("Error during JS decoding execution : null result returned ");
    }

    return parseResult;
  }

  private String runDecode(String encodedDataMessage, String encoding) throws JsDecodingException {
    JsDecodingTask task = new JsDecodingTask(JS_SPLIT_ENTRYPOINT_FUNCTION, scriptEngine, jsDecodingMetrics, encoding, script, encodedDataMessage);
    return JsDecodingTaskRunner.runJSDecodingTask(task);
  }

  public JsSplitDecoder(final NashornScriptEngine scriptEngine, final CompiledScript script, final JsDecodingMetrics jsDecodingMetrics) {
    this.scriptEngine = scriptEngine;
    this.script = script;
    this.jsDecodingMetrics = jsDecodingMetrics;
  }
}
