/*
 * Copies accuracy, latitude, longitude and provider out of a Location when it is built, so later
 * changes to that Location do not affect the event. The class is final and its fields cannot
 * change.
 */
package com.obdaro.android.data.events;

import android.location.Location;

public final class LocationChangedEvent {

    private final float mAccuracy;
    private final double mLatitude;
    private final double mLongitude;
    private final String mProvider;

    /**
     * location must not be null; its getters are called right away.
     */
    public LocationChangedEvent(Location location) {
        mAccuracy = location.getAccuracy();
        mLatitude = location.getLatitude();
        mLongitude = location.getLongitude();
        mProvider = location.getProvider();
    }

    public String getProvider() {
        return mProvider;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public float getAccuracy() {
        return mAccuracy;
    }

}
