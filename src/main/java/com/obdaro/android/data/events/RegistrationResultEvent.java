/*
 * Unpacks a Pair of registration outcome and message into two final fields at construction, so
 * receivers use named getters instead of the Pair's first and second.
 */
package com.obdaro.android.data.events;

import android.util.Pair;

import com.obdaro.android.data.session.RegistrationResult;

public class RegistrationResultEvent {
  private final RegistrationResult result;
  private final String errorMessage;

  /**
   * The pair itself must not be null because both fields are read from it; either component may be
   * null and is stored as is.
   */
  public RegistrationResultEvent(Pair<RegistrationResult, String> registrationResultStringPair) {
    this.result = registrationResultStringPair.first;
    this.errorMessage = registrationResultStringPair.second;
  }

  public RegistrationResult getResult() {
    return result;
  }

  public String getErrorMessage() {
    return errorMessage;
  }
}
