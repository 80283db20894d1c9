package com.orange.decoder.exception.csv;

import com.orange.decoder.exception.DecodingException;

/**
 * Raised when a CSV record cannot be parsed or converted.
 */
public class CsvParsingException extends DecodingException {

    public CsvParsingException(String message, Throwable cause) {
        super(message, cause);
    }
}
