package com.orange.iaes.logging;

/**
 * Error codes that tag log lines, through {@link com.orange.iaes.utils.MarkerUtils#marker(ErrorCode)}.
 */
public enum ErrorCode {
    ILLEGAL_STATE_ERROR
}
