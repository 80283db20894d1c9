package com.orange.decoder.exception;

/**
 * Raised when an encoded value cannot be decoded.
 */
public class DecodingException extends Exception {

    public DecodingException(String message) {
        super(message);
    }

    public DecodingException(String message, Throwable cause) {
        super(message, cause);
    }
}
