package com.orange.decoder.example;

import com.fasterxml.jackson.dataformat.csv.CsvSchema;
import com.igormaznitsa.jbbp.JBBPParser;
import com.igormaznitsa.jbbp.model.JBBPCharFieldTypeProcessor;
import com.orange.decoder.binary.BinaryDecoder;
import com.orange.decoder.csv.CsvDecoder;
import com.orange.decoder.js.JsDecoderFactory;
import com.orange.decoder.js.simple.JsDecoder;

import java.util.List;

/**
 * Decodes one payload with a JavaScript, a binary and a CSV decoder, and prints the JSON.
 * Run it with {@code mvn -B -q compile exec:java}.
 */
public class DecodersExample {

    public static void main(String[] args) throws Exception {
        JsDecoder jsDecoder = JsDecoderFactory.buildDecoder(
                "function decode(encoded, message) { return JSON.stringify({celsius: parseInt(encoded, 16)}); }",
                "{\"fahrenheit\": \"{{celsius}} * 9 / 5 + 32\"}", true);
        System.out.println(jsDecoder.toJson("14", null));

        BinaryDecoder binaryDecoder = new BinaryDecoder(
                JBBPParser.prepare("char [2] id; ushort level; bit:1 alarm;", new JBBPCharFieldTypeProcessor()), null, true) {};
        System.out.println(binaryDecoder.toJson("4944FFFF01"));

        CsvSchema schema = CsvSchema.builder().addColumn("sensor").addColumn("temperature").addColumn("on").build();
        CsvDecoder csvDecoder = new CsvDecoder(schema, List.of("temperature"), List.of("on"), true, null, true) {};
        System.out.println(csvDecoder.toJson("kitchen, 21.5, true"));

        // JavaScript decoding runs on a shared pool whose threads keep the JVM alive.
        System.exit(0);
    }
}
