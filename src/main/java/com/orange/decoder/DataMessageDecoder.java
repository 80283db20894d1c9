package com.orange.decoder;

import com.orange.decoder.exception.DecodingException;

/**
 * A decoder turns the encoded value of a data message into a decoding result.
 */
public interface DataMessageDecoder {

    /**
     * @param encodedValue the encoded datas from Device
     * @param wholeDataMessage the whole DataMessage from Device
     * @return the decoding result
     * @throws DecodingException if the value cannot be decoded
     */
    DecoderResult decode(String encodedValue, Object wholeDataMessage) throws DecodingException;
}
