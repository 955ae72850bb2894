/*
 * Parser event for a failure, carrying the search data, a message and an exception, and passing
 * null agent data to the base class.
 */
package com.obdaro.android.data.events;

import com.obdaro.android.data.search.listings.SearchData;

public class SearchParserFailedEvent extends SearchParserEvent {
  private final String msg;
  private final Exception e;

  public SearchParserFailedEvent(SearchData iSearchData, String iMsg, Exception iE) {
    // Agent data is null for this event type.
    super(iSearchData, null);
    msg = iMsg;
    e = iE;
  }

  public String getMessage() {
    return msg;
  }

  public Exception getException() {
    return e;
  }
}
