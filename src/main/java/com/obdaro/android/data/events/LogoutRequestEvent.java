/*
 * Requests a logout, either normal or forced. The constructor is private, so the two factories are
 * the only way to build one and they fix the flag.
 */
package com.obdaro.android.data.events;

public class LogoutRequestEvent {
    public static LogoutRequestEvent createForceLogoutRequest() {
        return new LogoutRequestEvent(true);
    }

    public static LogoutRequestEvent createLogoutRequest() {
        return new LogoutRequestEvent(false);
    }

    private boolean forceLogout;

    private LogoutRequestEvent(boolean iForceLogout) {
        forceLogout = iForceLogout;
    }

    public boolean isForceLogout() {
        return forceLogout;
    }
}
