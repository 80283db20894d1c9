package com.orange.decoder.exception.js;

import com.orange.decoder.exception.DecodingException;

/**
 * Raised when a JavaScript decoding fails or returns an unexpected result.
 */
public class JsDecodingException extends DecodingException {

    public JsDecodingException(String message) {
        super(message);
    }

    public JsDecodingException(String message, Throwable cause) {
        super(message, cause);
    }

    public JsDecodingException(Throwable cause) {
        super(cause == null ? null : cause.toString(), cause);
    }
}
