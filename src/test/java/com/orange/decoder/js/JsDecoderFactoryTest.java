/*
 * Tests decoders built by JsDecoderFactory. A simple decoder's script defines decode, which
 * receives the encoded value and the whole message as a JSON string; its output goes through a
 * template. A split decoder's script defines decodeAndSplit, which turns one message into a list
 * of items. Each failure case builds a decoder, runs it, and checks that a JsDecodingException
 * message contains an expected fragment. The timeout test also checks that the thread running a
 * looping script stops.
 */
package com.orange.decoder.js;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.orange.decoder.exception.js.JsDecoderBuildingException;
import com.orange.decoder.exception.js.JsDecodingException;
import com.orange.decoder.js.simple.JsDecoder;
import com.orange.decoder.js.split.JsSplitDecoder;
import com.orange.decoder.split.SplitDecoderResult;
import com.orange.iaes.datazone.model.DataMessage;
import com.orange.iaes.datazone.model.metadata.Metadata;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JsDecoderFactoryTest {

    /**
     * Sets only metadata.encoding; the scripts read it back from the message they receive as JSON.
     */
    private static DataMessage message(String encoding) {
        Metadata metadata = new Metadata();
        metadata.setEncoding(encoding);
        DataMessage message = new DataMessage();
        message.setMetadata(metadata);
        return message;
    }

    @Test
    void decodesWithTheLibraryFunctionsAndTheOutputTemplate() throws Exception {
        // hexToInt is not defined in this script, so the engine must supply it from outside the
        // script.
        JsDecoder decoder = JsDecoderFactory.buildDecoder(
                "function decode(encoded, message) {"
                        + " return JSON.stringify({value: hexToInt(encoded), encoding: JSON.parse(message).metadata.encoding}); }",
                "{\"double\": \"{{value}} * 2\", \"encoding\": \"{{encoding}}\"}", true);

        // "0A" gives value 10, the template "{{value}} * 2" evaluates to 20.0, and encoding is
        // read from the message metadata.
        assertEquals("{\"double\":20.0,\"encoding\":\"hex\"}", decoder.toJson("0A", message("hex")));
    }

    @Test
    void splitsOneMessageIntoItems() throws Exception {
        JsSplitDecoder decoder = JsDecoderFactory.buildSplitDecoder(
                "function decodeAndSplit(message) { var m = JSON.parse(message);"
                        + " return JSON.stringify([{encoding: m.metadata.encoding, part: 1}, {part: 2}]); }");

        // decodeAndSplit gets only the message; each item of the returned JSON array must equal
        // the matching map, numbers included.
        SplitDecoderResult result = decoder.decode(message("batch"));

        assertEquals(List.of(Map.of("encoding", "batch", "part", 1), Map.of("part", 2)), result);
    }

    @Test
    void rejectsScriptsThatDoNotGiveAJsonObject() throws Exception {
        // Each script breaks one rule: no decode function, an array result, text that is not JSON,
        // a null result, and an error thrown at run time.
        assertDecodingFails("function other(e, m) { return '{}'; }", "entry point function cannot be found");
        assertDecodingFails("function decode(e, m) { return '[1, 2]'; }", "should be a JsonObject");
        assertDecodingFails("function decode(e, m) { return 'not json'; }", "should be a JsonObject");
        assertDecodingFails("function decode(e, m) { return null; }", "null result returned");
        assertDecodingFails("function decode(e, m) { throw new Error('bad payload'); }", "Error during JS execution");
    }

    @Test
    void rejectsAScriptThatDoesNotCompile() {
        // The script is compiled when the decoder is built, so a syntax error shows up as
        // JsDecoderBuildingException before any decode.
        assertThrows(JsDecoderBuildingException.class, () -> JsDecoderFactory.buildDefaultDecoder("function decode( {"));
    }

    @Test
    void stopsAScriptThatRunsPastTheTimeout() throws Exception {
        // The loop never returns, so decoding must fail with a message containing "Timeout".
        assertDecodingFails("function decode(e, m) { return spinForever(); } function spinForever() { while (true) {} }",
                "Timeout");

        // Polls for up to 2000 ms in 50 ms steps, because the thread running the script may need a
        // moment to stop after the timeout is reported.
        long end = System.currentTimeMillis() + 2000;
        while (isSpinning() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertFalse(isSpinning(), "a pool thread still runs the script");
    }

    /**
     * Looks for a frame named spinForever in any live thread's stack; this relies on script
     * functions showing in JVM stack traces under their own names.
     */
    private static boolean isSpinning() {
        return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .anyMatch(frame -> frame.getMethodName().equals("spinForever"));
    }

    @Test
    void rejectsSplitResultsThatAreEmptyTooLargeOrNotAnArray() throws Exception {
        // The split result is limited in three ways: an empty list is rejected, 1001 items exceed
        // the cap of 1000, and an object in place of an array is a wrong format.
        assertSplitFails("function decodeAndSplit(m) { return '[]'; }", "cannot be an empty list");
        assertSplitFails("function decodeAndSplit(m) { var items = [];"
                + " for (var i = 0; i < 1001; i++) { items.push({i: i}); } return JSON.stringify(items); }", "more than '1000' items");
        assertSplitFails("function decodeAndSplit(m) { return '{\"a\": 1}'; }", "wrong format");
    }

    /**
     * Decodes "00" from a hex message; contains matches a fragment, and the full message is
     * printed if the assertion fails.
     */
    private static void assertDecodingFails(String script, String expectedMessage) throws Exception {
        JsDecoder decoder = JsDecoderFactory.buildDefaultDecoder(script);
        JsDecodingException e = assertThrows(JsDecodingException.class, () -> decoder.decode("00", message("hex")));
        assertTrue(e.getMessage().contains(expectedMessage), e.getMessage());
    }

    private static void assertSplitFails(String script, String expectedMessage) throws Exception {
        JsSplitDecoder decoder = JsDecoderFactory.buildSplitDecoder(script);
        JsDecodingException e = assertThrows(JsDecodingException.class, () -> decoder.decode(message("batch")));
        assertTrue(e.getMessage().contains(expectedMessage), e.getMessage());
    }
}
