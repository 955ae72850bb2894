/*
 * A SearchEvent that also satisfies TerribleFailureEvent, storing a failure message and the
 * exception behind it.
 */
package com.obdaro.android.data.events;

import android.content.Context;

public class SearchFailedEvent extends SearchEvent implements TerribleFailureEvent {
  private String message;
  private Exception exception;

  public SearchFailedEvent(String iMessage, Exception iException) {
    this.message = iMessage;
    this.exception = iException;
  }

  @Override
  public String getMessage(Context context) {
    return this.message;
  }

  public Exception getException() {
    return this.exception;
  }
}
