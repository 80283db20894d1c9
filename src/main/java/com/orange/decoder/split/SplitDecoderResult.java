package com.orange.decoder.split;

import com.orange.decoder.DecoderResult;
import com.orange.decoder.DecoderResultProcessor;

import java.util.ArrayList;
import java.util.Map;

/**
 * The items returned by a split decoding script, each one a JSON object.
 */
public class SplitDecoderResult extends ArrayList<Map<String, Object>> implements DecoderResult {

    @Override
    public <R> R process(DecoderResultProcessor<R> processor) {
        return processor.process(this);
    }
}
