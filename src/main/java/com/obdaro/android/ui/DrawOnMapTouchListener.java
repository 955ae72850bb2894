/*
 * Lets the user draw a freehand lasso on the map and turns it into a filled polygon search area. A
 * touch-down removes any earlier stroke and starts a new polyline, and each move adds the touched
 * screen point, projected to map coordinates. Lifting the finger closes the traced points into a
 * polygon, clears the map and hands the polygon to the filters manager as the current lasso area.
 * It then posts a completion event to the bus. The polyline and its point list are shared between
 * touch events, so a DOWN must come before any MOVE or UP for the line to exist.
 */
package com.obdaro.android.ui;

import android.graphics.Point;
import android.view.MotionEvent;

import com.obdaro.android.data.events.DrawChangeEvent;
import com.obdaro.android.util.Utils;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class DrawOnMapTouchListener extends DefaultMapTouchListener {

    private static final float LINE_WIDTH = 10f;
    private static final int LINE_COLOR = Utils.rgb(0.3294, 0.5411, 0.8784);
    private static final int FILL_COLOR = Utils.rgba(0.3294, 0.5411, 0.8784, 0.25);
    private static final String TAG = DrawOnMapTouchListener.class.getSimpleName();

    /**
     * Polyline for the stroke in progress; null before the first touch-down and again after each
     * UP.
     */
    private Polyline line = null;
    /**
     * Map points of the current stroke; cleared on every DOWN and re-sent whole to the polyline on
     * each event.
     */
    private final List<LatLng> pointsForLine = new ArrayList<>();

    /**
     * Rebuilds a lasso polygon from the app's own LatLng type by converting each point to a Maps
     * LatLng and delegating.
     */
    public static PolygonOptions createPolyOptions(final Iterable<com.obdaro.android.data.LatLng> lassoTerm) {
        List<LatLng> googleLatLng = new ArrayList<>();
        for (com.obdaro.android.data.LatLng latlng : lassoTerm) {
            googleLatLng.add(new LatLng(latlng.getLatitude(), latlng.getLongitude()));
        }
        return createPolyOptions(googleLatLng);
    }

    private static PolygonOptions createPolyOptions(final List<LatLng> points) {
        PolygonOptions shapeOptions = new PolygonOptions().strokeColor(LINE_COLOR).fillColor(FILL_COLOR).strokeWidth(LINE_WIDTH);
        for (LatLng ll : points) {
            shapeOptions.add(ll);
        }
        // Repeating the first point closes the ring; the list must hold at least one point or
        // get(0) throws.
        shapeOptions.add(points.get(0));
        return shapeOptions;
    }

    public DrawOnMapTouchListener(final SearchMapFragment iMapFragment) {
        super(iMapFragment);
    }

    @Override
    public boolean onTouch(final MotionEvent e) {
        super.onTouch(e);
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (line != null) {
                    line.remove();
                }
                // Stroke width scales with touch pressure: at pressure 0.5 it is 10 * 1.0 = 10,
                // and at 1.0 it is 10 * 1.5 = 15.
                line = getMap().addPolyline(new PolylineOptions().width(LINE_WIDTH * (e.getPressure() + 0.5f)).color(LINE_COLOR));
                pointsForLine.clear();
                // NOTE that this falls through:
            case MotionEvent.ACTION_MOVE:
                // Reached by falling through from DOWN too, so the touch-down point becomes the
                // stroke's first vertex.
                Projection proj = getMap().getProjection();
                // Screen coordinates are truncated to whole pixels before being projected to a map
                // position.
                pointsForLine.add(proj.fromScreenLocation(new Point((int) e.getX(), (int) e.getY())));
                line.setPoints(pointsForLine);
                break;
            case MotionEvent.ACTION_UP:
                // The polygon is built from the polyline's points before clear(), because clear()
                // removes the polyline from the map.
                PolygonOptions shapeOptions = createPolyOptions(line.getPoints());
                getMap().clear();
                line = null;
                getFiltersManager().setCurrentLassoSearchArea(getMap().addPolygon(shapeOptions), false);
                postToBus(new DrawChangeEvent(DrawChangeEvent.DrawMode.COMPLETE));
                break;
        }
        return false; // don't disable further processing
    }

}
