/*
 * Shows search results on a Google map inside a frame that intercepts touches, with a preview tile
 * for the selected marker and buttons for map layers, lasso drawing and listings that cannot be
 * placed on the map. Bus events, received only between onResume and onPause, drive the screen:
 * finished loads and parsed searches move the camera, listing changes resync markers, and
 * draw-mode changes swap the touch listener. onActivityCreated configures the map and the marker
 * controller, then moveCameraAfterLayout places the camera on the first layout pass. If the app is
 * not yet initialized, that step waits for the loading-complete event. The filters manager's
 * current bounds and lasso polygon are the state shared with the rest of the app, and most
 * handlers hand their view work to runOnUiThread, which drops it when no activity is attached.
 */
package com.obdaro.android.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdaro.android.AppState;
import com.obdaro.android.DoAppApplication;
import com.obdaro.android.R;
import com.obdaro.android.data.ExtList;
import com.obdaro.android.data.ExtListEnum;
import com.obdaro.android.data.Settings;
import com.obdaro.android.data.events.ActionBarInfoChangeEvent;
import com.obdaro.android.data.events.ActionBarToggleEvent;
import com.obdaro.android.data.events.ClearListingsRequestEvent;
import com.obdaro.android.data.events.DrawChangeEvent;
import com.obdaro.android.data.events.FavoriteChangedEvent;
import com.obdaro.android.data.events.InitializeEvent;
import com.obdaro.android.data.events.ListingsChangedEvent;
import com.obdaro.android.data.events.LoadingEvent;
import com.obdaro.android.data.events.LocationUnavailableEvent;
import com.obdaro.android.data.events.LoginResultEvent;
import com.obdaro.android.data.events.LogoutResultEvent;
import com.obdaro.android.data.events.NavigationActionEvent;
import com.obdaro.android.data.events.SearchParserCompleteEvent;
import com.obdaro.android.data.events.SearchRequestEvent;
import com.obdaro.android.data.events.UnauthorizedActionEvent;
import com.obdaro.android.data.metrics.GoogleAnalyticEvent;
import com.obdaro.android.data.search.BoundaryWithGoogleMaps;
import com.obdaro.android.data.search.ListingResultSet;
import com.obdaro.android.data.search.SearchResult;
import com.obdaro.android.data.search.listings.SearchData;
import com.obdaro.android.db.table.listings.Listing;
import com.obdaro.android.db.table.rets_auth_server.RetsAuthServer;
import com.obdaro.android.publishers.SearchManager;
import com.obdaro.android.ui.BaseFragment.RunnableFragment;
import com.obdaro.android.util.Log;
import com.obdaro.android.util.Utils;
import com.obdaro.android.util.compat.CompatUtils;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.CancelableCallback;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.otto.Subscribe;

import java.util.List;

import static com.obdaro.android.data.events.SearchRequestEvent.createLatLngBounds;
import static com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds;
import static com.google.android.gms.maps.CameraUpdateFactory.zoomTo;

/**
 * Of the LocationListener callbacks, only the provider enabled and disabled ones do anything: they
 * re-run provider selection in updateLocationManager.
 */
public class SearchMapFragment extends SupportMapFragment implements DoAppFragmentInterface, LocationListener, ViewPagerFragment {
    private static final String TAG = SearchMapFragment.class.getSimpleName();
    /**
     * Starts as a dp count, but is static and not final. The first time onCreateView builds a view
     * it is overwritten with the pixel value of 48 dp, and from then on it is used as pixel
     * padding for bounds-based camera updates in handleStateChanged.
     */
    private static int DEFAULT_MAP_PADDING = 48; // in dp
    /**
     * Obtained in onAttach. Location updates are requested only through updateLocationManager and
     * are removed in onPause.
     */
    private LocationManager locationManager;
    /**
     * The root view returned by onCreateView. onDestroyView sets it to null, so any handler that
     * dereferences it needs a live view.
     */
    private MapTouchableWrapper view;
    private Button moreResultsButton;
    private ImageButton drawButton;
    /**
     * Created once and kept across activity recreation because the instance is retained. Later
     * calls only hand it the new map.
     */
    private MapMarkerController mapMarkerController;
    /**
     * Nothing in this class sets this back to true once a LocationUnavailableEvent has cleared it.
     */
    private boolean locationAvailable = true;
    /**
     * Limits the "no location" toast to one per fragment instance.
     */
    private boolean alreadyNotifiedLocationUnavailable = false;
    /**
     * Recomputed in every onCreateView. When true, the bounds touch listener and the first camera
     * move wait for onLoadingEvent.
     */
    private boolean initDelayed = false;
    /**
     * Debug outline of the requested search area. Replaced by each addSearchBounds call.
     */
    private Polygon searchBounds = null;
    /**
     * Debug outline of the boundary returned with the results. Replaced by each addResultBounds
     * call.
     */
    private Polygon resultsBounds = null;

    /**
     * Runs for every COMPLETE loading event received while registered, not only in the
     * delayed-init case. Once the app state reports initialized, it binds the controller to the
     * current listings manager, installs the bounds touch listener and positions the camera.
     */
    @Subscribe
    public void onLoadingEvent(LoadingEvent loadingEvent) {
        if (LoadingEvent.Type.COMPLETE.equals(loadingEvent.getType())) {
            if (getApp().getState().isInitialized()) {
                if (mapMarkerController != null) {
                    mapMarkerController.initListingsManager(getApp().getState().getListingsManager());
                }
                afterInit();
                moveCameraAfterLayout();
            }
        }
    }

    @Subscribe
    public void onListingsParsedEvent(final SearchParserCompleteEvent searchParserCompleteEvent) {
        // A null event or null search data leaves the map untouched.
        if (searchParserCompleteEvent != null) {
            if (searchParserCompleteEvent.getSearchData() != null) {
                SearchData searchData = searchParserCompleteEvent.getSearchData();

                // The toast is shown only for location-based searches, not for favorites or the
                // user's own listings, and only once while location stays unavailable.
                if (!searchData.isFavorite() &&
                    !searchData.isMyListings() &&
                    !locationAvailable &&
                    !alreadyNotifiedLocationUnavailable) {
                    runOnUiThread(new RunnableFragment() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), R.string.search_near_me_failed_no_location, Toast.LENGTH_SHORT).show();
                        }
                    });

                    // The flag is set on the calling thread and is set even when runOnUiThread
                    // drops the toast because no activity is attached.
                    alreadyNotifiedLocationUnavailable = true;
                }


                // Non-built-in searches whose type asks for full-detail results return here, so
                // they neither draw debug outlines nor move the camera.
                if (searchData.getType() != null && !searchData.isBuiltInSearch() && searchData.getType().getResultDetailLevel().isFull()) {
                    return;
                }

                // The outlines are drawn only when the debug preference is on; each call replaces
                // the previous pair.
                if(getActivity() != null && Settings.getDebugPref(getActivity().getApplicationContext())){
                    runOnUiThread(new RunnableFragment() {
                        @Override
                        public void run() {
                            addSearchBounds(searchParserCompleteEvent);
                            addResultBounds(searchParserCompleteEvent);
                        }
                    });

                }

                // List-style searches (favorites, saved RETS searches, hyperlink searches, my
                // listings) pass removePlacemarks = false. They animate to the result boundary and
                // immediately post ListingsChangedEvent instead of pruning the cache. All other
                // searches prune the cache to the visible region once the animation ends.
                boolean isListSearch = searchData.isFavorite() || searchData.isRetsSavedSearch() || searchData.isHyperlinkSearch() || searchData.isMyListings();
                handleStateChanged(searchParserCompleteEvent.getResult(), !isListSearch);
            }
        }
    }

    /**
     * Resyncs markers only when the event asks for it, then counts listings without valid
     * coordinates, which cannot appear as markers, and shows that count on the more-results
     * button.
     */
    @Subscribe
    public void onListingsChangedEvent(final ListingsChangedEvent listingsChangedEvent) {
        runOnUiThread(new RunnableFragment(){
            @Override
            public void run() {
                if (mapMarkerController != null && listingsChangedEvent.isSyncMarkers()) {
                    mapMarkerController.syncMarkersAndState();
                }

                int total = 0;
                // 8 and 0 are the values of View.GONE and View.VISIBLE. The button stays hidden
                // unless at least one listing lacks a valid position. Example: 5 listings with 2
                // invalid give total 2 and a visible button; 5 valid ones give total 0 and a
                // hidden button.
                int extra = 8;
                List<Listing> listings = getState().getListingsManager().getListings();

                for (Listing listing : listings) {
                    if (!Listing.isValidLatLong(listing)) {
                        total++;
                        extra = 0;
                    }
                }

                if (moreResultsButton != null) {
                    String buttonText = getString(R.string.map_more_results_button_text, total);
                    // Bolds the first place where the count's digits appear in the formatted text.
                    // For a total of 12, end = index + 2.
                    int index = buttonText.indexOf(String.valueOf(total));
                    int end = index + String.valueOf(total).length();

                    SpannableStringBuilder text = new SpannableStringBuilder(buttonText);
                    text.setSpan(new StyleSpan(Typeface.BOLD), index, end, 0);

                    moreResultsButton.setText(text);
                    moreResultsButton.setVisibility(extra);
                }
            }
        });
    }

    @Subscribe
    public void onLogInEvent(final LoginResultEvent loginResultEvent) {
        // Called directly on the bus thread rather than through runOnUiThread. Clearing the
        // selection also hides the preview tile through the resulting marker event.
        mapMarkerController.setSelectedMarker(null);
    }

    @Subscribe
    public void onLogOutEvent(final LogoutResultEvent logoutResultEvent) {
        mapMarkerController.setSelectedMarker(null);
    }

    @Subscribe
    public void onDrawChangedEvent(final DrawChangeEvent event) {
        // The map and its UI settings are fetched on the posting thread. The runnable only applies
        // the mode.
        final GoogleMap map = getMap();
        final UiSettings settings = map.getUiSettings();
        runOnUiThread(new RunnableFragment() {
            @Override
            @SuppressLint("NewApi")
            public void run() {
                // The draw button's selected state is what its click listener reads: selected
                // posts CANCEL, unselected posts PREPARE. The activated state marks that drawing
                // is in progress.
                switch (event.getMode()) {
                    case PREPARE:
                        // PREPARE freezes pan and zoom so finger movement draws the lasso, clears
                        // the listings and drops any previous lasso area.
                        settings.setScrollGesturesEnabled(false);
                        settings.setZoomGesturesEnabled(false);
                        view.setMapTouchListener(new DrawOnMapTouchListener(SearchMapFragment.this));
                        drawButton.setSelected(true);
                        // setActivated is only available from Honeycomb on, hence the version
                        // check and the NewApi suppression.
                        if (CompatUtils.isAtLeast(Build.VERSION_CODES.HONEYCOMB)) {
                            drawButton.setActivated(true);
                        }
                        postToBus(new ClearListingsRequestEvent(true));
                        getState().getFiltersManager().setCurrentLassoSearchArea(null, false);
                        addMetric(new GoogleAnalyticEvent("Map Lasso", "lasso draw start"));
                        break;

                    // COMPLETE restores pan and zoom and runs a lasso search. The button stays
                    // selected, so the next tap cancels the lasso.
                    case COMPLETE:
                        settings.setScrollGesturesEnabled(true);
                        settings.setZoomGesturesEnabled(true);
                        view.setMapTouchListener(new BoundsSearchMapTouchListener(SearchMapFragment.this));
                        drawButton.setSelected(true);
                        if (CompatUtils.isAtLeast(Build.VERSION_CODES.HONEYCOMB)) {
                            drawButton.setActivated(false);
                        }
                        postToBus(SearchRequestEvent.createLasso());
                        addMetric(new GoogleAnalyticEvent("Map Lasso", "lasso draw finished"));
                        break;

                    // CANCEL clears the lasso with the flag set to true, where PREPARE and RESET
                    // pass false, then searches the plain map bounds again.
                    case CANCEL:
                        settings.setScrollGesturesEnabled(true);
                        settings.setZoomGesturesEnabled(true);
                        view.setMapTouchListener(new BoundsSearchMapTouchListener(SearchMapFragment.this));
                        if (CompatUtils.isAtLeast(Build.VERSION_CODES.HONEYCOMB)) {
                            drawButton.setActivated(false);
                        }
                        drawButton.setSelected(false);
                        getState().getFiltersManager().setCurrentLassoSearchArea(null, true);
                        postToBus(SearchRequestEvent.createForBounds());
                        addMetric(new GoogleAnalyticEvent("Map Lasso", "lasso draw clear"));
                        break;

                    // RESET returns the controls to the idle state like CANCEL, but posts no
                    // search and no metric.
                    case RESET:
                        settings.setScrollGesturesEnabled(true);
                        settings.setZoomGesturesEnabled(true);
                        view.setMapTouchListener(new BoundsSearchMapTouchListener(SearchMapFragment.this));
                        if (CompatUtils.isAtLeast(Build.VERSION_CODES.HONEYCOMB)) {
                            drawButton.setActivated(false);
                        }
                        drawButton.setSelected(false);
                        getState().getFiltersManager().setCurrentLassoSearchArea(null, false);
                        break;
                }
            }
        });
    }

    @Subscribe
    public void onMarkerClickedEvent(MapMarkerController.MarkerClickedEvent event) {
        runOnUiThread(new RunnableFragment() {
            @Override
            public void run() {
                View viewGroup = view.findViewById(R.id.search_map_preview_details);
                ViewGroup.LayoutParams layoutParams = viewGroup.getLayoutParams();
                if (event.getListingId() == null) {
                    // hide bottom view
                    layoutParams.height = 0;

                } else {
                    // show bottom view
                    View details = view.findViewById(R.id.search_map_preview_details_details);
                    Listing listing = getState().getListingsManager().getListing(event.getListingId());
                    if (listing == null) {
                        layoutParams.height = 0;
                    } else {
                        SearchListAdapter.populateListView(getActivity(), details, null, listing,
                                ImageLoader.getInstance(), true, false);
                        TextView list_status = (TextView) details.findViewById(R.id.search_list_status);
                        // The status text is forced to white after populateListView has styled it
                        // for the list.
                        list_status.setTextColor(Color.rgb(255, 255, 255));

                        layoutParams.height = (int) getResources().getDimension(R.dimen.search_map_detail_preview_height);
                        postToBus(new GoogleAnalyticEvent("Map Listing", "map listing tile changed"));
                    }
                }
                viewGroup.setLayoutParams(layoutParams);
                // The map's bottom padding follows the panel height, so camera updates treat the
                // area above the panel as the visible map.
                getMap().setPadding(0, 0, 0, layoutParams.height);
            }
        });
        // This metric is posted on the event's own thread, outside the UI runnable. A failure is
        // only logged.
        try {
            postToBus(new GoogleAnalyticEvent("Map Listing", "map marker tapped"));
        } catch (Exception e) {
            Log.e(TAG, "Failed to post click on pin metric", e);
        }
    }

    @Subscribe
    public void onNearMeSearchRequest(MapNearMeSearchRequestEvent event) {
        // run near me search
        runOnUiThread(new RunnableFragment() {
            @Override
            public void run() {
                GoogleMap map = getMap();
                Location myLocation = map != null ? map.getMyLocation() : null;
                if (myLocation == null) {
                    myLocation = getState().getLocationManager().getCurrentLocation();
                }
                if (myLocation != null && map != null) {
                    // show user's location between search display change
                    animateMapCamera(newLatLngBounds(Utils.createLatLngBounds(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()), getState().getFiltersManager().getDefaultRadiusFilterValue()), 0), new CancelableCallback() {

                        @Override
                        public void onFinish() {
                            postToBus(new ClearListingsRequestEvent(false));
                            postToBus(SearchRequestEvent.createNearMe());
                        }

                        @Override
                        public void onCancel() {
                            Toast.makeText(getActivity(), R.string.search_request_canceled, Toast.LENGTH_SHORT).show();
                        }

                    });
                }
            }
        });
    }

    @Subscribe
    public void onMapAgnosticSearchStartEvent(MapAgnosticSearchStartEvent event) {
        runOnUiThread(new RunnableFragment() {
            @Override
            public void run() {
                if (view != null) {
                    view.setMapTouchListener(new NoSearchMapTouchListener(SearchMapFragment.this));
                }
            }
        });
    }

    @Subscribe
    public void onMapGnosticSearchStartEvent(MapGnosticSearchStartEvent event) {
        runOnUiThread(new RunnableFragment() {
            @Override
            public void run() {
                if (view != null) {
                    view.setMapTouchListener(new BoundsSearchMapTouchListener(SearchMapFragment.this));
                }
            }
        });
    }

    @Subscribe
    public void onFavoriteChangeEvent(final FavoriteChangedEvent event) {
        runOnUiThread(new RunnableFragment() {
            @Override
            public void run() {
                mapMarkerController.setSelectedMarker(mapMarkerController.getSelectedMarker());
            }
        });
    }

    @Subscribe
    public void onLocationUnavailableEvent(LocationUnavailableEvent event) {
        locationAvailable = false;
    }

    @Subscribe
    public void onUnauthorizedActionEvent(UnauthorizedActionEvent event){
        runOnUiThread(new RunnableFragment() {
            @Override
            public void run() {
            	Listing listing = mapMarkerController.getSelectedListing();
            	if(listing != null){
		            View details = view.findViewById(R.id.search_map_preview_details_details);
		            SearchListAdapter.populateListView(getActivity(), details, null, mapMarkerController.getSelectedListing(),
		                ImageLoader.getInstance(), true, false);
            	}
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        GoogleMap map = getMap();
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        map.setIndoorEnabled(false);
        // A tap on empty map clears the selection, provided an activity is still attached.
        map.setOnMapClickListener(new OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                ActionBarActivity activity = (ActionBarActivity) getActivity();
                if (activity != null) {
                    mapMarkerController.setSelectedMarker(null);
                }
            }
        });
        // Returning a non-null inflated empty layout from getInfoWindow replaces the default
        // marker info window. The layout is inflated once per adapter and reused.
        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            private View emptyLayout;

            @Override
            public View getInfoWindow(Marker marker) {
                if (emptyLayout == null) {
                    emptyLayout = getActivity().getLayoutInflater().inflate(R.layout.no_info_window, null);
                }
                return emptyLayout;
            }

            @Override
            public View getInfoContents(Marker marker) {
                // this is never used because we check for what to do in getInfoWindow first
                return null;
            }

        });
        // All gestures are turned off first, then only scroll and zoom are turned back on, so
        // rotate and tilt stay disabled. The my-location layer is shown, but its built-in button
        // and the zoom controls are hidden.
        UiSettings settings = map.getUiSettings();
        settings.setMyLocationButtonEnabled(false);
        map.setMyLocationEnabled(true);
        settings.setAllGesturesEnabled(false);
        settings.setScrollGesturesEnabled(true);
        settings.setZoomGesturesEnabled(true);
        settings.setZoomControlsEnabled(false);

        // A retained instance keeps its controller across activity recreation and only rebinds it
        // to the new map.
        if (mapMarkerController == null) {
            mapMarkerController = new MapMarkerController(getActivity(), getMap(), getApp().getBus(), getState().getListingsManager());
        } else {
            mapMarkerController.updateMap(getMap());
        }

        if (getMap() == null) {
            try {
                MapsInitializer.initialize(getActivity());
            } catch (Exception e) {
                Log.e(TAG, "Failed to initialize map: " + e.getMessage(), e);
            }
        }

        // When init is delayed, moveCameraAfterLayout runs from onLoadingEvent after loading completes.
        if (!initDelayed) {
            moveCameraAfterLayout();
        }
    }

    /**
     * Two paths. With a previous search, the camera returns to it. Without one, a fallback chain
     * picks the starting area. Both do their work on the next global layout pass and then post
     * MapReadyEvent.
     */
    private void moveCameraAfterLayout() {
        final SearchManager searchManager = getState().getSearchManager();
        if (searchManager != null && searchManager.getLastSearchData() != null) {
            // The camera is set only after the first global layout, because bounds-based camera
            // updates need the map's size. The listener removes itself, so it runs once. It keeps
            // its own view, since the field is cleared when the view is destroyed.
            final MapTouchableWrapper layoutView = view;
            layoutView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                @SuppressLint("NewApi")
                public void onGlobalLayout() {
                    // If the fragment is not added, this returns before removing the listener, so
                    // a later layout pass checks again.
                    if (!isAdded()) {
                        return;
                    }
                    // removeOnGlobalLayoutListener exists from Jelly Bean on. Older releases use
                    // the deprecated name.
                    if (CompatUtils.isAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
                        layoutView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        layoutView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    // Bounds priority: the filters manager's current search bounds, then the last
                    // search request's bounds, then the boundary of the last result.
                    LatLngBounds latLngBounds = getState().getFiltersManager().getCurrentSearchBounds();
                    if (latLngBounds == null) {
                        latLngBounds = createLatLngBounds(searchManager.getLastSearchData().getBounds());
                        if (latLngBounds == null) {
                            latLngBounds = createLatLngBounds(searchManager.getLastSearchResult());
                        }
                    }
                    if (latLngBounds != null) {
                        try {
                            GoogleMap map = getMap();
                            if (map != null) {
                                // A zero-padding move puts the camera on the bounds at once.
                                // handleStateChanged below then animates to the padded result
                                // boundary and posts ListingsChangedEvent, because
                                // removePlacemarks is false.
                                map.moveCamera(newLatLngBounds(latLngBounds, 0));
                            }
                        } catch (IllegalStateException e) {
                            // map not ready; leave the camera where it is
                        }
                    }
                    handleStateChanged(searchManager.getLastSearchResult(), false);
                    Polygon polygon = getState().getFiltersManager().getCurrentLassoPolygon();
                    // Re-adds the stored lasso polygon to the current map by copying its points
                    // and style, and stores the new polygon in its place.
                    if (polygon != null) {
                        PolygonOptions polyOptions = new PolygonOptions()
                                .addAll(polygon.getPoints())
                                .fillColor(polygon.getFillColor())
                                .strokeColor(polygon.getStrokeColor())
                                .strokeWidth(polygon.getStrokeWidth());
                        getState().getFiltersManager().setCurrentLassoSearchArea(getMap().addPolygon(polyOptions), false);
                    }
                    // latLngBounds can still be null here when every source lacked bounds.
                    postToBus(new MapReadyEvent(latLngBounds));
                }
            });
        } else {
            // Only a persisted search's bounds are tried first here, and only when a search
            // manager exists.
            LatLngBounds latLngBounds = null;
            if(searchManager != null && searchManager.getPersistedSearch() != null){
                latLngBounds = createLatLngBounds(searchManager.getPersistedSearch().getSearchData().getBounds());
            }
            // need to decide where to set the user and what zoom level.
            // Order of search should be:
            // persisted search > agent location > device location > configured default
            if (latLngBounds == null && getState().getSessionManager().isAgentLoggedIn()) {
                RetsAuthServer retsAuthServer = getState().getSessionManager().getRetsAuthServer();
                if (retsAuthServer != null) {
                    // Uses the auth server's coordinates as the agent's location, with a box sized
                    // by the default radius filter.
                    latLngBounds = Utils.createLatLngBounds(new LatLng(retsAuthServer.getLat(), retsAuthServer.getLng()), getState().getFiltersManager().getDefaultRadiusFilterValue());
                }
            }
            if (latLngBounds == null) {
                Location currentLocation = getState().getLocationManager().getCurrentLocation();
                if (currentLocation != null) {
                    double lat = currentLocation.getLatitude();
                    double lng = currentLocation.getLongitude();
                    latLngBounds = Utils.createLatLngBounds(new LatLng(lat, lng), getState().getFiltersManager().getDefaultRadiusFilterValue());
                }
            }
            if (latLngBounds == null) {
                ExtList extList = getState().getExtList();
                double lat = extList.getFloat(ExtListEnum.DEFAULT_LAT);
                double lng = extList.getFloat(ExtListEnum.DEFAULT_LNG);
                // zoomSpan is a longitude span in degrees. Without a configured value it is 0.02.
                Float zoomSpan = extList.getFloat(ExtListEnum.DEFAULT_ZOOM_SPAN);
                if (zoomSpan == null) {
                    zoomSpan = 0.02f;
                }
                // get bounds from lat/lng
                latLngBounds = new LatLngBounds.Builder()
                    .include(new LatLng(lat, lng - zoomSpan / 2))
                    .include(new LatLng(lat, lng + zoomSpan / 2))
                    .build();
            }
            final LatLngBounds newBounds = latLngBounds;
            final MapTouchableWrapper layoutView = view;
            // This branch has no isAdded check. moveMapCamera stores the chosen bounds as the
            // current bounds in the filters manager.
            layoutView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                @SuppressLint("NewApi")
                public void onGlobalLayout() {
                    if (CompatUtils.isAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
                        layoutView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        layoutView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    moveMapCamera(newBounds);
                    postToBus(new MapReadyEvent(newBounds));
                }
            });

        }
    }

    /**
     * Counterpart to the listener install that onCreateView skips when init is delayed.
     */
    private void afterInit() {
        view.setMapTouchListener(new BoundsSearchMapTouchListener(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The instance is retained, and the view below is built once for each view lifecycle.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        // When the app state is not yet initialized, init is requested directly on the app bus,
        // and the first camera move waits for the resulting loading event.
        initDelayed = !getApp().getState().isInitialized();
        if (initDelayed) {
            getApp().getBus().post(new InitializeEvent());
        }

        // The view is built only when none exists, so the lines up to the return set up one view
        // lifecycle.
        if (view == null) {
            // Converts the static padding from dp to pixels once a context is available.
            DEFAULT_MAP_PADDING = (int) Utils.dpToPx(48, inflater.getContext());
            view = new MapTouchableWrapper(inflater.getContext());
            if (!initDelayed) {
                view.setMapTouchListener(new BoundsSearchMapTouchListener(this));
            }
            final RelativeLayout fcl = (RelativeLayout) inflater.inflate(R.layout.search_map, null);
            fcl.findViewById(R.id.search_list_thumbnail_wrapper).setVisibility(View.VISIBLE);
            ((TextView) fcl.findViewById(R.id.search_list_price)).setTextColor(getResources().getColor(R.color.drawer_text_color));
            ((TextView) fcl.findViewById(R.id.search_list_line_1)).setTextColor(getResources().getColor(R.color.drawer_text_color));
            ((TextView) fcl.findViewById(R.id.search_list_line_2)).setTextColor(getResources().getColor(R.color.drawer_text_color));
            // Previous and next step the selection through the controller's marker order.
            fcl.findViewById(R.id.search_map_previous).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mapMarkerController.selectPreviousMarker();
                }
            });
            fcl.findViewById(R.id.search_map_next).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mapMarkerController.selectNextMarker();
                }
            });
            // Opens listing details for the selected listing. The unique id goes under the MLS_ID
            // key, while the metric carries the MLS id.
            fcl.findViewById(R.id.search_map_preview_details).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Listing listing = mapMarkerController.getSelectedListing();
                    if(listing != null){
                        postToBus(new GoogleAnalyticEvent("Map Listing", "map listing selected", listing.getMlsId()));
                        postToBus(new NavigationActionEvent(NavActionEnum.LISTING_DETAILS, new Pair<>(DefaultListingDetailsActivity.MLS_ID,listing.getUniqueId())));
                    }
                }
            });

            // The map view is inserted at index 0 of the RelativeLayout, so it is drawn beneath
            // the overlay buttons and the preview panel.
            final View map = super.onCreateView(inflater, container, savedInstanceState);

            fcl.addView(map, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            fcl.findViewById(R.id.search_map_layers_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    postToBus(new GoogleAnalyticEvent("Map Controls", "map layer choice menu"));
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    String[] mapTypeOptions = getResources().getStringArray(R.array.map_type_options);
                    builder.setItems(mapTypeOptions, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            String action = null;
                            int type = GoogleMap.MAP_TYPE_NORMAL;
                            // which is the tapped row of the map_type_options array, 0 to 3. Any
                            // other index keeps the normal type and a null metric action.
                            switch (which) {
                                case 0:
                                    type = GoogleMap.MAP_TYPE_NORMAL;
                                    action = "map layer choice standard";
                                    break;
                                case 1:
                                    type = GoogleMap.MAP_TYPE_SATELLITE;
                                    action = "map layer choice satellite";
                                    break;
                                case 2:
                                    type = GoogleMap.MAP_TYPE_TERRAIN;
                                    action = "map layer choice terrain";
                                    break;
                                case 3:
                                    type = GoogleMap.MAP_TYPE_HYBRID;
                                    action = "map layer choice hybrid";
                                    break;
                            }

                            getMap().setMapType(type);

                            postToBus(new GoogleAnalyticEvent("Map Controls", action));
                        }
                    });
                    builder.show();
                }
            });

            // Starts unselected. Its selection is toggled only by onDrawChangedEvent.
            drawButton = (ImageButton) fcl.findViewById(R.id.search_map_draw_button);
            drawButton.setSelected(false);
            drawButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.isSelected()) {
                        postToBus(new DrawChangeEvent(DrawChangeEvent.DrawMode.CANCEL));
                    } else {
                        postToBus(new DrawChangeEvent(DrawChangeEvent.DrawMode.PREPARE));
                    }
                }
            });

            moreResultsButton = (Button) fcl.findViewById(R.id.search_map_more_results_button);
            // Replaces the activity's content with the search pager showing the list view.
            // getDoAppActivity must be a BaseActivity.
            moreResultsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BaseActivity doAppActivity = (BaseActivity) getDoAppActivity();

                    doAppActivity.setContentToViewPager(
                            new SearchViewPagerAdapter(doAppActivity, doAppActivity.getSupportFragmentManager(), null)
                            , FragmentManager.getSearchDummyFragment(SearchDummyFragment.createArgumentForListView(null)));
                }
            });

            // Wrapping the whole layout lets the wrapper's touch listener see every touch before
            // the map or any control does.
            view.addView(fcl);

            ViewGroup preview = (ViewGroup) view.findViewById(R.id.search_map_preview_details_details);
            // Clears the background of the preview's first child.
            View thumbnailLocation = preview.getChildAt(0);
            thumbnailLocation.setBackgroundResource(0);
        }

        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Only the service handle is obtained here; no updates are requested.
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so the next onCreateView builds a fresh view tree. Handlers that use view
        // without a null check need this to still be set.
        view = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause limits bus events to the resumed state.
        // The window is also switched to pan mode for the soft keyboard.
        getApp().getBus().register(this);
        postToBus(ActionBarInfoChangeEvent.createSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN));
    }

    @Override
    public void onPause() {
        super.onPause();

        if (locationManager != null) {
            // Stops any location updates requested by updateLocationManager.
            locationManager.removeUpdates(this);
        }
        getApp().getBus().unregister(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // left blank - needed for LocationListener
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // left blank - needed for LocationListener
    }

    @Override
    public void onProviderEnabled(String provider) {
        // A provider change re-selects the provider in updateLocationManager.
        updateLocationManager();
    }

    @Override
    public void onProviderDisabled(String provider) {
        updateLocationManager();
    }

    @Override
    public ActionBarInfoChangeEvent getActionBarInfo(DoAppActivityInterface doAppActivityInterface,
                                                     boolean initialRequest) {
        // Reports the same pan soft-input mode that onResume posts.
        return ActionBarInfoChangeEvent.createSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public boolean isModal() {
        return false;
    }

    /**
     * Moves the camera for a search result and keeps the listings cache and stored bounds in step.
     * removePlacemarks chooses between pruning the cache after the animation and posting
     * ListingsChangedEvent at once. The boundary is computed on the caller's thread, the rest on
     * the UI thread.
     */
    public void handleStateChanged(SearchResult searchResult, final boolean removePlacemarks) {
        final LatLngBounds boundary = SearchRequestEvent.createLatLngBounds(searchResult);
        runOnUiThread(new RunnableFragment() {

            @Override
            public void run() {
                try {
                    Polygon polygon = getState().getFiltersManager().getCurrentLassoPolygon();
                    List<com.obdaro.android.data.LatLng> latLngs = getState().getFiltersManager().getLassoTerm();
                    boolean noPolygon = (polygon == null || !polygon.isVisible());
                    boolean shouldHaveOne = latLngs != null && !latLngs.isEmpty();

                    // A lasso term in the filters with no visible polygon means the polygon was
                    // lost, for example with a new map, so it is rebuilt from the stored points.
                    if (shouldHaveOne && noPolygon) {
                        PolygonOptions polyOptions = DrawOnMapTouchListener.createPolyOptions(latLngs);
                        getState().getFiltersManager().setCurrentLassoSearchArea(getMap().addPolygon(polyOptions), false);
                    }
                    if (boundary != null) {

                        if (removePlacemarks) {
                            animateMapCamera(newLatLngBounds(boundary, DEFAULT_MAP_PADDING), new CancelableCallback() {

                                @Override
                                public void onFinish() {
                                    // Equal corners mean a single point, such as one result. A
                                    // bounds fit cannot zoom in on a point, so after blocking the
                                    // calling thread for 350 ms the camera zooms to level 18.
                                    if (boundary.northeast.equals(boundary.southwest)) {
                                        try {
                                            Thread.sleep(350);
                                        } catch (InterruptedException e) {
                                        }
                                        animateMapCamera(zoomTo(18), null);
                                    }
                                    // Prunes against the visible region at this moment. When the
                                    // zoom above was started, its animation may still be running.
                                    getState().getListingsManager().pruneCache(getMap().getProjection().getVisibleRegion().latLngBounds);
                                }

                                @Override
                                public void onCancel() {
                                    getState().getListingsManager().pruneCache(getMap().getProjection().getVisibleRegion().latLngBounds);
                                }
                            });
                        } else {
                            // Without removePlacemarks, the listings are announced right away
                            // instead of after the animation.
                            animateMapCamera(newLatLngBounds(boundary, DEFAULT_MAP_PADDING), null);
                            postToBus(new ListingsChangedEvent(true));
                        }

                    } else {
                        // No result boundary: keep the current view and either prune
                        // the listings to it or post a listings changed event.
                        final LatLngBounds currentMapBounds = getMap().getProjection().getVisibleRegion().latLngBounds;
                        if (removePlacemarks) {
                            getState().getListingsManager().pruneCache(currentMapBounds);
                        }else{
                            postToBus(new ListingsChangedEvent(true));
                        }
                        // Stores the visible region as the current bounds, which animateMapCamera
                        // would otherwise do.
                        getState().getFiltersManager().setCurrentBounds(getMap().getProjection().getVisibleRegion().latLngBounds, false);
                    }
                } catch (IllegalStateException e) {
                    Log.e(TAG, "Map isn't show on handle state changed", e);
                } catch (NullPointerException npe) {
                    Log.w(TAG, "Something is null, the expectation is it's the map", npe);
                }

            }
        });

    }

    /**
     * Events are dropped silently when no activity is attached.
     */
    public final void postToBus(Object event) {
        DoAppActivityInterface doAppActivityInterface = getDoAppActivity();
        if (doAppActivityInterface != null) {
            doAppActivityInterface.postToBus(event);
        }
    }

    public DoAppActivityInterface getDoAppActivity() {
        return (DoAppActivityInterface) getActivity();
    }

    public DoAppApplication getApp() {
        // Unlike postToBus, there is no null check here, so callers need an attached activity.
        return ((DoAppActivityInterface) getActivity()).getApp();
    }

    public AppState getState() {
        return getApp().getState();
    }

    public final void addMetric(GoogleAnalyticEvent gaEvent) {
        DoAppActivityInterface doAppActivityInterface = getDoAppActivity();
        if (doAppActivityInterface != null) {
            doAppActivityInterface.postToBus(gaEvent);
        }
    }

    @Override
    public void hideSoftKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the fragment's root view for the window token, so it needs a live view.
        inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    /**
     * Both outcomes store the visible region in the filters manager before the caller's callback
     * runs. callback may be null.
     */
    public void animateMapCamera(CameraUpdate cameraUpdate, final CancelableCallback callback) {
        try {
            getMap().animateCamera(cameraUpdate, new CancelableCallback() {

                @Override
                public void onFinish() {
                    getState().getFiltersManager().setCurrentBounds(getMap().getProjection().getVisibleRegion().latLngBounds, false);
                    if (callback != null) {
                        callback.onFinish();
                    }
                }

                @Override
                public void onCancel() {
                    getState().getFiltersManager().setCurrentBounds(getMap().getProjection().getVisibleRegion().latLngBounds, false);
                    if (callback != null) {
                        callback.onCancel();
                    }
                }
            });
        } catch (IllegalStateException e) {
            // map not ready; skip the animation
        }
    }

    /**
     * Unlike animateMapCamera, this stores the requested bounds rather than the visible region
     * read back from the map. Padding is 0.
     */
    public void moveMapCamera(LatLngBounds latLngBounds) {
        try {
            GoogleMap map = getMap();
            if(map != null) {
                getMap().moveCamera(newLatLngBounds(latLngBounds, 0));
                getState().getFiltersManager().setCurrentBounds(latLngBounds, false);
            }
        } catch (IllegalStateException e) {
            // map not ready; skip the camera move
        }

    }

    /**
     * Drops any existing subscription, then subscribes to GPS if it is enabled, otherwise to the
     * network provider. Updates come at most every 5000 ms and after at least 10 m of movement.
     */
    private void updateLocationManager() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
            boolean enabledGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean enabledWiFi = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (enabledGPS) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5 * 1000, 10.0f, this);
            } else if (enabledWiFi) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5 * 1000, 10.0f, this);
            } else {
                Log.e(TAG, "My location is disabled because there is no way to locate the user");
            }
        } else {
            Log.e(TAG, "My location is disabled because there is no location manager");
        }
    }

    /**
     * Adjusts the my location button to be in the location that is equivalent to the action bar's position.
     */
    private void adjustMyLocationButton() {
        // The action bar height stays 0 when the theme does not resolve actionBarSize.
        TypedValue tv = new TypedValue();
        int actionBarHeight = 0;
        if (getActivity().getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getActivity().getResources().getDisplayMetrics());
        }

        // Looks up the child with id 2 under R.id.fragment and re-anchors it to the top right: 20
        // px below the action bar height and 20 px from the right edge.
        final View myLocationButton = getActivity().findViewById(R.id.fragment).findViewById(2);
        ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(myLocationButton.getLayoutParams());
        lp.setMargins(0, actionBarHeight + 20, 20, 0);
        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(lp);
        rp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        myLocationButton.setLayoutParams(rp);

    }

    /**
     * Called by a pager when visibility changes, possibly before attach, where postToBus simply
     * drops the events. Becoming visible shows the action bar and records a screen view.
     */
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            postToBus(new ActionBarToggleEvent(true, true));
            postToBus(new GoogleAnalyticEvent("Map Screen"));
        }
    }

    /**
     * Returns false and skips the work when no activity is attached. Activity.runOnUiThread runs
     * the runnable at once when called on the UI thread, and posts it otherwise.
     */
    protected boolean runOnUiThread(RunnableFragment runnableFragment) {
        boolean ran = false;
        Activity activity = getActivity();
        if (activity != null) {
            ran = true;
            runnableFragment.setActivity(activity);
            activity.runOnUiThread(runnableFragment);
        }
        return ran;
    }

    /**
     * Posted after the first layout-time camera placement. bounds may be null on the
     * previous-search path.
     */
    public static class MapReadyEvent {
        private final LatLngBounds bounds;

        public MapReadyEvent(LatLngBounds bounds) {
            this.bounds = bounds;
        }

        public LatLngBounds getBounds() {
            return bounds;
        }
    }

    /**
     * Handled by onNearMeSearchRequest.
     */
    public static class MapNearMeSearchRequestEvent {}

    /**
     * Switches the map to a touch listener that starts no bounds search.
     */
    public static class MapAgnosticSearchStartEvent {}

    /**
     * Switches the map back to bounds searching on touch.
     */
    public static class MapGnosticSearchStartEvent {}

    /**
     * Routes every touch to the current MapTouchListener first. Only touches the listener does not
     * consume reach the map and the overlay controls.
     */
    private class MapTouchableWrapper extends FrameLayout {
        private MapTouchListener touchListener;

        public MapTouchableWrapper(Context context) {
            super(context);
            // A null listener is replaced by a no-op, so touchListener is never null in
            // dispatchTouchEvent.
            setMapTouchListener(null);
        }

        public void setMapTouchListener(MapTouchListener listener) {
            if (listener == null) {
                touchListener = new MapTouchListener() {

                    @Override
                    public boolean onTouch(MotionEvent event) {
                        return false;
                    }
                };
            } else {
                touchListener = listener;
            }
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent e) {
            // When the listener consumes an event, children never see it, and the wrapper returns
            // false to its parent.
            boolean result = false;
            // let the map handle the event if the touch listener does not handle it
            if (!touchListener.onTouch(e)) {
                result = super.dispatchTouchEvent(e);
            }
            return result;
        }

        /**
         * Returns the current touch listener.
         * */
        public MapTouchListener getMapTouchListener() {
            return touchListener;
        }
    }

    /**
     * Debug drawing, run on the UI thread: removes the previous outline, then traces the requested
     * search area, if it has bounds, with no fill and a 4-pixel half-transparent black stroke.
     */
    private void addSearchBounds(SearchParserCompleteEvent event) {
        if (searchBounds != null) {
            searchBounds.remove();
            searchBounds = null;
        }
        SearchData searchData = event.getSearchData();
        if (searchData.hasBounds()) {
            PolygonOptions polygonOptions = new PolygonOptions();
            for (com.obdaro.android.data.LatLng latLng : searchData.getBounds()) {
                polygonOptions.add(new com.google.android.gms.maps.model.LatLng(latLng.getLatitude(), latLng.getLongitude()));
            }
            polygonOptions.fillColor(Color.argb(0, 0, 0, 0));
            polygonOptions.strokeWidth(4);
            polygonOptions.strokeColor(Color.argb(127, 0, 0, 0));
            searchBounds = getMap().addPolygon(polygonOptions);
        }
    }

    /**
     * Debug drawing: outlines the result set's boundary box in half-transparent yellow. Without a
     * result, result set or boundary, only the old outline is removed.
     */
    private void addResultBounds(SearchParserCompleteEvent event) {
        if (resultsBounds != null) {
            resultsBounds.remove();
            resultsBounds = null;
        }
        SearchResult searchResult = event.getResult();
        if (searchResult != null && searchResult.getResultSet() != null) {
            ListingResultSet resultSet = searchResult.getResultSet();
            BoundaryWithGoogleMaps boundary = resultSet.getBoundary();
            if (boundary != null) {
                PolygonOptions polygonOptions = new PolygonOptions();
                LatLngBounds latLngBounds = createLatLngBounds(boundary);
                // Corners run NE, SE, SW, NW to trace the box. Example: NE (41, -74) and SW (40,
                // -75) give (41,-74), (40,-74), (40,-75), (41,-75).
                polygonOptions.add(latLngBounds.northeast);
                polygonOptions.add( new com.google.android.gms.maps.model.LatLng(latLngBounds.southwest.latitude,latLngBounds.northeast.longitude));
                polygonOptions.add(latLngBounds.southwest);
                polygonOptions.add( new com.google.android.gms.maps.model.LatLng(latLngBounds.northeast.latitude,latLngBounds.southwest.longitude));
                polygonOptions.fillColor(Color.argb(0, 0, 0, 0));
                polygonOptions.strokeWidth(4);
                polygonOptions.strokeColor(Color.argb(127, 255, 255, 0));
                resultsBounds = getMap().addPolygon(polygonOptions);
            }
        }
    }

}
