/*
 * Failure event whose message is either literal text or a string resource id, held in a
 * StringWrapper and resolved against a Context only when getMessage is called.
 */
package com.obdaro.android.data.events;

import android.content.Context;

public class SomethingBrokeEvent implements TerribleFailureEvent {
  private StringWrapper message;
  private Exception exception;

  /**
   * The int is boxed into the resource id, and no format substitutions are passed.
   */
  public SomethingBrokeEvent(int iMessage, Exception... iException) {
    this(null, iMessage, null, iException);
  }

  public SomethingBrokeEvent(String iMessage, Exception... iException) {
    this(iMessage, null, null, iException);
  }

  protected SomethingBrokeEvent(String iMessage, Integer iResourceId, Object[] substitutions,
                                Exception[] iException) {
    this.message = new StringWrapper(iMessage, iResourceId, substitutions);
    // Only the first exception from the varargs is kept; any extra ones are dropped, and none at
    // all leaves the field null.
    if(iException != null && iException.length > 0) {
      this.exception = iException[0];
    }
    else {
      this.exception = null;
    }
  }

  @Override
  public String getMessage(Context context) {
    return message.getString(context.getResources());
  }

  public Exception getException() {
    return this.exception;
  }
}
