package com.orange.iaes.logging;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Helpers to write exceptions into logs.
 */
public class LogUtils {

    /**
     * @param e the exception to describe
     * @return the exception's class and message, and its root cause's, on one line
     */
    public static String oneLineExceptionDetails(Exception e) {
        final Throwable root = ExceptionUtils.getRootCause(e);
        final String details = e.getClass().getName() + ": " + e.getMessage();
        if (root == null || root == e) {
            return details;
        }
        return details + " - root cause " + root.getClass().getName() + ": " + root.getMessage();
    }

    private LogUtils() {}
}
