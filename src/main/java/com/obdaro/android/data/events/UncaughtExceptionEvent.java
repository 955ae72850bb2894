/*
 * Wraps one GlobalException in a final field so it can travel as an event and be read back by
 * receivers.
 */
package com.obdaro.android.data.events;

import com.obdaro.android.data.exceptions.GlobalException;

public class UncaughtExceptionEvent {
  private final GlobalException exception;

  public UncaughtExceptionEvent(GlobalException iException) {
    this.exception = iException;
  }

  public GlobalException getException() {
    return this.exception;
  }
}
