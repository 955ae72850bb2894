package com.obdaro.android.data.events;

// Event bus event representing that data associated with listings has changed.

public class ListingsChangedEvent {
    /**
     * Carries one flag, named for syncing markers along with the listing change.
     */
    private final boolean syncMarkers;

    public ListingsChangedEvent(boolean syncMarkers) {
        this.syncMarkers = syncMarkers;
    }

    public boolean isSyncMarkers() {
        return syncMarkers;
    }
}
