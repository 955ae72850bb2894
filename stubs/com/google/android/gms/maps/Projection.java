// Stand-in for Google Play services maps (com.google.android.gms.maps.Projection): turns screen
// points of the map view into coordinates and back, for the camera at the time GoogleMap.getProjection
// was called. The served maps library can't be used here (see GoogleMap). It is a plain Web-Mercator
// computation: at zoom z the world is tileSize * 2^z pixels square, and the camera target sits at the
// centre of the view (less the map's padding).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    /** Web Mercator stops at this latitude, where the world becomes square. */
    static final double MAX_LATITUDE = 85.05112878;

    private final double targetX;
    private final double targetY;
    private final double worldSize;
    final float centerX;
    final float centerY;
    private final int width;
    private final int height;

    Projection(LatLng target, float zoom, float tileSize, int width, int height, float centerX, float centerY) {
        targetX = x(target.longitude);
        targetY = y(target.latitude);
        worldSize = tileSize * Math.pow(2, zoom);
        this.width = width;
        this.height = height;
        this.centerX = centerX;
        this.centerY = centerY;
    }

    public LatLng fromScreenLocation(Point point) {
        return fromScreen(point.x, point.y);
    }

    LatLng fromScreen(double x, double y) {
        return new LatLng(latitude(targetY + (y - centerY) / worldSize), longitude(targetX + (x - centerX) / worldSize));
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(centerX + (x(location.longitude) - targetX) * worldSize),
                (int) Math.round(centerY + (y(location.latitude) - targetY) * worldSize));
    }

    /** The bounds of the whole view: south-west is its bottom-left corner, north-east its top-right. */
    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(new LatLngBounds(fromScreenLocation(new Point(0, height)),
                fromScreenLocation(new Point(width, 0))));
    }

    /** Longitude to a fraction of the world's width, 0 at -180 degrees. */
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Latitude to a fraction of the world's height, 0 at the top (MAX_LATITUDE). */
    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitude(double x) {
        return x * 360 - 180;
    }

    static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
