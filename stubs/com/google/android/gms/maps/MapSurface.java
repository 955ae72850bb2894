// Part of the stand-in for Google Play services maps (see GoogleMap): the view a SupportMapFragment
// shows. It draws a plain background in the map type's colour and the markers' icons, nothing more;
// a drag scrolls and a pinch zooms the camera when UiSettings allow it, and a tap goes to GoogleMap.tap.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;

/**
 * Each touch goes to the pinch detector first and then to the switch, which tracks whether the
 * finger moved past the touch slop; a plain double tap therefore reaches GoogleMap.tap twice and
 * never zooms, unlike the Maps SDK, whose zoom gestures include double tap to zoom in.
 */
final class MapSurface extends View {

    private final GoogleMap map;
    private final ScaleGestureDetector scaleDetector;
    private final int touchSlop;
    private float downX, downY, lastX, lastY;
    private boolean moved;

    MapSurface(Context context, GoogleMap map) {
        super(context);
        this.map = map;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                MapSurface.this.map.zoomBy(detector.getScaleFactor());
                return true;
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        switch (map.mapType) {
            case GoogleMap.MAP_TYPE_SATELLITE:
                canvas.drawColor(0xff2e4a2e);
                break;
            case GoogleMap.MAP_TYPE_TERRAIN:
                canvas.drawColor(0xffd8ccaa);
                break;
            case GoogleMap.MAP_TYPE_HYBRID:
                canvas.drawColor(0xff3b4a5a);
                break;
            default:
                canvas.drawColor(0xffece8df);
                break;
        }
        Projection projection = map.getProjection();
        for (Marker marker : new ArrayList<>(map.markers)) {
            marker.draw(canvas, projection.toScreenLocation(marker.getPosition()));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (map.getUiSettings().isZoomGesturesEnabled()) {
            scaleDetector.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                moved = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                moved = true;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Go on from the finger that stays down.
                int stays = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(stays);
                lastY = event.getY(stays);
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop) {
                    moved = true;
                }
                if (moved && event.getPointerCount() == 1 && map.getUiSettings().isScrollGesturesEnabled()) {
                    map.scrollBy(event.getX() - lastX, event.getY() - lastY);
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                if (!moved) {
                    map.tap(event.getX(), event.getY());
                }
                break;
        }
        return true;
    }
}
