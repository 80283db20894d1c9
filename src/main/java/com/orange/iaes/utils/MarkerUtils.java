package com.orange.iaes.utils;

import com.orange.iaes.logging.ErrorCode;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/**
 * slf4j markers that classify log lines.
 */
public class MarkerUtils {

    private static final String WARN_DEV = "WARN_DEV";

    /**
     * @param errorCode the error code
     * @return the marker named after the error code
     */
    public static Marker marker(ErrorCode errorCode) {
        return MarkerFactory.getMarker(errorCode.name());
    }

    /**
     * @return the marker of a line that a developer should look at
     */
    public static Marker warnDev() {
        return MarkerFactory.getMarker(WARN_DEV);
    }

    private MarkerUtils() {}
}
