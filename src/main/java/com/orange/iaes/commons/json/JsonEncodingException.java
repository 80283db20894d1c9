package com.orange.iaes.commons.json;

/**
 * Raised by {@link JsonUtils} when an object cannot be encoded to JSON or decoded from it.
 */
public class JsonEncodingException extends Exception {

    public JsonEncodingException(String message, Throwable cause) {
        super(message, cause);
    }
}
