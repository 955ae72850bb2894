/*
 * A SearchEvent wrapping an InputStream; the getter returns the same stream reference, so reading
 * it from one holder advances it for all others.
 */
package com.obdaro.android.data.events;

import java.io.InputStream;

public class SearchInputStreamCompleteEvent extends SearchEvent {
  private InputStream inputStream;

  public SearchInputStreamCompleteEvent(InputStream iInputStream) {
    this.inputStream = iInputStream;
  }

  public InputStream getInputStream() {
    return this.inputStream;
  }
}
