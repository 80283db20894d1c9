package com.orange.decoder;

import com.orange.decoder.simple.SimpleDecoderResult;
import com.orange.decoder.split.SplitDecoderResult;

/**
 * Implemented by the library's caller to handle each kind of decoding result.
 *
 * @param <R> the type produced from a result
 */
public interface DecoderResultProcessor<R> {

    R process(SimpleDecoderResult result);

    R process(SplitDecoderResult result);
}
