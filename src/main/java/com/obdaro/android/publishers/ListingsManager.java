/*
 * Keeps the listings shown in the search list in a window indexed by server position, plus a cache
 * of listings that have left the visible map bounds, and reacts to bus events. Scroll events post
 * next-page SearchRequestEvents, move currentListingIndex and set loading. Parse-complete events
 * store each returned listing at its server position, trimming the entries three pages away, and
 * clear loading. A new search, sort change, successful login, logout or clear request empties both
 * stores. pruneCache decides on a background task which listings move between the two stores, then
 * applies the moves under the manager's lock and posts ListingsChangedEvent when listings changed.
 */
package com.obdaro.android.publishers;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Pair;

import com.obdaro.android.DoAppApplication;
import com.obdaro.android.data.MagicListingDataStore;
import com.obdaro.android.data.events.ClearListingsRequestEvent;
import com.obdaro.android.data.events.ListingsChangedEvent;
import com.obdaro.android.data.events.ListingsSortEvent;
import com.obdaro.android.data.events.LoginResultEvent;
import com.obdaro.android.data.events.LogoutResultEvent;
import com.obdaro.android.data.events.SearchListInitialSearchEvent;
import com.obdaro.android.data.events.SearchListScrollToBottomEvent;
import com.obdaro.android.data.events.SearchListScrollToTopEvent;
import com.obdaro.android.data.events.SearchParserCompleteEvent;
import com.obdaro.android.data.events.SearchRequestEvent;
import com.obdaro.android.data.search.BoundaryWithGoogleMaps;
import com.obdaro.android.data.search.SearchResult;
import com.obdaro.android.data.search.UserData;
import com.obdaro.android.data.search.listings.SearchData;
import com.obdaro.android.data.session.LoginResult;
import com.obdaro.android.data.session.UserAuthority;
import com.obdaro.android.db.table.favorites.KeySearchData;
import com.obdaro.android.db.table.listings.DoAppTeamListings;
import com.obdaro.android.db.table.listings.Listing;
import com.obdaro.android.db.table.listings.ListingComparatorEnum;
import com.obdaro.android.db.table.subbranded_agents.ListingAgent;
import com.obdaro.android.util.Log;
import com.obdaro.android.util.Utils;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ListingsManager extends BaseManager {
    private static final String TAG = ListingsManager.class.getSimpleName();

    /**
     * As we're removing & updating listings from the search list I am logging where the index is to determine when
     * we're removing items after where new items are loaded in we need to fix the index
     */
    private int currentListingIndex;

    /**
     * Only stored and returned by its synchronized accessors; nothing else in this class reads it.
     */
    private Listing lastListingInSearchList;

    /**
     * This value will keep track of what results are currently being loaded from the server
     */
    private boolean loading = false;


    /**
     * Listings inside the current window, ordered by the persisted or chosen comparator and
     * addressed by server position; pruneCache moves entries between this store and cache by their
     * coordinates.
     */
    private final MagicListingDataStore listings = new MagicListingDataStore();
    /**
     * Listings outside the visible bounds but inside the wider cache boundary, trimmed to
     * MagicListingDataStore.MAX_CACHE_SIZE after each prune and cleared together with listings.
     */
    private final MagicListingDataStore cache = new MagicListingDataStore();

    /**
     * Static, yet rewritten by every constructor call from the ExtList maximum search request
     * count; storeListing sizes its trimming from it, so it stays zero until a manager is built.
     */
    public static int LISTINGS_PER_PAGE;
    /**
     * Number of pages storeListing keeps between a newly stored position and the entries it trims.
     */
    private static final int MAX_VISIBLE_PAGES = 3;

    private static final String PREF_COMPARATOR_KEY = "PREF_COMPARATOR";

    /**
     * Reads the saved sort choice before any event arrives, so the first search already uses it; a
     * stored name that is not an enum constant makes valueOf throw IllegalArgumentException here.
     */
    public ListingsManager(DoAppApplication iApp) {
        super(iApp);
        LISTINGS_PER_PAGE = getState().getExtList().getMaxSearchRequestCount();

        ListingComparatorEnum lce = this.getPersistedListingComparatorEnum();
        listings.setComparator(ListingComparatorEnum.getComparator(lce));
    }

    @Subscribe
    public void onSearchListInitialSearchEvent(
            SearchListInitialSearchEvent event) {
        Log.d(TAG, "New search.  Clearing listings.");

        // A new search always starts at server position 0 and empties both stores without posting
        // a change; the ListingsChangedEvent comes later from the parse-complete handler. The
        // event argument is never read, which lets onListingSortEvent pass null.
        currentListingIndex = 0;
        final SearchData nextSearch = getState().getSearchManager().getLastSearchData();
        nextSearch.setResultStartPosition(currentListingIndex);
        clearListings(false);
        postToBus(SearchRequestEvent.createForSearchData(nextSearch));
    }

    @Subscribe
    public void onSearchListScrollToBottomEvent(
            SearchListScrollToBottomEvent event) {

        // Ignored while a page request is in flight or when the list reports -1 as its server
        // index; only onSearchParseCompleteEvent clears loading again.
        if (!loading && event.getServerIndex() != -1) {
            int nextPosition = event.getServerIndex();

            // A position equal to the current start posts nothing, so repeated scroll-to-bottom
            // events for the same position send a single request.
            if (nextPosition != currentListingIndex) {
                loading = true;
                //Get last search data and set start position
                SearchData nextSearch = getState().getSearchManager().getLastSearchData();
                nextSearch.setResultStartPosition(nextPosition);

                postToBus(SearchRequestEvent.createForListNextPage(nextSearch));

                // The index moves before results arrive, so the parse-complete handler numbers new
                // listings from this position.
                currentListingIndex = nextPosition;
                Log.d(TAG, "Bottom of List. Listing start position = "
                        + currentListingIndex);
            }
        }
    }

    @Subscribe
    public void onSearchListScrollToTopEvent(
            SearchListScrollToTopEvent event) {
        if (!loading && event.getServerIndex() != -1) {
            // Read fresh from ExtList here rather than taken from LISTINGS_PER_PAGE.
            int listingsPerPage = getState().getExtList().getMaxSearchRequestCount();
            // Steps back one page plus one from the reported index and clamps at 0: with 50 per
            // page, index 120 gives 69 and index 30 gives -21, which becomes 0.
            int nextPosition = event.getServerIndex() - listingsPerPage - 1;
            if (nextPosition < 0) {
                nextPosition = 0;
            }
            if (nextPosition != currentListingIndex) {
                loading = true;
                SearchData nextSearch = getState().getSearchManager().getLastSearchData();

                nextSearch.setResultStartPosition(nextPosition);

                //Call SearchRequest
                postToBus(SearchRequestEvent.createForListNextPage(nextSearch));

                currentListingIndex = nextPosition;
                Log.d(TAG, "Top of list. Listing start position = "
                        + currentListingIndex);
            }

        }
    }




    @Subscribe
    public void onListingSortEvent(ListingsSortEvent event) {
        // A null comparator leaves the sort, the preference and both stores untouched.
        if (event.getComparator() != null) {
            listings.setComparator(event.getComparator());
            persistListingComparatorEnum(event.getListingComparatorEnum());
            // Restarts the last search at position 0 so the list is refilled in the new order.
            onSearchListInitialSearchEvent(null); //Resend last search
        }
    }

    @Subscribe
    public synchronized void onClearListingRequestEvent(
            ClearListingsRequestEvent event) {
        // Clears both stores and resets the index; the requester decides whether a change event
        // follows.
        clearListings(event.isPostListingsChangedEvent());
    }

    @Subscribe
    public synchronized void onSearchParseCompleteEvent(
            SearchParserCompleteEvent event) {

        // Only results tied to a search are handled; other events leave loading as it is.
        if (event.getSearchData() != null) {

            //Get the search result
            SearchResult result = event.getResult();
            List<Listing> parsedListings = null;
            List<Listing> emojiListings = DoAppTeamListings.getListingsForEmoji(String.valueOf(event.getSearchData().getTerm()));
            //Do Easter Egg
            if (!emojiListings.isEmpty()) {
                // A non-empty team list for the search term replaces the server results entirely.
                parsedListings = emojiListings;
            }else{
                if (result != null && result.getResultSet() != null) {
                    //Get list of listings
                    parsedListings = result.getResultSet().getListings();
                }
            }

            //Iterate over parsed listings and update cache
            if (parsedListings != null) {
                //Have a counter for the overall index
                int counter = currentListingIndex + 1;

                // Listings the store already knows keep their server index; new ones get
                // consecutive positions after currentListingIndex, so with index 50 the first new
                // listing goes to 51 and the next to 52.
                for (Listing listing : parsedListings) {
                    int oldIndex = getServerIndex(listing);

                    if (oldIndex != -1) {
                        storeListing(oldIndex, listing);
                    } else {
                        storeListing(counter, listing);
                        counter++;
                    }
                }
            }
            //Post listing changed event
            postToBus(new ListingsChangedEvent(false));

            // Cleared only after storing, so scroll handlers can request again; each storeListing
            // call has already posted ListingsChangedEvent(true), and the event with false above
            // is posted even when nothing was parsed.
            loading = false;
        }

    }

    @Subscribe
    public synchronized void onSessionEvent(LoginResultEvent loginEvent) {
        // Only a successful login clears and announces the change; other results leave both stores
        // as they are.
        if (LoginResult.SUCCEEDED.equals(loginEvent.first)) {
            clearListings(true);
        }
    }

    @Subscribe
    public synchronized void onSessionEvent(LogoutResultEvent loginEvent) {
        // Every logout clears both stores and posts a change.
        clearListings(true);
    }



    /**
     * Callback for foreachListing, run once per listing in the store's iteration order.
     */
    public static abstract class ListingRunnable {
        public abstract void foreach(Listing listing);
    }

    public void foreachListing(ListingRunnable iRunnable) {
        // Locks the listings store object rather than the manager, so it does not exclude this
        // class's synchronized methods.
        synchronized (listings) {
            for (final Listing listing : listings) {
                iRunnable.foreach(listing);
            }
        }
    }

    public synchronized List<Listing> getCache(){
        return cache.getListings();
    }

    public synchronized List<Listing> getListings() {
        return listings.getListings();
    }

    public synchronized List<Listing> getServerSortedListings() {
        return listings.getServerSortedListings();
    }


    /**
     * getListing returns either a Listing or null.
     * This method will look in the bounds identified listings MagicListingDataStore then it will look inside of the Cache MagicListingDataStore
     * Note: this method will personalize the listing if the user has a subbranding change.
     */
    public synchronized Listing getListing(KeySearchData mlsKey) {

        //Look in the listings data store and then in the listings cache datastore
        Listing listing = listings.get(mlsKey);

        // Falls back to the cache, so a listing pruned out of the visible bounds can still be
        // returned.
        if (listing == null ) {
            listing = cache.get(mlsKey);
        }

        final Listing ret;

        if (listing == null) {
            // A miss in both stores is logged through Log.wtf and yields null, which callers must
            // handle.
            Log.wtf(TAG,
                    "getListing(" + mlsKey.getMlsKey() + "-"
                            + mlsKey.getPropertyType().getShortName()
                            + ") returns null...");
            ret = null;
        } else {
            //Test to see if listing agent is the same as the one shown now.
            ListingAgent agent = listing.getListingAgent();
            // With no user data the listing's own agent is kept.
            UserData user = getSessionManager().getUserData();
            if (user != null) {
                SubbrandingManager subBrandManager = getSubbrandingManager();
                boolean isAgent = UserAuthority.isAuthorized(
                        user.getAuthority(), UserAuthority.AGENT);
                // Non-agent users of a subbranded app get the selected subbrand agent in place of
                // the listing agent; agents keep the listing's own.
                if (!isAgent && subBrandManager.isSubbranded()) {
                    agent = subBrandManager.getSelectedAgent();
                }
            }
            // Returns listing.copy(agent) rather than the stored object.
            ret = listing.copy(agent);
        }
        return ret;
    }

    /**
     * hasListingInfo returns true if a listing exists with detail level
     * less or equal to the detail level of the listing.
     */
    public synchronized boolean hasListingInfo(KeySearchData iPackedMlsId, SearchData.ResultDetailLevel minLevel) {
        // A null key is rejected up front, while a null minimum level is treated as NONE.
        if (iPackedMlsId == null) {
            throw new IllegalArgumentException("mlsId must not be null");
        }
        SearchData.ResultDetailLevel reqLevel = SearchData.ResultDetailLevel.NONE;
        if (minLevel != null) {
            reqLevel = minLevel;
        }

        boolean ret = false;
        // Only the listings store is checked, so a listing held only in the cache gives false even
        // though getListing would find it.
        if (listings.contains(iPackedMlsId)) {
            Listing l = getListing(iPackedMlsId);
            // True when the stored listing's detail level number is at least the required one.
            if (reqLevel.getLevel() <= l.getDetailLevel().getLevel()) {
                ret = true;
            }
        }
        return ret;
    }

    public synchronized Listing getLastListingInSearchList() {
        return lastListingInSearchList;
    }

    public synchronized void setLastListingInSearchList(
            Listing lastListingInSearchList) {
        this.lastListingInSearchList = lastListingInSearchList;
    }

    public synchronized boolean hasNonIndexedListings() {
        return listings.hasNonIndexedListings();
    }

    /**
     * onSearchParseCompleteEvent treats -1 from here as a listing with no server position and
     * assigns it a new one.
     */
    public int getServerIndex(Listing iListing) {
        return listings.getServerIndex(iListing);
    }

    public Pair<Integer, Integer> getCurrentListingRange() {
        return listings.getServerIndexRange();
    }

    public void setListingComparator(Comparator<Listing> iComparator) {
        listings.setComparator(iComparator);
    }

    public Comparator<Listing> getListingComparator() {
        return listings.getComparator();
    }

    private void persistListingComparatorEnum(ListingComparatorEnum listingComparatorEnum){
        Log.d(TAG, "Persisting Listing comparator");

        // Mode 0 is Context.MODE_PRIVATE; commit writes the change before returning.
        SharedPreferences prefs = getContext().getSharedPreferences("PREFS_LISTINGS", 0);
        prefs.edit().putString(PREF_COMPARATOR_KEY, listingComparatorEnum.name()).commit();
    }

    public ListingComparatorEnum getPersistedListingComparatorEnum(){
        SharedPreferences prefs      = getContext().getSharedPreferences("PREFS_LISTINGS", 0);
        // DATE_DESC applies until a sort choice has been persisted.
        String            comparator = prefs.getString(PREF_COMPARATOR_KEY, ListingComparatorEnum.DATE_DESC.name());
        return ListingComparatorEnum.valueOf(comparator);
    }

    /**
     * Works in two phases: doInBackground decides the moves from listing coordinates,
     * onPostExecute applies them, each under the manager's lock.
     */
    public synchronized void pruneCache(final LatLngBounds listingsBounds) {
        //Prune Listings Manager
        Log.i(TAG, "Prune Cache Started: " + Utils.getBusLogLine(getApp(), new Object()));
        Log.i(TAG, "Prune Boundaries: " + "(" + listingsBounds.northeast.latitude + " " + listingsBounds.northeast
                .longitude + ") " + "(" + listingsBounds.southwest.latitude
                + " " + listingsBounds.southwest.longitude + ")");

        // Decide on a background thread what moves between listings and cache; apply the changes afterwards
        Utils.execute(new AsyncTask<Void, Void, Void>() {

            private final List<Listing> removeFromListings = new ArrayList<>();
            private final List<Listing> removeFromCache = new ArrayList<>();
            private final List<Listing> addToCache = new ArrayList<>();
            private final List<Listing> addToListings = new ArrayList<>();

            @Override
            protected Void doInBackground(Void... params) {
                // The cache boundary is built from the visible bounds; listings beyond it are
                // dropped, and those between it and the visible bounds are kept in the cache.
                BoundaryWithGoogleMaps cacheBoundsBoundary = new BoundaryWithGoogleMaps(listingsBounds)
                                                                        .createCacheBoundary();
                LatLngBounds cacheBounds = SearchRequestEvent.createLatLngBounds(cacheBoundsBoundary);

                // Holding the manager lock while reading both stores stops storeListing and
                // clearListings from changing them mid-iteration.
                synchronized (ListingsManager.this) {

                for (final Map.Entry<Pair<Double, Double>, Set<Listing>> entry : listings.getLookupLatLngEntrySet()) {
                    if (entry != null) {
                        LatLng latlng = new LatLng(entry.getKey().first, entry.getKey().second);

                        if (entry.getValue() != null) {
                            for (final Listing listing : entry.getValue()) {
                                if (listings.getServerIndex(listing) != -1) {

                                }

                                // Listings without valid coordinates are neither dropped nor
                                // cached here; they stay in listings.
                                if (Listing.isValidLatLong(listing)) {
                                    // Beyond the cache boundary a listing leaves listings without
                                    // entering the cache; between the two bounds it moves to the
                                    // cache.
                                    if (!cacheBounds.contains(latlng)) {
                                        removeFromListings.add(listing);
                                    } else if (!listingsBounds.contains(latlng)) {
                                        Log.i(TAG, "Remove listing: " + Utils.getBusLogLine(getApp(), new Object()));
                                        Log.i(TAG, "Listing location: " + "(" + listing.getLatitude() + " " + listing
                                                .getLongitude());
                                        addToCache.add(listing);
                                        removeFromListings.add(listing);
                                    }
                                }
                            }
                        }
                    }
                }

                for (final Map.Entry<Pair<Double, Double>, Set<Listing>> entry : cache.getLookupLatLngEntrySet()) {
                    LatLng latlng = new LatLng(entry.getKey().first, entry.getKey().second);

                    for (final Listing listing : entry.getValue()) {
                        // Cached listings with invalid coordinates or beyond the cache boundary
                        // are dropped; one back inside the visible bounds moves to listings.
                        if (!Listing.isValidLatLong(listing)) {
                            removeFromCache.add(listing);
                        } else if (!cacheBounds.contains(latlng)) {
                            removeFromCache.add(listing);
                        } else if (listingsBounds.contains(latlng)) {
                            addToListings.add(listing);
                            removeFromCache.add(listing);
                        }
                    }
                }

                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                Boolean didChange = false;

                // Applied under the manager lock; removals run before additions, so a listing
                // changing stores is taken out of its source first.
                synchronized (ListingsManager.this) {

                // With both stores empty, none of the collected moves are applied, yet a
                // change event is still posted.
                if (listings.size() > 0 || cache.size() > 0) {
                    for (Listing listing : removeFromListings) {
                        listings.remove(listing, false);
                        didChange = true;
                    }

                    for (Listing listing : removeFromCache) {
                        cache.remove(listing, false);
                    }

                    for (Listing listing : addToCache) {
                        // Added with index -1, the value getServerIndex returns for a listing
                        // without a server position.
                        cache.add(-1, listing);
                    }

                    for (Listing listing : addToListings) {
                        listings.add(-1, listing);
                        didChange = true;
                    }

                    // Polls once per excess entry: a cache 20 entries over MAX_CACHE_SIZE loses 20
                    // entries.
                    int extraPurgeCount = cache.size() - MagicListingDataStore.MAX_CACHE_SIZE;
                    while (extraPurgeCount > 0) {
                        extraPurgeCount--;
                        cache.poll();
                    }

                    Log.i(TAG, "Pruning Complete");
                } else {
                    didChange = true;
                }

                }

                // Only changes to listings set didChange; moves that touch just the cache post
                // nothing.
                if (didChange) {
                    postToBus(new ListingsChangedEvent(true));
                }
            }
        }, new Void[0]);
    }

    /**
     * Also resets the page index, so the next parsed page numbers its new listings from 1.
     */
    synchronized void clearListings(boolean iPostResponse) {
        currentListingIndex = 0;
        listings.clear();
        cache.clear();
        if (iPostResponse) {
            postToBus(new ListingsChangedEvent(true));
        }
    }

    public synchronized void pruneInvalidLatLng() {
        listings.pruneInvalidLatLng();
    }

    private synchronized boolean storeListing(int pagePosition, Listing iListing) {

        //Test to make sure listing isn't null
        if (iListing == null) {
            // Null listings are rejected before anything is logged or stored.
            throw new IllegalArgumentException("listing cannot be null when attempting to store");
        }

        Log.d(TAG, "Storing information for property with mlsId:"
                + iListing.getMlsId() + " ("
                + iListing.getUniqueId() + ") " + iListing.getLatitude() + ", "
                + iListing.getLongitude() + " " + iListing.getDetailLevel());

        //Check to see if the listing exists in listings
        boolean ret = listings.contains(iListing.getUniqueId());

        //Add listing to listings
        listings.add(pagePosition, iListing);

        //Check to see if listing was stored at the end of the list, the extra listing will be removed from list
        int lowestListing       = LISTINGS_PER_PAGE * MAX_VISIBLE_PAGES + pagePosition;
        // Removes the entries one window away on each side: with 50 per page, storing at 51 asks
        // the store to remove positions 201 and -99.
        listings.remove(lowestListing);

        //Check to see if listing was stored at the beginning of the list, the extra events will be removed from the list
        int highestListing       = pagePosition - (LISTINGS_PER_PAGE * MAX_VISIBLE_PAGES);
        listings.remove(highestListing);

        //Post event back to bus
        postToBus(new ListingsChangedEvent(true));

        // True when the listing's unique id was already in listings before this add;
        // onSearchParseCompleteEvent does not use the result.
        return ret;
    }

    public boolean isInCache(Listing iCachedListing) {
        return cache.contains(iCachedListing);
    }
}
