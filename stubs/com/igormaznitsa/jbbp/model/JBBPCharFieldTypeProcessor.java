/*
 * Stand-in, not part of any JBBP release: makes a JBBPParser produce the character fields of the
 * JBBP variant that BinaryDecoder was written for, which can't be had. Prepare a parser with
 * JBBPParser.prepare(script, new JBBPCharFieldTypeProcessor()).
 */
package com.igormaznitsa.jbbp.model;

import com.igormaznitsa.jbbp.JBBPCustomFieldTypeProcessor;
import com.igormaznitsa.jbbp.compiler.JBBPNamedFieldInfo;
import com.igormaznitsa.jbbp.compiler.tokenizer.JBBPFieldTypeParameterContainer;
import com.igormaznitsa.jbbp.io.JBBPArraySizeLimiter;
import com.igormaznitsa.jbbp.io.JBBPBitInputStream;
import com.igormaznitsa.jbbp.io.JBBPBitOrder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Field types {@code char} (one byte, one ASCII character) and {@code utf8char} (one UTF-8
 * encoded character of one to four bytes), alone or as arrays; {@code [_]} reads to the end of
 * the stream.
 */
public class JBBPCharFieldTypeProcessor implements JBBPCustomFieldTypeProcessor {

  static final String ASCII_CHAR = "char";
  static final String UTF8_CHAR = "utf8char";

  @Override
  public String[] getCustomFieldTypes() {
    return new String[] {ASCII_CHAR, UTF8_CHAR};
  }

  @Override
  public boolean isAllowed(JBBPFieldTypeParameterContainer fieldType, String fieldName, int extraData, boolean isArray) {
    return extraData == 0;
  }

  @Override
  public JBBPAbstractField readCustomFieldType(JBBPBitInputStream in, JBBPBitOrder bitOrder, int parserFlags,
      JBBPFieldTypeParameterContainer customTypeFieldInfo, JBBPNamedFieldInfo fieldName, int extraData,
      boolean readWholeStream, int arrayLength, JBBPArraySizeLimiter arraySizeLimiter) throws IOException {
    final boolean ascii = ASCII_CHAR.equals(customTypeFieldInfo.getTypeName());
    if (!readWholeStream && arrayLength < 0) {
      return ascii ? new JBBPFieldAsciiChar(fieldName, (char) in.readByte())
          : new JBBPFieldUTF8Char(fieldName, readUtf8Char(in));
    }
    final List<String> chars = new ArrayList<>();
    while (readWholeStream ? in.hasAvailableData() : chars.size() < arrayLength) {
      chars.add(ascii ? String.valueOf((char) in.readByte()) : readUtf8Char(in));
    }
    return ascii ? new JBBPFieldArrayAsciiChar(fieldName, String.join("", chars).toCharArray())
        : new JBBPFieldArrayUTF8Char(fieldName, chars.toArray(new String[0]));
  }

  /**
   * The lead byte gives the length: 0xxxxxxx one byte, 110xxxxx two, 1110xxxx three, 11110xxx
   * four.
   */
  private static String readUtf8Char(JBBPBitInputStream in) throws IOException {
    final int lead = in.readByte();
    final int length = lead >= 0xF0 ? 4 : lead >= 0xE0 ? 3 : lead >= 0xC0 ? 2 : 1;
    final byte[] bytes = new byte[length];
    bytes[0] = (byte) lead;
    for (int i = 1; i < length; i++) {
      bytes[i] = (byte) in.readByte();
    }
    return new String(bytes, StandardCharsets.UTF_8);
  }
}
