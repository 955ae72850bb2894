/*
 * A SearchEvent subtype holding one Search, set once in the constructor and returned unchanged by
 * getSearch.
 */
package com.obdaro.android.data.events;

import com.obdaro.android.data.search.listings.Search;

public class SearchCompleteEvent extends SearchEvent {
  private final Search search;

  public SearchCompleteEvent(Search iSearch) {
    this.search = iSearch;
  }

  public Search getSearch() {
    return search;
  }
}
