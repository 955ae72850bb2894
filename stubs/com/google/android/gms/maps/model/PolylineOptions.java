// Stand-in for Google Play services maps (com.google.android.gms.maps.model.PolylineOptions), what
// GoogleMap.addPolyline makes a Polyline from. The served maps library can't be used here (see
// com.google.android.gms.maps.GoogleMap).
package com.google.android.gms.maps.model;

public final class PolylineOptions {

    float width = 10f;
    int color = 0xff000000;

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }
}
