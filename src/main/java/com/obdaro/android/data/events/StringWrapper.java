/*
 * Holds either literal text or a resource id with format arguments, and produces the final string
 * on demand from Resources.
 */
package com.obdaro.android.data.events;

import android.content.res.Resources;

class StringWrapper {

  private String string;
  private Integer resourceId;
  private Object[] resourceSubstitutions;

  public StringWrapper(String iString, Integer iResourceId, Object[] iResourceSubstitutions) {
    this.string = iString;
    this.resourceId = iResourceId;
    this.resourceSubstitutions = iResourceSubstitutions;
  }

  public StringWrapper() {
    this(null,null,null);
  }

  /**
   * Literal text wins; otherwise a resource id is formatted with the substitutions; with neither
   * set the result is null.
   */
  public String getString(Resources resources) {
    return string != null ? string :
        resourceId != null ? resources.getString(resourceId,resourceSubstitutions) :
            null;
  }

  @Override
  public String toString() {
    String s = null;
    // Resources is null here, so a resource-based wrapper throws NullPointerException, which is
    // caught to build a descriptive label; literal text is returned directly and an empty wrapper
    // gives null.
    try {
      s = getString(null);
    }
    catch (NullPointerException e) {
      if(resourceId != null) {
        String substituted = resourceSubstitutions == null ? "" : " with substitutions";
        s =  "Title by resource: " + resourceId + substituted;

      }
    }
    return s;
  }
}
