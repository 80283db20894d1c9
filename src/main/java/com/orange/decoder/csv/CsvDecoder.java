package com.orange.decoder.csv;

import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.dataformat.csv.CsvMapper;
import com.fasterxml.jackson.dataformat.csv.CsvSchema;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.orange.decoder.exception.DecodingException;
import com.orange.decoder.exception.csv.CsvParsingException;
import com.orange.decoder.simple.SimpleDecoder;
import com.orange.decoder.simple.SimpleDecoderResult;
import com.orange.iaes.commons.json.JsonEncodingException;
import com.orange.iaes.commons.json.JsonUtils;

import java.util.HashMap;
import java.util.List;

/**
 * Base class for CSV payload decoders
 *
 */
public class CsvDecoder extends SimpleDecoder {

  ObjectReader reader;
  List<String> columnsAsNumbers;
  List<String> columnsAsBoolean;
  boolean skipWhiteSpace;

  /**
   * Both column lists must be non-null, because contains() is called on them for every value.
   */
  protected CsvDecoder(CsvSchema schema, List<String> columnsAsNumbers,  List<String> columnsAsBoolean, boolean skipWhiteSpace, String outputTemplate, Boolean mathEvalEnabled) {
    super(outputTemplate, mathEvalEnabled);
    // Each read maps one CSV record to a HashMap keyed by column name, with String values before
    // the conversions below.
    this.reader = new CsvMapper().reader(schema).forType(HashMap.class);
    this.columnsAsBoolean = columnsAsBoolean;
    this.columnsAsNumbers = columnsAsNumbers;
    this.skipWhiteSpace = skipWhiteSpace;

  }

  @Override
  public SimpleDecoderResult decode(String encodedValue, Object encodedDataMessage) throws DecodingException {
    return csvDecoding(encodedValue);
  }

  public final String toJson(String encodedValue) throws DecodingException {
    return toJson(encodedValue, null);
  }

  /**
   * Execute parsing of the given data, with custom readers ,then applies the output template to generate output
   * String.
   *
   *
   * @param encodedValue
   *          CSV string to decode
   *
   * @return decoding result of the CSV string
   */
  public SimpleDecoderResult csvDecoding(String encodedValue) throws CsvParsingException {

    HashMap<String, Object> readValue = null;
    try  {
      readValue = reader.readValue(encodedValue);
      if (skipWhiteSpace) {
        // Trimming must run before the conversions, because it casts every value to String.
        // Without it, " 12" fails Integer.parseInt but passes Double.parseDouble, which gives
        // 12.0.
        readValue.replaceAll((k,v) -> ((String)v).trim());
      }
      // if some columns are expected as numbers then convert them into int or double (in that order)
      readValue.replaceAll((k, v) -> convertString(columnsAsNumbers, k, v));

      // boolean columns are converted with Boolean.parseBoolean
      readValue.replaceAll( (k,v) -> columnsAsBoolean.contains(k) ? Boolean.parseBoolean((String)v) : v);

    } catch (NumberFormatException e){
      throw new CsvParsingException("Numeric value parsing failed :  " + e.getMessage(), e);
    }
    catch (Exception e) {
      throw new CsvParsingException("CSV parsing exception : " + e.getMessage(), e);
    }

    JsonObject jsonDecoded;
    try {
      // Round-trips through JSON text to obtain a Gson object for the output template.
      jsonDecoded = JsonParser.parseString(JsonUtils.encode(readValue)).getAsJsonObject();
    }
    catch (JsonEncodingException e){
      throw new CsvParsingException("CSV Decoding exception : " + e.getMessage(), e);
    }

    return this.applyOutputTemplate(jsonDecoded);
  }

  // converts a numeric column value into an int, else a double (null stays null); other columns are returned as is
  private Object convertString(List<String> columnsAsNumbers, String k, Object v) {
    if (columnsAsNumbers.contains(k)){
      try {
        // "12" gives Integer 12. "12.5" and out-of-int-range "3000000000" fall back to Double
        // (12.5, 3.0E9). Empty or non-numeric text throws NumberFormatException to the caller. A
        // null value fails both parses and stays null.
        return Integer.parseInt((String)v);
      } catch (NumberFormatException e){
        try {
          return Double.parseDouble((String)v);
        } catch (NullPointerException ex) {
          return null;
        }
      }
    }
    return v;
  }
}
