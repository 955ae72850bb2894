package com.obdaro.android.data.events;

/**
 * Marker event with no data; its type alone signals the condition.
 */
public class LocationUnavailableEvent {
    public LocationUnavailableEvent() {
    }
}
