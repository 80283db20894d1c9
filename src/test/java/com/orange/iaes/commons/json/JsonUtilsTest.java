/*
 * Tests JsonUtils. decode rejects unknown properties, while decodeIgnoreUnknownProperties accepts
 * them. encode leaves out map entries whose value is null, while MAPPER_SERIALIZING_NULLS writes
 * them. The is* checks accept only a JSON object, or a JSON boolean, and reject other JSON values
 * and truncated text.
 */
package com.orange.iaes.commons.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.orange.iaes.datazone.model.DataMessage;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JsonUtilsTest {

    @Test
    void onlyTheLenientMapperAcceptsUnknownProperties() throws Exception {
        String json = "{\"metadata\":null,\"unknown\":1}";

        // The unknown property makes strict decoding fail with JsonEncodingException; the lenient
        // decoder ignores it and leaves metadata null.
        assertThrows(JsonEncodingException.class, () -> JsonUtils.decode(json, DataMessage.class));
        assertNull(JsonUtils.decodeIgnoreUnknownProperties(json, DataMessage.class).getMetadata());
    }

    @Test
    void nullsAreWrittenOnlyByTheSerializingNullsMapper() throws Exception {
        // LinkedHashMap keeps insertion order, so both expected strings have a fixed key order.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("absent", null);
        map.put("present", 1);

        assertEquals("{\"present\":1}", JsonUtils.encode(map));
        assertEquals("{\"absent\":null,\"present\":1}", JsonUtils.MAPPER_SERIALIZING_NULLS.writeValueAsString(map));
    }

    @Test
    void onlyJsonObjectsAreRecognised() {
        assertTrue(JsonUtils.isJsonObject(Map.of("a", 1)));
        assertFalse(JsonUtils.isJsonObject(List.of(1)));
        // isJsonObject looks at a Java value: a Map counts, but a List or a string holding object
        // text does not.
        assertFalse(JsonUtils.isJsonObject("{\"a\":1}"));

        assertTrue(JsonUtils.isStringJsonObject("{\"a\":1}"));
        assertFalse(JsonUtils.isStringJsonObject("[1]"));
        // A quoted JSON string is valid JSON but not an object.
        assertFalse(JsonUtils.isStringJsonObject("\"text\""));
        assertFalse(JsonUtils.isStringJsonObject("{\"a\":"));

        assertTrue(JsonUtils.isBytesJsonObject("{\"a\":1}".getBytes()));
        assertFalse(JsonUtils.isBytesJsonObject("[1]".getBytes()));
        assertFalse(JsonUtils.isBytesJsonObject("{\"a\":".getBytes()));

        assertTrue(JsonUtils.isStringJsonBoolean("true"));
        // A quoted "true" is a JSON string, not a boolean.
        assertFalse(JsonUtils.isStringJsonBoolean("\"true\""));
        assertFalse(JsonUtils.isStringJsonBoolean("{}"));
        assertFalse(JsonUtils.isStringJsonBoolean("tru"));
    }
}
