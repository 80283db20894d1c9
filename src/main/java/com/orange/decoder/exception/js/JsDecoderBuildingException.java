package com.orange.decoder.exception.js;

import com.orange.decoder.exception.DecodingException;

/**
 * Raised when a JavaScript decoder cannot be built, for example when its script does not compile.
 */
public class JsDecoderBuildingException extends DecodingException {

    public JsDecoderBuildingException(String message, Throwable cause) {
        super(message, cause);
    }
}
