/*
 * Tests three LangUtils helpers. nullSafe gives a default, or null, when a chain of getters meets
 * a null. exceptionSafe gives the default when the supplier throws but passes a null result
 * through. emptyCoalescing replaces only null and the empty string.
 */
package com.orange.iaes.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.orange.iaes.datazone.model.DataMessage;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class LangUtilsTest {

  @Test
  void nullSafeGivesTheDefaultOnANullLink() {
    DataMessage message = new DataMessage();

    // A new DataMessage has no metadata, so calling getEncoding on it directly would throw
    // NullPointerException; nullSafe returns the default instead.
    assertEquals("none", LangUtils.nullSafe(() -> message.getMetadata().getEncoding(), "none"));
    assertNull(LangUtils.nullSafe(() -> message.getMetadata().getEncoding()));
  }

  @Test
  void exceptionSafeGivesTheDefaultOnAThrowAndPassesANullThrough() {
    assertEquals("default", LangUtils.exceptionSafe(() -> {
      throw new IOException("failure");
    }, "default"));
    // The default applies only on a throw, so a supplier returning null yields null.
    assertNull(LangUtils.exceptionSafe(() -> null, "default"));
  }

  @Test
  void emptyCoalescingReplacesOnlyNullAndEmpty() {
    assertEquals("default", LangUtils.emptyCoalescing(null, "default"));
    assertEquals("default", LangUtils.emptyCoalescing("", "default"));
    // A single space is not empty, so it is kept.
    assertEquals(" ", LangUtils.emptyCoalescing(" ", "default"));
    assertNull(LangUtils.emptyCoalescing(""));
  }
}
