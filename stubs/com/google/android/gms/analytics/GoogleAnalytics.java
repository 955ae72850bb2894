// Stand-in for Google Analytics (com.google.android.gms.analytics.GoogleAnalytics), part of Google
// Play services: the analytics library is served by no registry, and its host (the Google Play
// services app) is not on this device. This one hands out trackers that write each hit to
// android.util.Log (see Tracker).
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {

    static final String TAG = "GoogleAnalytics";
    private static GoogleAnalytics instance;

    private final String packageName;

    private GoogleAnalytics(Context context) {
        packageName = context.getPackageName();
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics(context.getApplicationContext());
        }
        return instance;
    }

    /** Hits are written to the log as they are sent, so the period is only reported. */
    public void setLocalDispatchPeriod(int seconds) {
        Log.i(TAG, packageName + ": hits are logged at once (dispatch period asked: " + seconds + " s)");
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
