package com.orange.lo.decoder.js.utils;

import com.orange.iaes.datazone.resources.ResourcesListing;

import java.io.IOException;

/**
 * Helpers to load decoding scripts.
 */
public class DecoderUtils {

    private static final ResourcesListing JAVASCRIPT_RESOURCES = new ResourcesListing("javascript/", ".js");

    /**
     * @param path the script path, without its extension, e.g. "profiler/reference"
     * @return the content of the classpath resource javascript/&lt;path&gt;.js
     * @throws IOException if the resource cannot be read
     */
    public static String loadJavascriptFile(String path) throws IOException {
        return JAVASCRIPT_RESOURCES.getRawResourceContent(path);
    }

    private DecoderUtils() {
    }
}
