/*
 * Keeps the markers on a Google map in step with the listings held by a ListingsManager, and
 * tracks one selected marker. Two maps link each Marker to its Listing and back. addMarker fills
 * both maps, updateMarker stores a newer listing and redraws the icon when its generator changes,
 * and syncMarkersAndState adds, updates and removes markers to match the manager's listings plus
 * its cache. Marker taps and previous/next stepping all select through setSelectedMarker. That
 * method restores the old marker's normal icon, gives the new one the selected icon and posts a
 * MarkerClickedEvent. A tap also posts a detail search for the tapped listing.
 */
package com.obdaro.android.ui;

import android.app.Activity;
import android.util.SparseArray;

import com.obdaro.android.R;
import com.obdaro.android.data.events.SearchRequestEvent;
import com.obdaro.android.data.metrics.GoogleAnalyticMetricException;
import com.obdaro.android.data.search.listings.DefaultKeySearchData;
import com.obdaro.android.data.search.listings.PropertyType;
import com.obdaro.android.db.table.favorites.KeySearchData;
import com.obdaro.android.db.table.listings.Listing;
import com.obdaro.android.publishers.ListingsManager;
import com.obdaro.android.util.Log;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.ui.IconGenerator;
import com.squareup.otto.Bus;

import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Adds positional awareness to the markers on the map
 */
public class MapMarkerController extends BaseMapMarkerController {

    private static final String TAG = MapMarkerController.class.getSimpleName();
    /**
     * Here the product of rows and columns, 3 * 3 = 9, only sets the initial capacity of
     * markerProximity.
     */
    public static final int PROXIMITY_ROWS = 3;
    public static final int PROXIMITY_COLUMNS = 3;

    private final IconGenerator selectedIconFactory;
    /**
     * Entries for removed markers are pruned, and the whole array is then cleared at the end of
     * every sync.
     */
    private final SparseArray<Marker> markerProximity;
    private GoogleMap map;
    private Marker selectedMarker;
    /**
     * Position of the selected listing in listingsManager.getListings(). A value of -1 means
     * unknown, so the next previous/next step looks the position up with indexOf.
     */
    private int selectedMarkerIndex = -1;
    /**
     * Inverse lookups: addMarker and the removal loop in syncMarkersAndState change both maps
     * together.
     */
    private final Map<Marker, Listing> listingMap;
    private final Map<Listing, Marker> markerMap;
    private Bus bus;
    private ListingsManager listingsManager;

    public MapMarkerController(Activity context, GoogleMap iMap, Bus iBus, ListingsManager iListingsManager) {
        super(context);

        // Icon factory used only for the selected marker; all other markers get theirs from
        // getIconGenerator.
        selectedIconFactory = createFactory(context, R.drawable.m_selected);

        listingMap = new HashMap<>();
        markerMap = new HashMap<>();
        markerProximity = new SparseArray<>(PROXIMITY_ROWS * PROXIMITY_COLUMNS);
        bus = iBus;
        listingsManager = iListingsManager;

        // Must run after the maps, bus and listingsManager are assigned, because it syncs markers
        // and clears the selection using them.
        updateMap(iMap);

    }

    @Override
    public GoogleMap getMap() {
        return map;
    }

    public void updateMap(GoogleMap iMap) {
        map = iMap;
        // Installing a new map also installs a fresh click listener on it.
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

            @Override
            public boolean onMarkerClick(Marker marker) {
                // A tap does not go through the stepping methods, so the index is reset and the
                // next step recomputes it from the tapped listing.
                selectedMarkerIndex = -1;
                setSelectedMarker(marker);
                //Force a search with the detail ID
                bus.post(SearchRequestEvent.createDetail(listingMap.get(selectedMarker).getUniqueId()));
                // Returning true consumes the tap, so the map skips its default marker-click
                // behaviour.
                return true;
            }

        });

        // Syncs first so both lookup maps match the listings, then clears the selection;
        // setSelectedMarker(null) still posts a MarkerClickedEvent carrying a null id.
        syncMarkersAndState();
        setSelectedMarker(null);

    }

    public void setSelectedMarker(Marker iSelected) {
        // Before the field is overwritten, the previous selection gets the normal icon for its
        // listing back and its info window closed.
        if (selectedMarker != null) {
            Listing selectedListing = listingMap.get(selectedMarker);
            selectedMarker.setIcon(getIcon(getIconGenerator(selectedListing), selectedListing));
            selectedMarker.hideInfoWindow();
        }

        selectedMarker = iSelected;
        // A null or unknown marker finds no listing, so nothing is highlighted; the field is still
        // set and the event is still posted.
        Listing listing = listingMap.get(iSelected);
        if (listing != null) {
            BitmapDescriptor icon = getIcon(selectedIconFactory, listing);
            if (iSelected != null && icon != null) {
                iSelected.setIcon(icon);
                iSelected.setVisible(true);
                iSelected.showInfoWindow();
            }
        }
        bus.post(new MarkerClickedEvent(iSelected));
    }

    /**
     * Steps backwards through the manager's listing order, wrapping from the first listing to the
     * last. Example: with 5 listings and index 0, the previous index is -1, which becomes 4. A
     * listing without a marker is skipped by recursing from the updated index. Nothing happens
     * when no marker is selected or the list is empty.
     */
    public void selectPreviousMarker() {
        if (selectedMarker != null) {
            List<Listing> listings = listingsManager.getListings();
            if (selectedMarkerIndex == -1) {
                selectedMarkerIndex = listings.indexOf(listingMap.get(selectedMarker));
            }

            int listingCount = listings.size();
            if (listingCount > 0) {
                int previousMarkerIndex = selectedMarkerIndex - 1;
                if (previousMarkerIndex < 0) {
                    previousMarkerIndex = listingCount - 1;
                }
                // Matters when the stored index comes from a longer list. Example: index 7 with 5
                // listings gives 6 % 5 = 1.
                previousMarkerIndex = previousMarkerIndex % listingCount;
                Marker previousMarker = markerMap.get(listings.get(previousMarkerIndex));
                // The index is saved before any recursion, so the recursive call continues past
                // the skipped listing.
                selectedMarkerIndex = previousMarkerIndex;
                if (previousMarker != null) {
                    setSelectedMarker(previousMarker);
                } else {
                    selectPreviousMarker();
                }
            }
        }
    }

    /**
     * Steps forwards through the manager's listing order, wrapping past the end to index 0.
     * Example: with 5 listings and index 4, the next index is 5, which is >= 5 and becomes 0.
     * Listings without markers are skipped by recursion, as in selectPreviousMarker.
     */
    public void selectNextMarker() {
        if (selectedMarker != null) {
            List<Listing> listings = listingsManager.getListings();
            if (selectedMarkerIndex == -1) {
                selectedMarkerIndex = listings.indexOf(listingMap.get(selectedMarker));
            }

            int listingCount = listings.size();
            if (listingCount > 0) {
                int nextMarkerIndex = selectedMarkerIndex + 1;
                if (nextMarkerIndex >= listingCount) {
                    nextMarkerIndex = 0;
                }
                nextMarkerIndex = nextMarkerIndex % listingCount;
                Marker nextMarker = markerMap.get(listings.get(nextMarkerIndex));
                selectedMarkerIndex = nextMarkerIndex;
                if (nextMarker != null) {
                    setSelectedMarker(nextMarker);
                } else {
                    selectNextMarker();
                }
            }
        }
    }

    public Listing getSelectedListing() {
        return selectedMarker == null ? null : listingMap.get(selectedMarker);
    }

    @Override
    public Marker addMarker(Listing listing) {
        // super.addMarker may return null. The listing then gets no entry in either map, so a
        // later sync will try to add it again.
        Marker marker = super.addMarker(listing);
        if (marker != null) {
            listingMap.put(marker, listing);
            markerMap.put(listing, marker);
        }
        return marker;
    }

    /**
     * Finds the marker by listing equality and stores the manager's listing object against it. The
     * icon is redrawn only when the old and new listings map to different icon generators. A
     * listing with no marker is ignored.
     */
    public void updateMarker(Listing listingsManagerListing) {
        Marker marker = markerMap.get(listingsManagerListing);
        if (marker != null) {
            Listing mapListing = listingMap.get(marker);
            IconGenerator newIconGen = getIconGenerator(listingsManagerListing);
            IconGenerator oldIconGen = getIconGenerator(mapListing);
            listingMap.put(marker, listingsManagerListing);
            // Generators are compared by reference, so only a switch to a different generator
            // instance triggers a redraw.
            if (newIconGen != oldIconGen) {
                try {
                    marker.setIcon(getIcon(getIconGenerator(listingsManagerListing), listingsManagerListing));
                } catch (IllegalArgumentException ex) {
                    Log.wtf(TAG, "Failed to update icon: " + ex.getMessage(), ex);
                    bus.post(new GoogleAnalyticMetricException("Failed to update icon: " + ex.getMessage(), ex));
                }
            }
        }
    }

    /**
     * Starts by marking every listing that has a marker for removal. It then clears that mark for
     * each current listing (updating its marker) and for each cached listing, and adds markers for
     * new listings as it meets them. Example: markers for A, B and C, listings B and D, and cache
     * C leads to B updated, D added and A removed.
     */
    public void syncMarkersAndState() {
        if (listingsManager != null) {
            Set<Listing> removeMe = new HashSet<>(markerMap.keySet());
            // The whole sync holds listingMap's monitor; this only excludes other code that locks
            // the same object.
            synchronized (listingMap) {
                // A concurrent change to the listings stops this loop. It is logged and reported,
                // and no markers are removed on this sync.
                try {
                    for (Listing listing : listingsManager.getListings()) {
                        if (removeMe.contains(listing)) {
                            removeMe.remove(listing);
                            updateMarker(listing);
                        } else {
                            addMarker(listing);
                        }
                    }
                } catch (ConcurrentModificationException ex) {
                    bus.post(new GoogleAnalyticMetricException("Concurrent Mod while syncing map markers with state", ex));
                    Log.wtf(TAG, "CONCURRENT MODIFICATION EXCEPTION", ex);
                    removeMe.clear();
                }

                // Cached listings keep their markers even when they are absent from the current
                // listings.
                for (Listing cacheListing : listingsManager.getCache()) {
                    if (removeMe.contains(cacheListing)) {
                        removeMe.remove(cacheListing);
                    }
                }

                for (Listing removeMeListing : removeMe) {
                    Marker removeMeMarker = markerMap.get(removeMeListing);
                    // removeMe holds only keys taken from markerMap, so the lookup finds a marker
                    // here. A removed selected marker is dropped directly, without restoring its
                    // icon.
                    if (removeMeMarker.equals(selectedMarker)) {
                        selectedMarker = null;
                        bus.post(new MarkerClickedEvent(null));
                    }
                    int index = markerProximity.indexOfValue(removeMeMarker);
                    if (index >= 0) {
                        markerProximity.remove(index);
                    }
                    markerMap.get(removeMeListing).remove();
                    listingMap.remove(removeMeMarker);
                    markerMap.remove(removeMeListing);
                }
                // Empties the proximity array after every sync, not just the entries of removed
                // markers.
                markerProximity.clear();
            }
        }

    }

    public Marker getSelectedMarker() {
        return selectedMarker;
    }

    /**
     * Carries the marker's title and snippet as KeySearchData, with the snippet wrapped by
     * PropertyType.createFake; a null marker gives a null id.
     */
    static class MarkerClickedEvent {

        private KeySearchData listingId;

        public MarkerClickedEvent(Marker marker) {
            if (marker == null) {
                listingId = null;
            } else {
                listingId = new DefaultKeySearchData(marker.getTitle(), PropertyType.createFake(marker.getSnippet()), null);
            }
        }

        public KeySearchData getListingId() {
            return listingId;
        }
    }

    /**
     * Only the first manager is accepted; once one is set, later calls do nothing. The immediate
     * sync builds markers for listings that could not be synced while the manager was null.
     */
    public void initListingsManager(ListingsManager listingsManager) {
        if (this.listingsManager == null) {
            this.listingsManager = listingsManager;
            //Update the markers
            syncMarkersAndState();
        }
    }

}
