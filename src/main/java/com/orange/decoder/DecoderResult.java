package com.orange.decoder;

/**
 * The result of a decoding, handed to a {@link DecoderResultProcessor} according to its kind.
 */
public interface DecoderResult {

    <R> R process(DecoderResultProcessor<R> processor);
}
