/*
 * Stand-in, not part of any JBBP release: the ASCII character array field of the JBBP variant
 * that BinaryDecoder was written for, which can't be had. Built by JBBPCharFieldTypeProcessor.
 */
package com.igormaznitsa.jbbp.model;

import com.igormaznitsa.jbbp.compiler.JBBPNamedFieldInfo;

/**
 * An array of ASCII characters, one byte each.
 */
public final class JBBPFieldArrayAsciiChar extends JBBPAbstractArrayField<JBBPFieldAsciiChar> {

  private final char[] array;

  public JBBPFieldArrayAsciiChar(JBBPNamedFieldInfo name, char[] array) {
    super(name);
    this.array = array;
  }

  @Override
  public int size() {
    return array.length;
  }

  @Override
  public JBBPFieldAsciiChar getElementAt(int index) {
    return new JBBPFieldAsciiChar(fieldNameInfo, array[index]);
  }

  @Override
  public Object getValueArrayAsObject(boolean reverseBits) {
    return array.clone();
  }

  @Override
  public String getTypeAsString() {
    return JBBPCharFieldTypeProcessor.ASCII_CHAR + " []";
  }
}
