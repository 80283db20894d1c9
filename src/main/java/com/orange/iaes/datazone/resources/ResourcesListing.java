/*
 * Lists the names of classpath resources that share one directory and one extension, and reads a
 * single such resource as a string. Every lookup path is directory + name + extension, so the
 * directory needs its trailing slash, e.g. "javascript/", "profiler/reference" and ".input" give
 * "javascript/profiler/reference.input". resourcesNames is filled only by buildList, and the two
 * lookup methods do not use it.
 */
package com.orange.iaes.datazone.resources;

import java.beans.ConstructorProperties;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.io.IOUtils;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;

@Getter
@Setter
@ToString
@EqualsAndHashCode
public class ResourcesListing {


  private final String resourcesDirectory ;
  private final String resourcesExtension ;

  private List<String> resourcesNames = new ArrayList<>() ;

  @PostConstruct
  public void buildList() throws IOException {

    ResourcePatternResolver resolver =
        new PathMatchingResourcePatternResolver(this.getClass().getClassLoader());

    // classpath*: searches every classpath root, and the single * does not descend into
    // subdirectories.
    Resource[] resources = resolver.getResources("classpath*:/" + resourcesDirectory + "*" + resourcesExtension);

    for (Resource resource : resources) {
      // replace removes every occurrence of the extension, not only the suffix, so "a.input"
      // becomes "a".
      resourcesNames.add(resource.getFilename().replace(resourcesExtension, "")) ;
    }
  }

  /**
   * Will retrieve string resource content, with full path and case resource name if no extension set
   * @param resourceName
   * @return the file content
   * @throws IOException
   */
  public String getRawResourceContent(String resourceName) throws IOException {
    return IOUtils.toString(
        ResourcesListing.class.getClassLoader().getResource(resourcesDirectory + resourceName + resourcesExtension)) ;
  }

  public String getResourceFullPath(String resourceName) throws IOException {
    return resourcesDirectory + resourceName + resourcesExtension ;
  }

  @ConstructorProperties({"resourcesDirectory","resourcesExtension"})
  public ResourcesListing(String resourcesDirectory, String resourcesExtension)
  {
    this.resourcesDirectory = resourcesDirectory ;
    this.resourcesExtension = resourcesExtension ;
  }
}
