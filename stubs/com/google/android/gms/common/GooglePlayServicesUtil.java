// Stand-in for Google Play services' GooglePlayServicesUtil (com.google.android.gms.common). The
// real one asks the Google Play services app, a host program this device doesn't have. The
// stand-ins under com.google.android.gms (maps, analytics) run in the app itself and replace that
// host, so the services are available and no error dialog is needed.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

    /** The status code meaning the services are usable. */
    private static final int SUCCESS = 0;

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return SUCCESS;
    }

    /** Null when the status is SUCCESS; otherwise a dialog telling the status. */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        if (errorCode == SUCCESS) {
            return null;
        }
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services unavailable (status " + errorCode + ")")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
