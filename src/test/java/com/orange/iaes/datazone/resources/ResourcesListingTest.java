/*
 * Tests ResourcesListing on the classpath folder javascript/ with extension .js: after buildList,
 * names come without folder or extension, and getRawResourceContent reads a resource by that name.
 */
package com.orange.iaes.datazone.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class ResourcesListingTest {

  @Test
  void listsTheNamesWithoutExtensionAndReadsOneByName() throws Exception {
    ResourcesListing listing = new ResourcesListing("javascript/", ".js");
    listing.buildList();

    // The test classpath holds exactly one such file, testlib.
    assertEquals(List.of("testlib"), listing.getResourcesNames());
    assertTrue(listing.getRawResourceContent("testlib").contains("function hexToInt"));
  }
}
