/*
 * Stand-in, not part of any JBBP release: the ASCII character field of the JBBP variant that
 * BinaryDecoder was written for, which can't be had. Built by JBBPCharFieldTypeProcessor.
 */
package com.igormaznitsa.jbbp.model;

import com.igormaznitsa.jbbp.compiler.JBBPNamedFieldInfo;

/**
 * One byte read as one ASCII character.
 */
public final class JBBPFieldAsciiChar extends JBBPAbstractField {

  private final char value;

  public JBBPFieldAsciiChar(JBBPNamedFieldInfo name, char value) {
    super(name);
    this.value = value;
  }

  public String getAsString() {
    return String.valueOf(value);
  }

  @Override
  public String getTypeAsString() {
    return JBBPCharFieldTypeProcessor.ASCII_CHAR;
  }
}
