/*
 * Tests a CsvDecoder over a four-column schema in which count and level are number columns and on
 * is a boolean column, and the defaults kept by the CsvDecodingOptions builder. Results are
 * compared as parsed JSON, so key order and spacing don't matter.
 */
package com.orange.decoder.csv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.dataformat.csv.CsvSchema;
import com.google.gson.JsonParser;
import com.orange.decoder.exception.csv.CsvParsingException;

import java.util.List;

import org.junit.jupiter.api.Test;

class CsvDecoderTest {

  private static final CsvSchema SCHEMA = CsvSchema.builder()
      .addColumn("name").addColumn("count").addColumn("level").addColumn("on").build();

  /**
   * The arguments after the two column lists are: skip white space as given, no output template
   * (null), and math evaluation on.
   */
  private static CsvDecoder decoder(boolean skipWhiteSpace) {
    return new CsvDecoder(SCHEMA, List.of("count", "level"), List.of("on"), skipWhiteSpace, null, true) {};
  }

  @Test
  void convertsNumberAndBooleanColumns() throws Exception {
    assertEquals(JsonParser.parseString("{\"name\":\"pump\",\"count\":12,\"level\":3.5,\"on\":true}"),
        JsonParser.parseString(decoder(true).toJson("pump, 12, 3.5, true")));
  }

  @Test
  void keepsWhiteSpaceUnlessSkippedAndRejectsNonNumericNumbers() throws Exception {
    // Without skipping, the leading space stays in " pump", and the boolean column holding " true"
    // with its leading space converts to false.
    assertEquals(JsonParser.parseString("{\"name\":\" pump\",\"count\":12.0,\"level\":3.5,\"on\":false}"),
        JsonParser.parseString(decoder(false).toJson(" pump, 12,3.5, true")));
    // A non-numeric value in a number column raises CsvParsingException.
    assertThrows(CsvParsingException.class, () -> decoder(true).toJson("pump,twelve,3.5,true"));
  }

  @Test
  void optionsBuiltWithSomeFieldsKeepTheDefaultsOfTheOthers() {
    // Only useHeader is set; the constructor call below lists the values that all nine fields must
    // then hold, in declaration order.
    CsvDecodingOptions options = CsvDecodingOptions.builder().useHeader(true).build();

    assertEquals(new CsvDecodingOptions(true, ',', false, "\n", '"', false, '\\', "", false), options);
  }
}
