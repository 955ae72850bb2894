/*
 * Immutable carrier for one registration attempt: the constructor captures full name, username,
 * password and the opt-in flag, and each getter returns its value unchanged.
 */
package com.obdaro.android.data.events;

public class RegistrationRequestEvent {
  private final String fullName;
  private final String username;
  /**
   * Kept as a plain String for the object's lifetime; getPassword hands back the same reference.
   */
  private final String password;
  private final boolean optIn;

  public RegistrationRequestEvent(String fullName, String username, String password, boolean optIn) {
    this.fullName = fullName;
    this.username = username;
    this.password = password;
    this.optIn = optIn;
  }

  public String getFullName() {
    return fullName;
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }

  public boolean isOptIn() {
    return optIn;
  }
}
