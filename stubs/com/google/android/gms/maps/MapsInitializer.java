// Stand-in for Google Play services maps (com.google.android.gms.maps.MapsInitializer). The real one
// readies the maps library from the Google Play services app; the stand-in map needs no set-up, so
// this only reports the services' status (see GooglePlayServicesUtil).
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesUtil;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static int initialize(Context context) {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
    }
}
