// Stand-in for Google Play services maps (com.google.android.gms.maps.model.VisibleRegion): the
// area the map view shows, as Projection.getVisibleRegion computes it. The served maps library can't
// be used here (see com.google.android.gms.maps.GoogleMap).
package com.google.android.gms.maps.model;

public final class VisibleRegion {

    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
