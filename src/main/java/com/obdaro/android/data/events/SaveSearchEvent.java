/*
 * Immutable pairing of a name with a Search object, set once in the constructor and read back
 * through two getters.
 */
package com.obdaro.android.data.events;

import com.obdaro.android.data.search.listings.Search;

public class SaveSearchEvent {
  private final String name;
  private final Search search;

  public SaveSearchEvent(String name, Search search) {
    this.name = name;
    this.search = search;
  }

  public String getName() {
    return name;
  }

  public Search getSearch() {
    return search;
  }
}
