/*
 * Builds three preconfigured Jackson mappers and a Gson instance once, at class load, and wraps
 * them in static encode, decode and type-check helpers. Every mapper starts from initializeMapper,
 * so all of them share Joda support, text dates and the enum fallback. They differ only in how
 * they treat unknown properties or nulls. Encoding and the plain decode overloads use MAPPER, and
 * the IgnoreUnknownProperties overloads use their own mapper. Jackson failures are rewrapped as
 * JsonEncodingException with the target type in the message, while the is* checks catch every
 * exception and answer false.
 */
package com.orange.iaes.commons.json;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;

/**
 * This class provides tools to manage JSON encoding and decoding.<br> It is widely based on
 * Jackson lib but also gives possibility to quickly use Gson lib too.
 */
public class JsonUtils {

    /**
     * Strict default: unknown JSON properties fail decoding, and null fields and null map values
     * are left out when writing, so a bean whose fields are all null is written as {}.
     */
    public static final ObjectMapper MAPPER = initializeMapper();
    /**
     * Same base settings, but properties the target class lacks are skipped instead of failing.
     */
    public static final ObjectMapper MAPPER_IGNORE_UNKNOWN_PROPERTIES = mapperIgnoreUnknownProperties();
    /**
     * Writes nulls explicitly, e.g. a bean with a null name gives {"name":null} here but {} with
     * MAPPER.
     */
    public static final ObjectMapper MAPPER_SERIALIZING_NULLS = mapperSerializingNulls() ;

    public static final Gson GSON_SERIALIZING_NULLS = new GsonBuilder().serializeNulls().create();

    //*******************************************************************************************************//
    //                                            Initialisation                                             //
    //*******************************************************************************************************//

    public static ObjectMapper initializeMapper(){
        // Returns a fresh mapper on each call, so callers can reconfigure the result without
        // changing the shared constants.
        final ObjectMapper mapper = new ObjectMapper();
        mapper.registerModule(new JodaModule());
        mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        mapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
        mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // Unknown enum names decode to the constant marked with Jackson's @JsonEnumDefaultValue
        // instead of failing.
        mapper.enable(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_USING_DEFAULT_VALUE);
        return mapper ;
    }

    private static ObjectMapper mapperIgnoreUnknownProperties(){
        return initializeMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES) ;
    }

    private static ObjectMapper mapperSerializingNulls(){
        // ALWAYS overrides the NON_NULL inclusion set by the base configuration.
        return initializeMapper()
                .setSerializationInclusion(JsonInclude.Include.ALWAYS)
                .enable(SerializationFeature.WRITE_NULL_MAP_VALUES) ;
    }

    //*******************************************************************************************************//
    //                                                Jackson                                                //
    //*******************************************************************************************************//
    public static String encode(Object o) throws JsonEncodingException {
        try {
            return MAPPER.writeValueAsString(o);
        } catch (JsonProcessingException e) {
            throw new JsonEncodingException(String.format("failure while encoding '%s' : %s", o, e.getMessage()),e);
        }
    }

    public static <T> T decode(Object s, Class<T> classT) throws JsonEncodingException {
        // Converts any object by round-tripping it through JSON text, e.g. a Map into a POJO.
        // Because MAPPER drops nulls and rejects unknown properties, a source key that classT
        // lacks makes the call fail.
        return decode(encode(s), classT);
    }

    public static <T> T decode(String s, Class<T> classT) throws JsonEncodingException {
        try {
            return MAPPER.readValue(s, classT);
        }
        catch (IOException e) {
            throw new JsonEncodingException(String.format("failure while decoding POJO into '%s' : %s", classT.getName(),e.getMessage()),e);
        }
    }

    /**
     * Use this method for complex json object with template like {@code java.util.Map<String,Map<String,java.lang.Object>>}
     *
     * @param <T>           the expected return type
     * @param s             the json string
     * @param typeReference the returned type you expect
     * @return a new instance of T, decoded from s
     * @throws JsonEncodingException will be raised if errors occurs
     */
    public static <T> T decode(String s, TypeReference<T> typeReference) throws JsonEncodingException {
        try {
            // The TypeReference keeps generic arguments that a Class cannot carry.
            return MAPPER.readValue(s, typeReference);
        }
        catch (IOException e) {
            throw new JsonEncodingException(String.format("failure while decoding POJO into TypeRef '%s' : %s", typeReference.getType().getTypeName(),e.getMessage()),e);
        }
    }

    public static <T> T decode(byte[] s, Class<T> classT) throws JsonEncodingException {
        try {
            return MAPPER.readValue(s, classT);
        }
        catch (IOException e) {
            throw new JsonEncodingException(String.format("failure while decoding POJO into '%s' : %s", classT.getName(),e.getMessage()),e);
        }
    }

    public static <T> T decodeIgnoreUnknownProperties(Object o, Class<T> classT) throws JsonEncodingException {
        // Same round trip as decode(Object, Class), but extra source properties are dropped
        // instead of failing.
        return decodeIgnoreUnknownProperties(encode(o),classT);
    }

    public static <T> T decodeIgnoreUnknownProperties(String s, Class<T> classT) throws JsonEncodingException {
        try {
            return MAPPER_IGNORE_UNKNOWN_PROPERTIES.readValue(s, classT);
        } catch (IOException e) {
            throw new JsonEncodingException(String.format("failure while decoding '%s' into '%s' : %s",s, classT.getName(), e.getMessage()),e);
        }
    }

    public static <T> T decodeIgnoreUnknownProperties(byte[] s, Class<T> classT) throws JsonEncodingException {
        try {
            return MAPPER_IGNORE_UNKNOWN_PROPERTIES.readValue(s, classT);
        } catch (IOException e) {
            throw new JsonEncodingException(String.format("failure while decoding POJO into '%s' : %s",classT.getName(), e.getMessage()),e);
        }
    }

    //*******************************************************************************************************//
    //                                                  Tools                                                //
    //*******************************************************************************************************//
    public static boolean isJsonObject(Object o) {
        try {
            // convertValue maps the object's structure to a tree: a Map or bean gives an object
            // node, while a String becomes a text node even if it holds JSON, which
            // isStringJsonObject handles instead.
            final JsonNode json = MAPPER.convertValue(o, JsonNode.class);

            return json.isObject();
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isStringJsonObject(String jsonString) {
        try {
            final JsonNode json = MAPPER.readValue(jsonString, JsonNode.class);
            // Only a top-level object counts: "{}" gives true, while "[1,2]" or "42" give false.
            return json.isObject();
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isBytesJsonObject(byte[] bytes) {
        try {
            final JsonNode json = decode(bytes, JsonNode.class);
            return json.isObject();
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isStringJsonBoolean(String jsonString) {
        try {
            final JsonNode json = MAPPER.readValue(jsonString, JsonNode.class);
            // Only a bare literal passes: true gives true, but the quoted string "true" is a text
            // node and gives false.
            return json.isBoolean();
        } catch (Exception e) {
            return false;
        }
    }

}
