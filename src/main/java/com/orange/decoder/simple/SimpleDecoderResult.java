/*
 * Carries a decoded JSON object and a templating flag, and passes itself to a result processor
 * that produces a caller-chosen value.
 */
package com.orange.decoder.simple;

import com.google.gson.JsonObject;
import com.orange.decoder.DecoderResult;
import com.orange.decoder.DecoderResultProcessor;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class SimpleDecoderResult implements DecoderResult {

  JsonObject result;
  Boolean templatingOK;

  @Override
  public <R> R process(DecoderResultProcessor<R> processor) {
    // The processor decides how to handle this result, and its return value is passed straight
    // back to the caller.
    return processor.process(this);
  }
}
