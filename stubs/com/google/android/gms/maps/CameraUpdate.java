// Stand-in for Google Play services maps (com.google.android.gms.maps.CameraUpdate): a camera move
// made by CameraUpdateFactory, applied by GoogleMap.moveCamera/animateCamera. The served maps
// library can't be used here (see GoogleMap).
package com.google.android.gms.maps;

public abstract class CameraUpdate {

    CameraUpdate() {
    }

    abstract void apply(GoogleMap map);
}
