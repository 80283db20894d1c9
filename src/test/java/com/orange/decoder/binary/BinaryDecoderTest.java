/*
 * Tests BinaryDecoder by building it from a JBBP template prepared with the character field
 * processor, feeding hex payloads to toJson, and comparing either the JSON text or the exception
 * thrown. The first test covers every field kind the template uses: signed and unsigned integers,
 * bit fields, a boolean, arrays, floats, a nested structure, an array of structures, an unnamed
 * field, and ASCII and UTF-8 characters. The second test covers malformed hex, a payload shorter
 * than the template, and floating fields that are not finite.
 */
package com.orange.decoder.binary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.igormaznitsa.jbbp.JBBPParser;
import com.igormaznitsa.jbbp.model.JBBPCharFieldTypeProcessor;
import com.orange.decoder.exception.DecodingException;
import com.orange.decoder.exceptions.binary.BinaryParsingException;

import org.junit.jupiter.api.Test;

class BinaryDecoderTest {

  /**
   * Passes null as the output template and true for math evaluation, so toJson gives the decoded
   * fields as they are; the empty braces make an anonymous subclass.
   */
  private static BinaryDecoder decoder(String template) {
    return new BinaryDecoder(JBBPParser.prepare(template, new JBBPCharFieldTypeProcessor()), null, true) {};
  }

  @Test
  void decodesEveryFieldKindIntoAJsonObject() throws Exception {
    // The field "ubyte;" after items has no name, and "utf8char [_]" reads every byte left in the
    // payload.
    BinaryDecoder decoder = decoder("ubyte u; byte s; ushort us; short ss; bit:4 lo; bit:4 hi; bool flag;"
        + " ubyte [2] ua; byte [2] sa; ushort [1] usa; short [1] ssa; floatj f; doublej d;"
        + " inner { int x; } items [2] { ubyte id; } ubyte;"
        + " char c; utf8char uc; char [2] name; utf8char [_] rest;");

    String json = decoder.toJson("FF" + "FF" + "FFFF" + "FFFE" + "21" + "01"
        + "FF01" + "FF01" + "FFFF" + "FFFF" + "3FC00000" + "4004000000000000"
        + "00000007" + "0102" + "2A"
        + "41" + "C3A9" + "4F4B" + "E282AC" + "F09F9880");

    // In the expected JSON, x from the inner structure sits at the top level while items stays an
    // array of objects, and the unnamed ubyte appears under the key "value".
    assertEquals("{\"u\":255,\"s\":-1,\"us\":65535,\"ss\":-2,\"lo\":1,\"hi\":2,\"flag\":true,"
        + "\"ua\":[255,1],\"sa\":[-1,1],\"usa\":[65535],\"ssa\":[-1],\"f\":1.5,\"d\":2.5,"
        + "\"x\":7,\"items\":[{\"id\":1},{\"id\":2}],\"value\":42,"
        + "\"c\":\"A\",\"uc\":\"\u00e9\",\"name\":\"OK\",\"rest\":\"\u20ac\ud83d\ude00\"}", json);
  }

  @Test
  void rejectsInvalidHexShortPayloadsAndNonFiniteNumbers() {
    BinaryDecoder decoder = decoder("ushort value; floatj f; doublej d;");

    // assertSame on the class checks that odd-length and non-hex input raise a plain
    // DecodingException, not the BinaryParsingException subclass that the too-short payload two
    // lines below raises.
    assertSame(DecodingException.class, assertThrows(DecodingException.class, () -> decoder.toJson("ABC")).getClass());
    assertSame(DecodingException.class, assertThrows(DecodingException.class, () -> decoder.toJson("ZZ")).getClass());
    assertThrows(BinaryParsingException.class, () -> decoder.toJson("0001"));
    // Each payload is long enough for the whole template and makes one floating field non-finite;
    // the message names that field.
    assertEquals("f is not finite",
        assertThrows(DecodingException.class, () -> decoder.toJson("0001" + "7FC00000" + "0000000000000000")).getMessage());
    assertEquals("d is not finite",
        assertThrows(DecodingException.class, () -> decoder.toJson("0001" + "00000000" + "7FF0000000000000")).getMessage());
  }
}
