// Stand-in for Google Analytics' Tracker (com.google.android.gms.analytics), part of Google Play
// services, which is not served and whose host app is not on this device. It keeps the fields the
// app sets (names after the Measurement Protocol's parameters) and logs each hit it is sent.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Tracker {

    private final Map<String, String> fields = new LinkedHashMap<>();

    Tracker(String trackingId) {
        fields.put("&tid", trackingId);
    }

    public void setScreenName(String screenName) {
        fields.put("&cd", screenName);
    }

    public void setAppName(String appName) {
        fields.put("&an", appName);
    }

    public void setAppVersion(String appVersion) {
        fields.put("&av", appVersion);
    }

    /** Kept as a field of every hit: whether the device's advertising id may be collected. */
    public void enableAdvertisingIdCollection(boolean enabled) {
        fields.put("&adid", String.valueOf(enabled));
    }

    /** Logs the hit: the tracker's fields, overridden by the hit's own parameters. */
    public void send(Map<String, String> params) {
        Map<String, String> hit = new LinkedHashMap<>(fields);
        hit.putAll(params);
        Log.i(GoogleAnalytics.TAG, "hit " + hit);
    }
}
