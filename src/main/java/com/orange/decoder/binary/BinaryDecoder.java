/*
 * Turns a hex string into bytes, parses them with the JBBP parser given at construction into a
 * tree of fields, converts that tree to a Gson JsonObject and passes it to the inherited output
 * template step. The string form of decode converts the hex and delegates to the byte form. The
 * byte form maps parser failures to decoding exceptions, then calls convertToJson recursively.
 * Fields of nested structs end up in one flat object, while struct arrays keep one object per
 * element.
 */
package com.orange.decoder.binary;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.igormaznitsa.jbbp.JBBPParser;
import com.igormaznitsa.jbbp.exceptions.JBBPParsingException;
import com.igormaznitsa.jbbp.model.JBBPAbstractArrayField;
import com.igormaznitsa.jbbp.model.JBBPAbstractField;
import com.igormaznitsa.jbbp.model.JBBPFieldArrayAsciiChar;
import com.igormaznitsa.jbbp.model.JBBPFieldArrayBit;
import com.igormaznitsa.jbbp.model.JBBPFieldArrayBoolean;
import com.igormaznitsa.jbbp.model.JBBPFieldArrayByte;
import com.igormaznitsa.jbbp.model.JBBPFieldArrayDouble;
import com.igormaznitsa.jbbp.model.JBBPFieldArrayFloat;
import com.igormaznitsa.jbbp.model.JBBPFieldArrayInt;
import com.igormaznitsa.jbbp.model.JBBPFieldArrayLong;
import com.igormaznitsa.jbbp.model.JBBPFieldArrayShort;
import com.igormaznitsa.jbbp.model.JBBPFieldArrayStruct;
import com.igormaznitsa.jbbp.model.JBBPFieldArrayUByte;
import com.igormaznitsa.jbbp.model.JBBPFieldArrayUShort;
import com.igormaznitsa.jbbp.model.JBBPFieldArrayUTF8Char;
import com.igormaznitsa.jbbp.model.JBBPFieldAsciiChar;
import com.igormaznitsa.jbbp.model.JBBPFieldBit;
import com.igormaznitsa.jbbp.model.JBBPFieldBoolean;
import com.igormaznitsa.jbbp.model.JBBPFieldByte;
import com.igormaznitsa.jbbp.model.JBBPFieldDouble;
import com.igormaznitsa.jbbp.model.JBBPFieldFloat;
import com.igormaznitsa.jbbp.model.JBBPFieldInt;
import com.igormaznitsa.jbbp.model.JBBPFieldLong;
import com.igormaznitsa.jbbp.model.JBBPFieldShort;
import com.igormaznitsa.jbbp.model.JBBPFieldStruct;
import com.igormaznitsa.jbbp.model.JBBPFieldUByte;
import com.igormaznitsa.jbbp.model.JBBPFieldUShort;
import com.igormaznitsa.jbbp.model.JBBPFieldUTF8Char;
import com.orange.decoder.exception.DecodingException;
import com.orange.decoder.exceptions.binary.BinaryParsingException;
import com.orange.decoder.simple.SimpleDecoder;
import com.orange.decoder.simple.SimpleDecoderResult;
import com.orange.iaes.utils.MarkerUtils;

import java.io.IOException;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for binary payload decoders based on a JBBP binary template.
 *
 */
public class BinaryDecoder extends SimpleDecoder {

  private static final Logger log = LoggerFactory.getLogger(BinaryDecoder.class);

  /**
   * Set only in the constructor and used by every call to decode(byte[]).
   */
  private JBBPParser parser;

  /**
   * Constructor
   *
   * @param parser
   *          a pre-built binary template parser (JBBP)
   * @param outputTemplate
   *          output template for decoded data
   * @param mathEvalEnabled
   *          should math operation in output template be evaluated ?
   */
  protected BinaryDecoder(JBBPParser parser, String outputTemplate, Boolean mathEvalEnabled) {
    super(outputTemplate, mathEvalEnabled);
    this.parser = parser;
  }

  /**
   * Passes null as the message; decode in this class never reads that argument.
   */
  public final String toJson(String encodedValue) throws DecodingException {
    return toJson(encodedValue, null);
  }

  @Override
  public SimpleDecoderResult decode(String encodedValue, Object encodedDataMessage) throws DecodingException {
    try {
      // parseHexBinary throws IllegalArgumentException for an odd-length string or a non-hex
      // character, for example "0A1". That exception is rewrapped below as a DecodingException.
      return decode(DatatypeConverter.parseHexBinary(encodedValue));
    }  catch (IllegalArgumentException e) {
      log.debug("Encoded value is not a valid hexa string :{} ", e.getMessage());
      throw new DecodingException("Illegal argument : " + e.getMessage(), e);
    }
  }

  /**
   * Execute parsing of the given data, with JBBP binary template, then applies the output template to generate output
   * String.
   *
   *
   * @param hexBinary
   *          byte array to decode
   *
   * @return decoding result of the byte array
   */
  protected SimpleDecoderResult decode(byte[] hexBinary) throws DecodingException {

    JBBPFieldStruct parseResult;
    try {
      // Read failures become a plain DecodingException. Library parse errors, arithmetic and
      // null-pointer failures become BinaryParsingException. The final catch-all has to stay last,
      // because Java rejects a specific catch that follows a broader one.
      parseResult = this.parser.parse(hexBinary);
    } catch (IOException e) {
      log.debug("Read error while parsing:{} ", e.getMessage());
      throw new DecodingException("Read error: " + e.getMessage(), e);
    } catch (JBBPParsingException | ArithmeticException | NullPointerException e) {
      log.debug("Error while parsing: {} ", e.getMessage());
      throw new BinaryParsingException("Parse error: " + e.getMessage(), e);
    } catch (Exception e) {
      // for any unexpected library parsing exception
      log.info(MarkerUtils.warnDev(),
          "Unexpected error while parsing '{}' - please contact a developer, that should not happen ! - : {}",
          hexBinary, e.getMessage());
      // Unexpected errors are logged with a developer marker but still reach the caller as the
      // same BinaryParsingException as known parse errors.
      throw new BinaryParsingException("Parse error: " + e.getMessage(), e);
    }
    // Passing null makes convertToJson create the result object; the root struct's children are
    // then written directly into it.
    return applyOutputTemplate(convertToJson(null, parseResult));
  }

  /**
   * Writes one field into json under its name and returns json. Structs recurse into the same
   * object, and elements of struct arrays recurse into fresh objects.
   */
  private JsonObject convertToJson(JsonObject parent, final JBBPAbstractField field) throws DecodingException {

    // When a parent is given, properties are added to it rather than to a new object. This is how
    // struct members get merged one level up.
    JsonObject json = (parent== null) ? new JsonObject() : parent;
    // Unnamed fields use the key "value". A JsonObject keeps one entry per key, so two unnamed
    // fields in the same struct leave only the last one.
    String fieldName = StringUtils.isEmpty(field.getFieldName()) ? "value" : field.getFieldName();
    if (field instanceof JBBPAbstractArrayField) {

      JsonArray jsonArray = new JsonArray();
      // Each bit group is stored as a number, not as a boolean.
      if (field instanceof JBBPFieldArrayBit) {
        for(byte b: ((JBBPFieldArrayBit) field).getArray()) {
          jsonArray.add(b);
        }
      } else if (field instanceof JBBPFieldArrayBoolean) {
        for(boolean b: ((JBBPFieldArrayBoolean) field).getArray()) {
          jsonArray.add(b);
        }
      } else if (field instanceof JBBPFieldArrayByte) {
        for(byte b: ((JBBPFieldArrayByte) field).getArray()) {
          jsonArray.add(b);
        }
      } else if (field instanceof JBBPFieldArrayInt) {
        for(int b: ((JBBPFieldArrayInt) field).getArray()) {
          jsonArray.add(b);
        }
      } else if (field instanceof JBBPFieldArrayFloat) {
        for(float b: ((JBBPFieldArrayFloat) field).getArray()) {
          jsonArray.add(b);
        }
      } else if (field instanceof JBBPFieldArrayDouble) {
        for(double b: ((JBBPFieldArrayDouble) field).getArray()) {
          jsonArray.add(b);
        }
      } else if (field instanceof JBBPFieldArrayAsciiChar) {
        // Character arrays become one concatenated string rather than a JSON array. The early
        // return skips the json.add of the empty array below.
        String result = "";
        JBBPFieldArrayAsciiChar array = (JBBPFieldArrayAsciiChar) field;
        for (int i = 0;i < array.size(); i++) {
          result += array.getElementAt(i).getAsString();
        }
        json.addProperty(fieldName, result);
        return json;
      } else if (field instanceof JBBPFieldArrayUTF8Char) {
        // Same joining as for ASCII characters, so a UTF-8 character array yields a single string
        // property.
        String result = "";
        JBBPFieldArrayUTF8Char array = (JBBPFieldArrayUTF8Char) field;
        for (int i = 0;i < array.size(); i++) {
          result += array.getElementAt(i).getAsString();
        }
        json.addProperty(fieldName, result);
        return json;
      } else if (field instanceof JBBPFieldArrayLong) {
        for(long b: ((JBBPFieldArrayLong) field).getArray()) {
          jsonArray.add(b);
        }
      } else if (field instanceof JBBPFieldArrayShort) {
        for(short b: ((JBBPFieldArrayShort) field).getArray()) {
          jsonArray.add(b);
        }
      } else if (field instanceof JBBPFieldArrayStruct) {
        JBBPFieldArrayStruct array = (JBBPFieldArrayStruct) field;
        for (int i = 0;i < array.size(); i++) {
          // Each element gets its own new object so that members of different elements do not
          // overwrite each other. The element's own name is not used, because a struct adds only
          // its members.
          jsonArray.add(convertToJson(new JsonObject(), array.getElementAt(i)));
        }
      } else if (field instanceof JBBPFieldArrayUByte) {
        for(byte b: ((JBBPFieldArrayUByte) field).getArray()) {
          // Masking restores the unsigned value: the byte -1 (0xFF) becomes 255.
          jsonArray.add(b & 0xFF);
        }
      } else if (field instanceof JBBPFieldArrayUShort) {
        for(short b: ((JBBPFieldArrayUShort) field).getArray()) {
          // Same masking for 16 bits: the short -1 becomes 65535.
          jsonArray.add(b & 0xFFFF);
        }
      } else {
        // This throw is unchecked, unlike the scalar fallback below, so decode does not wrap it
        // and it leaves as an IllegalStateException.
        throw new IllegalStateException("Unexpected field type");
      }
      json.add(fieldName, jsonArray);
    } else if (field instanceof JBBPFieldBit) {
      json.addProperty(fieldName, ((JBBPFieldBit) field).getAsInt());
    } else if (field instanceof JBBPFieldFloat) {
      // NaN and infinity have no JSON number form, so the whole decode fails. The message uses the
      // raw field name, not the "value" fallback.
      if(!Float.isFinite(((JBBPFieldFloat) field).getAsFloat())) {
        throw new DecodingException(((JBBPFieldFloat) field).getFieldName() +" is not finite");
      }
      json.addProperty(fieldName, ((JBBPFieldFloat) field).getAsFloat());
    } else if (field instanceof JBBPFieldDouble) {
      // Same finiteness check as for float, applied to 64-bit values.
      if(!Double.isFinite(((JBBPFieldDouble) field).getAsDouble())) {
        throw new DecodingException(((JBBPFieldDouble) field).getFieldName() +" is not finite");
      }
      json.addProperty(fieldName, ((JBBPFieldDouble) field).getAsDouble());
    } else if (field instanceof JBBPFieldAsciiChar) {
      json.addProperty(fieldName, ((JBBPFieldAsciiChar) field).getAsString());
    } else if (field instanceof JBBPFieldUTF8Char) {
      json.addProperty(fieldName, ((JBBPFieldUTF8Char) field).getAsString());
    } else if (field instanceof JBBPFieldBoolean) {
      json.addProperty(fieldName, ((JBBPFieldBoolean) field).getAsBool());
    } else if (field instanceof JBBPFieldByte) {
      json.addProperty(fieldName, ((JBBPFieldByte) field).getAsInt());
    } else if (field instanceof JBBPFieldInt) {
      json.addProperty(fieldName, ((JBBPFieldInt) field).getAsInt());
    } else if (field instanceof JBBPFieldLong) {
      json.addProperty(fieldName, ((JBBPFieldLong) field).getAsLong());
    } else if (field instanceof JBBPFieldShort) {
      json.addProperty(fieldName, ((JBBPFieldShort) field).getAsInt());
    } else if (field instanceof JBBPFieldStruct) {
      JBBPFieldStruct struct = (JBBPFieldStruct) field;
      // Members are added to the current object, so the struct's own name disappears. For example,
      // a struct header holding byte a yields {"a":…} at the level of header.
      for(JBBPAbstractField f : struct.getArray()) {
        convertToJson(json, f);
      }
    } else if (field instanceof JBBPFieldUByte) {
      json.addProperty(fieldName, ((JBBPFieldUByte) field).getAsInt());
    } else if (field instanceof JBBPFieldUShort) {
      json.addProperty(fieldName, ((JBBPFieldUShort) field).getAsInt());
    } else {
      // Reached for a non-array field type that no branch above handles.
      throw new DecodingException("Unexpected field");
    }
    // This is the parent object when one was given, which is why the recursive call in the struct
    // branch can ignore the return value.
    return json;
  }
}
