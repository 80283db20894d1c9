/*
 * Tests JsDecodingMetrics passed to buildDefaultDecoder. After a decode, the registry holds
 * Nashorn object and property counters plus history and retained-map gauges, each tagged with the
 * message's encoding. Messages without a readable encoding get the tags undefined or unknown. A
 * global whose getter throws stops neither the counting nor the decoding.
 */
package com.orange.decoder.js.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.orange.decoder.js.JsDecoderFactory;
import com.orange.decoder.js.simple.JsDecoder;
import com.orange.iaes.datazone.model.DataMessage;
import com.orange.iaes.datazone.model.metadata.Metadata;

import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.util.Map;

import org.junit.jupiter.api.Test;

class JsDecodingMetricsTest {

    /**
     * Returns {"a":{"b":1}}, the output the last test checks.
     */
    private static final String SCRIPT = "function decode(encoded, message) { var o = {a: {b: 1}}; return JSON.stringify(o); }";

    @Test
    void countsNashornObjectsPerMessageEncoding() throws Exception {
        SimpleMeterRegistry registry = new SimpleMeterRegistry();
        JsDecoder decoder = JsDecoderFactory.buildDefaultDecoder(SCRIPT, new JsDecodingMetrics(registry, 8, 1000, 100));
        Metadata metadata = new Metadata();
        metadata.setEncoding("hex");
        DataMessage message = new DataMessage();
        message.setMetadata(metadata);

        decoder.decode("00", message);

        // SimpleMeterRegistry.get throws when no meter matches, so each line also checks that the
        // meter exists with the hex tag.
        assertTrue(registry.get("nashorn.script.object.count").tag("encoding", "hex").counter().count() > 0);
        assertTrue(registry.get("nashorn.script.object.properties.count").tag("encoding", "hex").counter().count() > 0);
        assertNotNull(registry.get("nashorn.script.compiled.history.size").tag("encoding", "hex").gauge());
        assertNotNull(registry.get("nashorn.script.compiled.protohistory.size").tag("encoding", "hex").gauge());
        assertNotNull(registry.get("nashorn.script.object.map.retained").tag("encoding", "hex").gauge());
    }

    @Test
    void tagsMessagesWithoutAnEncodingAsUndefinedOrUnknown() throws Exception {
        SimpleMeterRegistry registry = new SimpleMeterRegistry();
        // The second numeric argument is 0 here instead of 1000; the counters are still recorded.
        JsDecoder decoder = JsDecoderFactory.buildDefaultDecoder(SCRIPT, new JsDecodingMetrics(registry, 8, 0, 100));

        // A DataMessage with no metadata and a plain Map that is not a DataMessage together give
        // exactly two counters, tagged undefined and unknown, and no hex tag even though the map
        // carries encoding hex.
        decoder.decode("00", new DataMessage());
        decoder.decode("00", Map.of("metadata", Map.of("encoding", "hex")));

        assertEquals(2, registry.get("nashorn.script.object.count").counters().size());
        assertNotNull(registry.get("nashorn.script.object.count").tag("encoding", "undefined").counter());
        assertNotNull(registry.get("nashorn.script.object.count").tag("encoding", "unknown").counter());
    }

    @Test
    void countsTheOtherObjectsWhenAGlobalCannotBeRead() throws Exception {
        SimpleMeterRegistry registry = new SimpleMeterRegistry();
        // Defines an enumerable global named broken whose getter throws, so any walk over the
        // globals that reads it hits an error.
        JsDecoder decoder = JsDecoderFactory.buildDefaultDecoder(
                "Object.defineProperty(this, 'broken', {enumerable: true, get: function() { throw new Error('unreadable'); }}); " + SCRIPT,
                new JsDecodingMetrics(registry, 8, 1000, 100));

        // Decoding still returns the script's output, and objects are still counted.
        assertEquals("{\"a\":{\"b\":1}}", decoder.toJson("00", new DataMessage()));
        assertTrue(registry.get("nashorn.script.object.count").counter().count() > 0);
    }
}
