// Stand-in for Google Play services maps (com.google.android.gms.maps.model.Polyline), a line that
// GoogleMap.addPolyline put on the map. The served maps library can't be used here (see
// com.google.android.gms.maps.GoogleMap). The stand-in map keeps lines but does not draw them.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final List<Polyline> map;
    private List<LatLng> points = new ArrayList<>();

    /** For GoogleMap: map is the list of lines on the map; the options' width and colour are not drawn. */
    public Polyline(PolylineOptions options, List<Polyline> map) {
        this.map = map;
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void remove() {
        map.remove(this);
    }
}
