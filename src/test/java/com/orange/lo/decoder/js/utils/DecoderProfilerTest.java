/*
 * Tests DecoderProfiler on scripts given inline or read from the classpath by a path without
 * extension. A score carries the given name, and its object and property counts are relative to
 * the reference script's.
 */
package com.orange.lo.decoder.js.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DecoderProfilerTest {

    private static final String MESSAGE = "{\"metadata\":{\"encoding\":\"hex\"}}";

    @Test
    void scoresTheGlobalObjectsOfAScriptRelativeToTheReference() {
        // The loop fills TABLE with 200 global entries, so the object and property counts come out
        // above 1, the normalized value of the reference.
        ProfilingScore score = DecoderProfiler.profileSimpleScript("heavy",
                "var TABLE = {}; for (var i = 0; i < 200; i++) { TABLE['k' + i] = {v: i}; }"
                        + " function decode(e, m) { return JSON.stringify({v: TABLE['k' + parseInt(e, 16)].v}); }",
                "00", MESSAGE);

        assertEquals("heavy", score.getName());
        assertTrue(score.getObjectCount() > 1, "object count " + score.getObjectCount());
        assertTrue(score.getProperties() > 1, "properties " + score.getProperties());
        assertTrue(score.getCompilation() > 0 && score.getExecution() > 0);
    }

    @Test
    void scoresScriptsReadFromTheClasspath() {
        ProfilingScore simple = DecoderProfiler.profileSimple("profiler/reference", "00D72F01", MESSAGE);
        // The split script is given an empty encoded value.
        ProfilingScore split = DecoderProfiler.profileSplit("profiled/split", "", MESSAGE);

        assertEquals("profiler/reference", simple.getName());
        // Profiling the reference itself gives an object count near 1.0, since each figure is
        // divided by the reference's; the tolerance of 0.5 absorbs run-to-run variation.
        assertEquals(1.0, simple.getObjectCount(), 0.5);
        assertEquals("profiled/split", split.getName());
        assertTrue(split.getExecution() > 0);
    }
}
