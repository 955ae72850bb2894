/*
 * Tracks the device's last known location and hands it to the rest of the app with fallbacks.
 * Construction seeds it from the passive provider and registers a passive listener with a
 * 30-second minimum interval and 10-metre minimum distance. forceUpdateCurrentLocation asks the
 * best enabled fine-accuracy, high-power provider for immediate fixes. Each accepted fix is copied
 * into lastKnownLocation and posted as a LocationChangedEvent, and getCurrentLocation returns a
 * copy, with debug coordinates or ExtList defaults substituted where they apply.
 */
package com.obdaro.android.publishers;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Looper;

import com.obdaro.android.DoAppApplication;
import com.obdaro.android.data.ExtList;
import com.obdaro.android.data.ExtListEnum;
import com.obdaro.android.data.Settings;
import com.obdaro.android.data.events.LocationChangedEvent;
import com.obdaro.android.data.events.LocationUnavailableEvent;
import com.obdaro.android.util.Log;

public class LocationManager extends BaseManager {


    private static final String TAG = LocationManager.class.getSimpleName();
    /**
     * The passive provider only delivers fixes that other requests have already produced, so it
     * adds no power cost but may update rarely.
     */
    private static final String LOCATION_PROVIDER = "passive";
    /**
     * 30,000 ms, the minimum time between passive updates.
     */
    private static final long THIRTY_SECONDS = 30 * 1000;
    /**
     * Platform service, fetched once in initLocationManager; this class shares its simple name, so
     * the type is fully qualified.
     */
    private android.location.LocationManager locationManager;
    private LocationListener locationListener;
    /**
     * Created on the first forced update and reused afterwards; it unregisters itself after its
     * first accepted fix.
     */
    private LocationListener forcedLocListener;
    /**
     * Null until a fix arrives; getLastKnownLocation falls back to defaults while it is null.
     */
    private Location lastKnownLocation;

    public static final float INVALID_LOC = -999;
    

    public LocationManager(DoAppApplication iApp) {
        super(iApp);
        initLocationManager();
    }

    private void initLocationManager() {
        locationManager = (android.location.LocationManager) getContext().getSystemService("location");
        // Seeds the stored location at once so getCurrentLocation has a real fix before any
        // update; this also posts a LocationChangedEvent during construction.
        Location loc = locationManager.getLastKnownLocation(LOCATION_PROVIDER);
        if (loc != null) {
            Log.d(TAG,
                    "Last Known Location (" + loc.getProvider() + "): "
                            + loc.getLatitude() + " | " + loc.getLongitude() + " (" + loc.getAccuracy() + ")");
            setLastKnownLocation(new Location(loc));
        }

        locationListener = new LocationListener() {

            public void onLocationChanged(Location location) {
                // Fixes with a latitude or longitude of exactly 0 are dropped along with null
                // ones.
                if (location == null || location.getLatitude() == 0 ||
                        location.getLongitude() == 0) {
                    return;
                }

                Log.d(TAG,
                        "Automatic Location Update ("
                                + location.getProvider()
                                + "): " + location.getLatitude() + " | "
                                + location.getLongitude() + " ("
                                + location.getAccuracy() + ")");

                setLastKnownLocation(new Location(location));


            }

            public void onProviderDisabled(String provider) {
            }

            public void onProviderEnabled(String provider) {
            }

            public void onStatusChanged(String provider, int status,
                                        Bundle extras) {
            }
        };

        // Posted to the UI handler so requestLocationUpdates runs on the UI thread and that
        // thread's looper delivers the callbacks.
        getApp().getUiHandler().post(new Runnable() {
            public void run() {
                locationManager.requestLocationUpdates(LOCATION_PROVIDER,
                        THIRTY_SECONDS,
                        10.0f,
                        locationListener);
            }
        });
    }

    /**
     * Requests a single fresh location from the best available provider and stores it as the last known location.
     */
    public void forceUpdateCurrentLocation(LocationListener... iLocationListeners) {


        if (forcedLocListener == null) {
            /**
             * Initialize the location listener only once
             */
            forcedLocListener = new LocationListener() {

                public void onLocationChanged(Location location) {
                    if (location == null || location.getLatitude() == 0 ||
                            location.getLongitude() == 0) {
                        return;
                    }

                    Log.d(TAG,
                            "Forced Location Update ("
                                    + location.getProvider()
                                    + "): " + location.getLatitude() + " | "
                                    + location.getLongitude() + " ("
                                    + location.getAccuracy() + ")");

                    setLastKnownLocation(new Location(location));
                    // Removes itself after the first accepted fix, so each forced update stores
                    // one location; fixes rejected for zero coordinates keep it registered.
                    locationManager.removeUpdates(forcedLocListener);
                }

                public void onProviderDisabled(String provider) {
                }

                public void onProviderEnabled(String provider) {
                }

                public void onStatusChanged(String provider, int status,
                                            Bundle extras) {
                }
            };
        }

        if (locationManager != null && forcedLocListener != null) {
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setBearingRequired(false);
            criteria.setSpeedRequired(false);
            criteria.setPowerRequirement(Criteria.POWER_HIGH);
            // Passing true limits the choice to enabled providers; a null result means nothing is
            // requested and no listener is called.
            final String provider = locationManager.getBestProvider(criteria, true);
            if (provider != null) {
                final LocationListener[] listeners = iLocationListeners;
                getApp().getUiHandler().post(new Runnable() {
                    public void run() {
                        // Zero time and distance ask for fixes as fast as the provider gives them,
                        // until forcedLocListener removes itself.
                        locationManager.requestLocationUpdates(provider,
                                0L,
                                0f,
                                forcedLocListener);
                        // Caller listeners each get one raw update without the zero-coordinate
                        // filter; Looper.myLooper() here is the UI looper because this runs
                        // through the UI handler.
                        if (listeners != null) {
                            for (LocationListener listener : listeners) {
                                locationManager.requestSingleUpdate(provider, listener, Looper.myLooper());
                            }
                        }
                    }
                });
            }
        }
    }


    /**
     * Returns a copy of the last known location, with the debug coordinates applied when the
     * debug location preference is set. Without a known location the ExtList default
     * coordinates are used, or 0/0 when those are missing.
     */
    private Location getLastKnownLocation() {
        Context context = getContext();


        Location ret;

        // If the last known location is not available then default to ExtList coords
        boolean overrideLocation = Settings.getDebugLocationPref(context);
        if (lastKnownLocation == null) {
            // Posted on every call made while no fix is known, not just the first.
            postToBus(new LocationUnavailableEvent());

            // If we don't have a location and we have no known ExtList location, we cannot do anything, so we return a
            // bogus location
            ExtList extList = getExtList();

            Float latitude = null;
            Float longitude = null;

            if (extList != null) {
                latitude = extList.getFloat(ExtListEnum.DEFAULT_LAT);
                longitude = extList.getFloat(ExtListEnum.DEFAULT_LNG);
            }

            // Both defaults must be present; if either is missing the result is 0/0 with provider
            // "Unknown".
            if (latitude != null && longitude != null) {
                ret = new Location("ExtList");
                ret.setLatitude(latitude);
                ret.setLongitude(longitude);
            } else {
                ret = new Location("Unknown");
                ret.setLatitude(0);
                ret.setLongitude(0);
            }
        } else {
            // Use the last known location
            ret = new Location(lastKnownLocation);

            // If the location is being overridden, then apply debug coordinates
            if (overrideLocation) {
                // Only the returned copy is changed; the stored fix keeps its real coordinates.
                ret.setLatitude(Settings.getDebugLatitudePref(context));
                ret.setLongitude(Settings.getDebugLongitudePref(context));
            }
        }
        return ret;
    }

    private void setLastKnownLocation(Location iLocation) {
        // Each caller passes a new Location built from the source, so the stored object is never
        // the one the platform callback handed in.
        this.lastKnownLocation = iLocation;
        postToBus(new LocationChangedEvent(this.lastKnownLocation));
    }

    /**
     * Always returns a new Location object, so callers can modify it without affecting the stored
     * fix.
     */
    public Location getCurrentLocation() {
        return this.getLastKnownLocation();
    }
}
