/*
 * Tests templating of simple results through a CsvDecoder over columns name, a and b, where a and
 * b are number columns. Template fields in double braces take decoded values; math sections and
 * bare arithmetic are evaluated only when math is enabled; case sections change text.
 * getTemplatingOK is null with no template, true when the template was applied, and false when it
 * could not be applied, in which case the result is the decoded object. The last test checks that
 * process passes each result kind to the matching method of the caller's processor.
 */
package com.orange.decoder.simple;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fasterxml.jackson.dataformat.csv.CsvSchema;
import com.google.gson.JsonParser;
import com.orange.decoder.DecoderResultProcessor;
import com.orange.decoder.csv.CsvDecoder;
import com.orange.decoder.js.JsDecoderFactory;
import com.orange.decoder.split.SplitDecoderResult;

import java.util.List;

import org.junit.jupiter.api.Test;

class SimpleDecoderTest {

	private static final CsvSchema SCHEMA = CsvSchema.builder().addColumn("name").addColumn("a").addColumn("b").build();

	/**
	 * Passes null as the whole message; the boolean column list is empty.
	 */
	private static SimpleDecoderResult decode(String template, boolean mathEvalEnabled, String csv) throws Exception {
		return new CsvDecoder(SCHEMA, List.of("a", "b"), List.of(), true, template, mathEvalEnabled) {}.decode(csv, null);
	}

	@Test
	void appliesTheTemplateWithItsHelperSectionsAndMath() throws Exception {
		// With a=2 and b=3, sum is 5.0 through the math section, product is 6.0 because the bare
		// expression is evaluated as well, and the case sections turn Pump into PUMP and pump.
		SimpleDecoderResult result = decode("{\"sum\": \"{{#math}}{{a}}+{{b}}{{/math}}\", \"product\": \"{{a}}*{{b}}\","
				+ " \"upper\": \"{{#toUpperCase}}{{name}}{{/toUpperCase}}\", \"lower\": \"{{#toLowerCase}}{{name}}{{/toLowerCase}}\"}",
				true, "Pump,2,3");

		assertEquals(true, result.getTemplatingOK());
		assertEquals(JsonParser.parseString("{\"sum\":5.0,\"product\":6.0,\"upper\":\"PUMP\",\"lower\":\"pump\"}"), result.getResult());
	}

	@Test
	void evaluatesMathOnlyWhenEnabled() throws Exception {
		// With math disabled, the substituted text "2*3" stays a string.
		assertEquals(JsonParser.parseString("{\"product\":\"2*3\"}"), decode("{\"product\": \"{{a}}*{{b}}\"}", false, "x,2,3").getResult());
	}

	@Test
	void keepsTheDecodedObjectWhenTheTemplateIsMissingOrCannotApply() throws Exception {
		SimpleDecoderResult noTemplate = decode(null, true, "x,2,3");
		// A name of f(x) makes templating report false, and the result keeps the decoded fields
		// unchanged.
		SimpleDecoderResult unsafeValue = decode("{\"name\": \"{{name}}\"}", true, "f(x),2,3");
		// The template yields an array, not an object, so templating reports false and the result
		// equals the one decoded with no template.
		SimpleDecoderResult notAnObject = decode("[{{a}}]", true, "x,2,3");

		assertNull(noTemplate.getTemplatingOK());
		assertEquals(false, unsafeValue.getTemplatingOK());
		assertEquals(JsonParser.parseString("{\"name\":\"f(x)\",\"a\":2,\"b\":3}"), unsafeValue.getResult());
		assertEquals(false, notAnObject.getTemplatingOK());
		assertEquals(noTemplate.getResult(), notAnObject.getResult());
	}

	@Test
	void handsEachResultKindToTheCallersProcessor() throws Exception {
		// Each method returns text naming the result kind, which shows which one was called.
		DecoderResultProcessor<String> processor = new DecoderResultProcessor<>() {
			@Override
			public String process(SimpleDecoderResult result) {
				return "simple " + result.getResult().get("name").getAsString();
			}

			@Override
			public String process(SplitDecoderResult result) {
				return "split " + result.size();
			}
		};

		assertEquals("simple x", decode(null, true, "x,2,3").process(processor));
		// The split script returns two empty items, so process reaches the split method with a
		// size of 2.
		assertEquals("split 2", JsDecoderFactory.buildSplitDecoder("function decodeAndSplit(m) { return '[{}, {}]'; }")
				.decode("", null).process(processor));
	}
}
