// Stand-in for Google Play services maps (com.google.android.gms.maps.GoogleMap). The one maps
// library served here (17.0.0) has no SupportMapFragment.getMap() and builds on androidx, and its
// renderer runs in the Google Play services app, which this device doesn't have. This map keeps what
// the code adds (markers, polygons, lines), the camera (target and zoom), the map type, UiSettings,
// padding and listeners; clear() removes what was added. Its view (MapSurface) draws a plain
// background in the map type's colour and the markers' icons, scrolls and zooms on drag and pinch,
// and reports taps to the marker and map click listeners. Projection turns touches into coordinates.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        /** True when the click is handled; false lets the map show the info window and centre the marker. */
        boolean onMarkerClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final MapSurface view;
    private final UiSettings uiSettings = new UiSettings();
    private final Handler handler = new Handler(Looper.getMainLooper());
    final List<Marker> markers = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    int mapType = MAP_TYPE_NORMAL;
    private boolean indoorEnabled = true;
    private boolean myLocationEnabled;
    private int paddingLeft, paddingTop, paddingRight, paddingBottom;
    private LatLng target = new LatLng(0, 0);
    private float zoom = MIN_ZOOM;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private CancelableCallback pendingCallback;

    GoogleMap(Context context) {
        view = new MapSurface(context, this);
    }

    View getView() {
        return view;
    }

    public void setMapType(int type) {
        mapType = type;
        view.invalidate();
    }

    /** Kept as set; the stand-in draws no indoor plans. */
    public void setIndoorEnabled(boolean enabled) {
        indoorEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    /** With the my-location layer on, the newest last known fix of the enabled providers; else null. */
    public Location getMyLocation() {
        if (!myLocationEnabled) {
            return null;
        }
        LocationManager locationManager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    /** Pixels of the view's edges kept free: the camera target sits at the centre of the rest. */
    public void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
        view.invalidate();
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers, view);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options, polygons);
        polygons.add(polygon);
        return polygon;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines);
        polylines.add(polyline);
        return polyline;
    }

    /** Removes every marker, polygon and line. */
    public void clear() {
        markers.clear();
        polygons.clear();
        polylines.clear();
        view.invalidate();
    }

    public Projection getProjection() {
        return new Projection(target, zoom, tileSize(), view.getWidth(), view.getHeight(),
                (paddingLeft + view.getWidth() - paddingRight) / 2f,
                (paddingTop + view.getHeight() - paddingBottom) / 2f);
    }

    public void moveCamera(CameraUpdate update) {
        cancelPendingCallback();
        update.apply(this);
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, null);
    }

    /**
     * Moves the camera at once; the callback's onFinish follows on the main thread, unless another
     * camera move or a gesture comes first, which calls its onCancel instead.
     */
    public void animateCamera(CameraUpdate update, final CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            pendingCallback = callback;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (pendingCallback == callback) {
                        pendingCallback = null;
                        callback.onFinish();
                    }
                }
            });
        }
    }

    private void cancelPendingCallback() {
        CancelableCallback callback = pendingCallback;
        if (callback != null) {
            pendingCallback = null;
            callback.onCancel();
        }
    }

    /** The view is gone: the pending animation ends without a call to its callback. */
    void dropPendingCallback() {
        pendingCallback = null;
    }

    LatLng getTarget() {
        return target;
    }

    void setCamera(LatLng newTarget, float newZoom) {
        double latitude = Math.max(-Projection.MAX_LATITUDE, Math.min(Projection.MAX_LATITUDE, newTarget.latitude));
        target = new LatLng(latitude, newTarget.longitude);
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, newZoom));
        view.invalidate();
    }

    void fitBounds(LatLngBounds bounds, int padding) {
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            throw new IllegalStateException("Map size can't be 0: the map view has not been laid out yet");
        }
        double north = Projection.y(bounds.northeast.latitude);
        double south = Projection.y(bounds.southwest.latitude);
        double width = view.getWidth() - paddingLeft - paddingRight - 2 * padding;
        double height = view.getHeight() - paddingTop - paddingBottom - 2 * padding;
        double worldSize = Math.min(width / (Projection.x(bounds.northeast.longitude) - Projection.x(bounds.southwest.longitude)),
                height / (south - north));
        LatLng center = new LatLng(Projection.latitude((north + south) / 2),
                (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
        setCamera(center, (float) (Math.log(worldSize / tileSize()) / Math.log(2)));
    }

    /** A drag of the view by (dx, dy) pixels: the camera moves the other way. */
    void scrollBy(float dx, float dy) {
        cancelPendingCallback();
        Projection projection = getProjection();
        setCamera(projection.fromScreen(projection.centerX - dx, projection.centerY - dy), zoom);
    }

    void zoomBy(float scaleFactor) {
        cancelPendingCallback();
        setCamera(target, zoom + (float) (Math.log(scaleFactor) / Math.log(2)));
    }

    /** A tap: the topmost marker under it is clicked; a tap beside every marker clicks the map. */
    void tap(float x, float y) {
        Projection projection = getProjection();
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            if (marker.isHit(projection.toScreenLocation(marker.getPosition()), x, y)) {
                if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                    marker.showInfoWindow();
                    setCamera(marker.getPosition(), zoom);
                }
                return;
            }
        }
        for (Marker marker : markers) {
            marker.hideInfoWindow();
        }
        if (mapClickListener != null) {
            mapClickListener.onMapClick(projection.fromScreen(x, y));
        }
    }

    /** The world is 256 density-independent pixels wide at zoom 0. */
    private float tileSize() {
        return 256 * view.getResources().getDisplayMetrics().density;
    }
}
