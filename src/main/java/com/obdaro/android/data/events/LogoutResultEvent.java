/*
 * The enum value itself is posted as the event; it reports whether the user was not logged in, the
 * logout failed, or it succeeded.
 */
package com.obdaro.android.data.events;

public enum LogoutResultEvent {
    NOT_LOGGED_IN,
    FAILED,
    SUCCEEDED;
}
