// Stand-in for Google Play services maps (com.google.android.gms.maps.model.Marker), a marker that
// GoogleMap.addMarker put on the map. The served maps library can't be used here (see
// com.google.android.gms.maps.GoogleMap). The map draws the marker's icon with draw and finds taps
// on it with isHit; remove takes it off the map.
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.View;

import java.util.List;

public final class Marker {

    private final List<Marker> map;
    private final View host;
    private final LatLng position;
    private final String title;
    private final String snippet;
    private final float anchorU;
    private final float anchorV;
    private BitmapDescriptor icon;
    private boolean visible = true;
    private boolean infoWindowShown;

    /** For GoogleMap: map is the list of markers on the map, host the view that draws them. */
    public Marker(MarkerOptions options, List<Marker> map, View host) {
        this.map = map;
        this.host = host;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
        icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        host.invalidate();
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        host.invalidate();
    }

    public boolean isVisible() {
        return visible;
    }

    /** One marker at a time shows its info window. */
    public void showInfoWindow() {
        for (Marker marker : map) {
            marker.infoWindowShown = false;
        }
        infoWindowShown = true;
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void remove() {
        map.remove(this);
        host.invalidate();
    }

    /** Draws the icon with its anchor at the given screen point. */
    public void draw(Canvas canvas, Point at) {
        RectF rect = iconRect(at);
        if (rect != null) {
            canvas.drawBitmap(icon.bitmap, rect.left, rect.top, null);
        }
    }

    /** Whether (x, y) falls on the icon when its anchor is at the given screen point. */
    public boolean isHit(Point at, float x, float y) {
        RectF rect = iconRect(at);
        return rect != null && rect.contains(x, y);
    }

    private RectF iconRect(Point at) {
        if (!visible || icon == null) {
            return null;
        }
        float left = at.x - anchorU * icon.bitmap.getWidth();
        float top = at.y - anchorV * icon.bitmap.getHeight();
        return new RectF(left, top, left + icon.bitmap.getWidth(), top + icon.bitmap.getHeight());
    }
}
