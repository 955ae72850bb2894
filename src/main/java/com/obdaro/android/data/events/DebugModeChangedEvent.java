/*
 * Announces the new debug mode value, fixed when the event is built.
 */
package com.obdaro.android.data.events;

public class DebugModeChangedEvent {

    private final boolean debugMode;

    public DebugModeChangedEvent(boolean iDebugMode) {
        debugMode = iDebugMode;
    }

    public boolean getDebugMode() {
        return debugMode;
    }
}
