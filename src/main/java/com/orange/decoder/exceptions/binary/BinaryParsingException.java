package com.orange.decoder.exceptions.binary;

import com.orange.decoder.exception.DecodingException;

/**
 * Raised when a binary payload does not match its JBBP template.
 */
public class BinaryParsingException extends DecodingException {

    public BinaryParsingException(String message, Throwable cause) {
        super(message, cause);
    }
}
