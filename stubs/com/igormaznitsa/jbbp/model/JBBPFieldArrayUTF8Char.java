/*
 * Stand-in, not part of any JBBP release: the UTF-8 character array field of the JBBP variant
 * that BinaryDecoder was written for, which can't be had. Built by JBBPCharFieldTypeProcessor.
 */
package com.igormaznitsa.jbbp.model;

import com.igormaznitsa.jbbp.compiler.JBBPNamedFieldInfo;

/**
 * An array of UTF-8 encoded characters, each kept as a string.
 */
public final class JBBPFieldArrayUTF8Char extends JBBPAbstractArrayField<JBBPFieldUTF8Char> {

  private final String[] array;

  public JBBPFieldArrayUTF8Char(JBBPNamedFieldInfo name, String[] array) {
    super(name);
    this.array = array;
  }

  @Override
  public int size() {
    return array.length;
  }

  @Override
  public JBBPFieldUTF8Char getElementAt(int index) {
    return new JBBPFieldUTF8Char(fieldNameInfo, array[index]);
  }

  @Override
  public Object getValueArrayAsObject(boolean reverseBits) {
    return array.clone();
  }

  @Override
  public String getTypeAsString() {
    return JBBPCharFieldTypeProcessor.UTF8_CHAR + " []";
  }
}
