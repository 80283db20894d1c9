/*
 * Stand-in, not part of any JBBP release: the UTF-8 character field of the JBBP variant that
 * BinaryDecoder was written for, which can't be had. Built by JBBPCharFieldTypeProcessor.
 */
package com.igormaznitsa.jbbp.model;

import com.igormaznitsa.jbbp.compiler.JBBPNamedFieldInfo;

/**
 * One UTF-8 encoded character, kept as a string since it may need two Java chars.
 */
public final class JBBPFieldUTF8Char extends JBBPAbstractField {

  private final String value;

  public JBBPFieldUTF8Char(JBBPNamedFieldInfo name, String value) {
    super(name);
    this.value = value;
  }

  public String getAsString() {
    return value;
  }

  @Override
  public String getTypeAsString() {
    return JBBPCharFieldTypeProcessor.UTF8_CHAR;
  }
}
