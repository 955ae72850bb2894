/*
 * Runs listing, favorite, saved-search and agent searches in response to Otto bus events, and
 * reports progress back on the same bus. General searches run on one replaceable thread held in
 * searchThread, and a new request interrupts the previous one. Plain detail searches go to a fixed
 * thread pool and are tracked by KeySearchData in detailSearchQueue so they can be cancelled one
 * by one. Each search POSTs through JsonUtil, then parses with a SearchResultParser that is
 * registered on the bus only while it parses, posting start, cancel, failure and complete events
 * around those steps. The last successful search's Search object is serialized into
 * SharedPreferences so restorePersistedSearch can rebuild the filters from it later.
 */
package com.obdaro.android.publishers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Pair;

import com.obdaro.android.DoAppApplication;
import com.obdaro.android.R;
import com.obdaro.android.data.events.AddHistoryRequestEvent;
import com.obdaro.android.data.events.AgentSearchRequestEvent;
import com.obdaro.android.data.events.ClearListingsRequestEvent;
import com.obdaro.android.data.events.DetailSearchCancelRequestEvent;
import com.obdaro.android.data.events.DetailSearchCancelResultEvent;
import com.obdaro.android.data.events.DetailSearchCompleteEvent;
import com.obdaro.android.data.events.DetailSearchFailedEvent;
import com.obdaro.android.data.events.DetailSearchStartedEvent;
import com.obdaro.android.data.events.FiltersChangedEvent;
import com.obdaro.android.data.events.IntentParserEvent;
import com.obdaro.android.data.events.ListingsChangedEvent;
import com.obdaro.android.data.events.LoadingEvent;
import com.obdaro.android.data.events.RetsSavedSearchChangedEvent;
import com.obdaro.android.data.events.SaveSearchEvent;
import com.obdaro.android.data.events.SavedSearchChangedEvent;
import com.obdaro.android.data.events.SearchCancelRequestEvent;
import com.obdaro.android.data.events.SearchCancelResultEvent;
import com.obdaro.android.data.events.SearchCompleteEvent;
import com.obdaro.android.data.events.SearchFailedEvent;
import com.obdaro.android.data.events.SearchFavoritesRequestEvent;
import com.obdaro.android.data.events.SearchInputStreamCompleteEvent;
import com.obdaro.android.data.events.SearchParserEvent;
import com.obdaro.android.data.events.SearchParserFailedEvent;
import com.obdaro.android.data.events.SearchParserProgressEvent;
import com.obdaro.android.data.events.SearchRequestEvent;
import com.obdaro.android.data.events.SearchRetsSavedSearchListRequestEvent;
import com.obdaro.android.data.events.SearchStartedEvent;
import com.obdaro.android.data.events.SomethingBrokeEvent;
import com.obdaro.android.data.events.UnauthorizedActionEvent;
import com.obdaro.android.data.exceptions.InitializationException;
import com.obdaro.android.data.metrics.GoogleAnalyticEvent;
import com.obdaro.android.data.metrics.GoogleAnalyticMetricException;
import com.obdaro.android.data.search.AppMetaData;
import com.obdaro.android.data.search.AppMetaDataAction;
import com.obdaro.android.data.search.CloudSavedSearch;
import com.obdaro.android.data.search.SavedSearch;
import com.obdaro.android.data.search.SearchResult;
import com.obdaro.android.data.search.SearchResultDescription;
import com.obdaro.android.data.search.UserData;
import com.obdaro.android.data.search.UserDataAgent;
import com.obdaro.android.data.search.agents.AgentSearch;
import com.obdaro.android.data.search.agents.AgentSearchData;
import com.obdaro.android.data.search.listings.PropertyType;
import com.obdaro.android.data.search.listings.Search;
import com.obdaro.android.data.search.listings.SearchData;
import com.obdaro.android.data.search.listings.SearchDataAddSavedSearch;
import com.obdaro.android.data.search.listings.SearchDataDeleteSavedSearch;
import com.obdaro.android.data.search.listings.SearchDataFavorite;
import com.obdaro.android.data.search.listings.SearchDataSavedSearch;
import com.obdaro.android.data.search.listings.filters.SearchFilterOption;
import com.obdaro.android.data.search.listings.filters.SearchFilterValue;
import com.obdaro.android.data.session.UserAuthority;
import com.obdaro.android.db.table.favorites.KeySearchData;
import com.obdaro.android.db.table.listings.ListingComparator;
import com.obdaro.android.db.table.listings.ListingComparatorInterface;
import com.obdaro.android.util.DataUtils;
import com.obdaro.android.util.Log;
import com.obdaro.android.util.Utils;
import com.obdaro.android.util.json.JsonUtil;
import com.obdaro.android.util.json.SearchResultParser;
import com.obdaro.android.util.thirdparty.ObjectSerializer;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Calls such as getExtList, getSessionManager, getMetaData and postToBus are not defined here, so
 * they come from BaseManager or its ancestors.
 */
public class SearchManager extends BaseManager {
    /**
     * Holds the same string as the literal preference key that persistLastSearch,
     * getPersistedSearch and deletePersistedSearch use.
     */
    private static final String PREF_SEARCH_KEY = "PREF_SEARCH";
    private static final String TAG = SearchManager.class.getSimpleName();
    /**
     * Listed in RESERVED_WORDS, so sanitizeSearchData blanks a search term equal to it.
     */
    public static final String RESERVED_WORD_MY_LOCATION = "Current Location";
    /**
     * Not listed in RESERVED_WORDS, so sanitizeSearchData leaves a term equal to this phrase in
     * place.
     */
    public static final String RESERVED_WORD_MAP_BOUNDS = "Map Bounds";
    public static final String RESERVED_WORD_SHAPE = "Drawn Area";
    /**
     * Pairs of a reserved phrase and an InternalType. sanitizeSearchData reads only the first
     * element and compares it without regard to case, so a term of "near me" matches "Near Me" and
     * is replaced with "". The drawn-area entry pairs with a null type.
     */
    public static final Pair<String, SearchData.InternalType>[] RESERVED_WORDS = new Pair[]{
        new Pair<String, SearchData.InternalType>(SearchManager.RESERVED_WORD_MY_LOCATION, SearchData.InternalType.NEAR_ME),
        new Pair<String, SearchData.InternalType>("My Location", SearchData.InternalType.NEAR_ME),
        new Pair<String, SearchData.InternalType>("Near Me", SearchData.InternalType.NEAR_ME),
        new Pair<String, SearchData.InternalType>("Around Me", SearchData.InternalType.NEAR_ME),
        new Pair<String, SearchData.InternalType>(SearchManager.RESERVED_WORD_SHAPE, null)
    };

    /**
     * The single thread for general and agent searches. Cancelling only sets its interrupt flag;
     * the running code must reach one of its isInterrupted checks to stop and post its own cancel
     * result.
     */
    private Thread searchThread = null;
    /**
     * Fixed-size pool for plain detail searches, sized and configured in the constructor.
     */
    private ThreadPoolExecutor detailSearchThread = null;
    /**
     * Maps each queued or running detail search key to its Future so a cancel request can find it.
     * Compound check-then-act steps lock on the map itself, and entries leave either through the
     * cancel handler or at the end of SearchRunnable.run.
     */
    private Map<KeySearchData,Future<?>> detailSearchQueue = null;
    /**
     * Request and result of the latest successful general or favorite search; only the result is
     * read from memory, while the Search half is also persisted.
     */
    private Pair<Search, SearchResult> lastSearch = null;

    /**
     * Saved search events occurs when the user save a search params
     * use to the backend
     */
    @Subscribe
    public void onSaveSearchEvent(SaveSearchEvent saveSearch) {
        // The cloud search is built with id 0L and the request's name. addCloudSavedSearch checks
        // login and then calls the server on the thread that delivered this event.
        addCloudSavedSearch(
                saveSearch.getName(),
                new CloudSavedSearch(
                        0L,
                        saveSearch.getName(),
                        saveSearch.getSearch().getSearchData()
                )
        );
    }
    /**
     * Set from a GEO_QUERY intent and otherwise only stored and returned.
     */
    private String                      geoQueryTerm=null;

    /**
     * On complete loading events
     */
    @Subscribe
    final public void onLoadingEvent(LoadingEvent event) {
        // Only COMPLETE loading events count, and only once the app state is initialized. The max
        // count is then copied into a static field on SearchData, so it applies to every
        // SearchData built afterwards.
        if (LoadingEvent.Type.COMPLETE.equals(event.getType())) {
            if(getApp().getState().isInitialized()) {
                SearchData.RETURN_RESULT_COUNT = getExtList().getMaxSearchResultCount();
            }
        }
    }

    /**
     * On filter change events
     */
    @Subscribe
    public void onFiltersChangedEvent(FiltersChangedEvent event) {
        // createForBounds can return null, in which case nothing happens at all, not even the
        // listing clear.
        SearchRequestEvent searchEvent = SearchRequestEvent.createForBounds();
        if (searchEvent != null) {
            if (event.isClearListings()) {
                ListingsManager listingsManager = getListingsManager();
                // Listings are cleared before the new search starts so old results don't linger
                // beside new ones; the clear runs while holding the ListingsManager's monitor.
                synchronized (listingsManager){
                    getListingsManager().clearListings(
                            false);
                }
            }
            // Called directly rather than posted, so the new search is dispatched on the current
            // thread through the same path as a bus request.
            onSearchRequestEvent(searchEvent);
        }
    }


    @Subscribe
    public void onSearchCancelRequestEvent(SearchCancelRequestEvent cancel){
        // Interrupting does not stop the thread at once: runSearch posts SearchCancelResultEvent
        // when it next checks the flag. Nulling the field lets the next request start a fresh
        // thread.
        if (searchThread != null) {
            searchThread.interrupt();
            searchThread = null;
        }
    }
    @Subscribe
    public void onDetailSearchCancelRequestEvent(DetailSearchCancelRequestEvent cancel){
        // Locking the map makes the look-up, cancel and remove one step relative to submission and
        // to the removal at the end of SearchRunnable.run. An unknown, finished or already
        // cancelled key changes nothing.
        synchronized (detailSearchQueue) {
            final Future<?> future = detailSearchQueue.get(cancel.getKey());
            if(future!=null && !future.isDone() && !future.isCancelled()){
                // cancel(true) interrupts a running task, so its runSearch posts
                // DetailSearchCancelResultEvent; a task still waiting in the pool's queue will not
                // start.
                future.cancel(true);
                detailSearchQueue.remove(cancel.getKey());
            }
        }
    }

    @Subscribe
    public void onRetsSavedSearchRequestEvent(SearchRetsSavedSearchListRequestEvent event) {
        // Runs the saved-search listing on the thread that delivers this event, not on
        // searchThread.
        runListRetsSavedSearches();
    }

    @Subscribe
    public void onAgentSearchRequestEvent(final AgentSearchRequestEvent search) {
        // Agent searches share searchThread with listing searches, so starting one interrupts
        // whichever general or agent search is running.
        if (searchThread != null) {
            searchThread.interrupt();
            searchThread = null;
        }
        searchThread = new Thread(new Runnable() {

            @Override
            public void run() {
                AgentSearchData datum = search.getAgentSearchData();
                // Fuzzy searches are parsed into results here; any other type hands the raw
                // response stream to subscribers through SearchInputStreamCompleteEvent.
                if (datum.getType() == AgentSearchData.AgentSearchType.FUZZY_SEARCH) {
                    runAgentSearch(datum);
                } else {
                    runAgentDetailSearch(datum);
                }
            }

        });
        searchThread.start();
    }

    @Subscribe
    public void onSearchRequestEvent(final SearchRequestEvent search) {

        /**
         * If this is not a detail search, run a normal search
         */
        if(search.isFavorite() || search.isRetsSavedSearch() || search.isHyperlinkSearch() || !search.isDetailSearch()){
            // Favorite, RETS saved and hyperlink searches always take the single thread even when
            // they are flagged as detail searches; only plain detail searches go to the pool.
            if(searchThread!=null){
                //Cancel any existing search
                searchThread.interrupt();
                searchThread = null;
            }

            // Passing false means sanitizeSearchData keeps bounds and filters, and runSearch posts
            // the general start, cancel and complete events.
            searchThread = new Thread(createSearchRunnable(search, false));
            searchThread.start();

        /**
         * Otherwise this is a detail search, put it on the queue for
         * the thread pool
         */
        }else{
            // A second request with the same key replaces the map entry; the earlier Future keeps
            // running, and its end-of-run removal fails the identity check, so it leaves the newer
            // entry alone.
            final KeySearchData key = search.getDetailKeySearchData();
            final SearchRunnable runnable = createSearchRunnable(search, true);
            // Submit, assign future and put all happen under the map lock. The task's final block
            // takes the same lock, so even if the pool starts the task at once, it sees its own
            // future and the map entry before comparing them.
            synchronized (detailSearchQueue) {
                final Future<?> future = detailSearchThread.submit(runnable);
                runnable.future = future;
                detailSearchQueue.put(key,future);
            }
        }
    }

    /**
     * Builds one line per key with the MLS key followed by the cancelled and done flags run
     * together, for example "falsetrue", then a pool line such as "true(2/5)" for not-shut-down,
     * active threads and queued tasks.
     */
    private void printDetailQueue(){
        String queue = "";
        for (KeySearchData key : detailSearchQueue.keySet()){
            queue += "\n"+key.getMlsKey() + " -> "+detailSearchQueue.get(key).isCancelled()+detailSearchQueue.get(key).isDone();
        }
        Log.wtf(TAG,"Queue: "+queue);
        Log.wtf(TAG,"Thread Pool Status: "+(!detailSearchThread.isShutdown())+"("+detailSearchThread.getActiveCount()+"/"+detailSearchThread.getQueue().size()+")");
    }

    @Subscribe
    public void onSearchFavoritesEvent(SearchFavoritesRequestEvent event) {
        // Runs getRemoteFavorites with events enabled inside an AsyncTask handed to Utils.execute,
        // so the network call stays off the delivering thread.
        Utils.execute(new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                getRemoteFavorites(true);
                return null;
            }

        }, new Void[0]);
    }

    @Subscribe
    public void onSearchResultParserEvent(SearchParserEvent event) {
        // Receives the events the parser publishes while it is registered during runSearch and
        // runAgentSearch.
        Log.d(TAG, "onSearchResultParserEvent: " + event.getClass().getSimpleName());
        // Checks the interrupt flag of whichever thread delivers this event; if it is set, it
        // posts a general cancel result instead of handling the event.
        if (Thread.currentThread().isInterrupted()) {
            postToBus(new SearchCancelResultEvent());
        } else if (event instanceof SearchParserProgressEvent) {
            SearchParserProgressEvent result = (SearchParserProgressEvent) event;
        } else if (event instanceof SearchResult) {
            SearchResult result = (SearchResult) event;

            /**
             * If the backend overloads the property type, apply the
             * overload to the filters.
             */
            if (result.getOverload() != null) {
                // When the backend returns an overload that carries a property type, the filters
                // manager converts the overload into search data and applies it with false, so the
                // current filters follow the backend's property type.
                PropertyType newPropertyType = result.getOverload().getPropType();

                if (newPropertyType != null) {
                    getFiltersManager().setFromSearchData(
                            getFiltersManager().populateSearchData(result.getOverload()),
                                false
                    );
                }
            }

        } else if (event instanceof SearchParserFailedEvent) {
            SearchParserFailedEvent result = (SearchParserFailedEvent) event;
            // Parse failures are only logged here; the failure events for the UI come from the
            // catch blocks of the search methods.
            Log.e(TAG, "Exception: " + result.getMessage(), result.getException());
        }
    }

    @Subscribe
    public void onIntentParserEvent(IntentParserEvent event) {
        Log.wtf(TAG,"onIntentParserEvent");
        // Only GEO_QUERY is handled. It stores the first parameter as the geo term and deletes the
        // persisted search, so a later restorePersistedSearch finds nothing to restore.
        switch(event.getAction()){
            case GEO_QUERY:
                setGeoQueryTerm(event.getParams().get(0));
                deletePersistedSearch();
                break;
            default:
                break;
        }
    }

    public void setGeoQueryTerm(String term){
        geoQueryTerm=term;
    }
    public String getGeoQueryTerm(){
        return geoQueryTerm;
    }

    public SearchManager(DoAppApplication app) {
        super(app);


        // One thread fewer than the processor count, never below one: 4 processors give 3 threads
        // and 1 processor gives max(1, 0) = 1.
        int maxThreads = Math.max(1,Runtime.getRuntime().availableProcessors()-1);

        // Init the detail search thread pool
        Log.d(TAG, "Detail Search Threads: " + maxThreads);

        // Unbounded queue, so the pool never grows past its core size and extra detail searches
        // wait here in submission order.
        final BlockingQueue<Runnable>    queue = new LinkedBlockingQueue<Runnable>();
        // Wrapped as synchronized for single calls; compound operations still lock the map
        // explicitly.
        detailSearchQueue = Collections.synchronizedMap(new HashMap<KeySearchData,Future<?>>());
        // Core and maximum sizes are equal, so the pool is fixed. The 60-second keep-alive applies
        // only to threads above the core size.
        detailSearchThread = new ThreadPoolExecutor(maxThreads, maxThreads, 60L, TimeUnit.SECONDS,
                queue);


        // The parent policy drops the oldest queued task and retries the submission unless the
        // pool is shut down; this override adds only the warning.
        detailSearchThread.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardOldestPolicy() {

            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
                super.rejectedExecution(r, e);
                Log.w(TAG, "Stopping detail search, the queue has no limit, so it's not clear how this happened.");
            }

        });
    }

    /**
     * Builds a Search from metadata, user data and the given search data, then POSTs it, parses
     * the reply and records it. A complete event follows both success and failure, but the early
     * cancel returns skip it, so a cancelled search ends with its cancel result only. The
     * interrupt checks sit between each slow step because cancellation only sets the flag.
     */
    private void runSearch(SearchData searchData, boolean isFullDetailSearch, KeySearchData
        detailKeySearchData) {
        UserData userData = getSessionManager().getUserData();
        // For RETS saved and hyperlink searches by an agent, the session user data is replaced
        // with one built from the agent's username and password.
        if ((searchData.isRetsSavedSearch() || searchData.isHyperlinkSearch()) && userData instanceof UserDataAgent) {
            userData = UserDataAgent.createWithAgentUsernameAndPassword((UserDataAgent) userData);
        }

        AppMetaData metaData = getMetaData();

        Search searchObj = new Search(metaData, userData, searchData);

        // convert the search request to a string command
        // POST to the URL
        // send it
        postToBus(isFullDetailSearch ? new DetailSearchStartedEvent() :  new SearchStartedEvent());

        try {
            String listingSearchUrl = getExtList().getListingSearchWebServiceUrl();

            if (Thread.currentThread().isInterrupted()) {
                postToBus(isFullDetailSearch
                    ? new DetailSearchCancelResultEvent(searchData, detailKeySearchData)
                    : new SearchCancelResultEvent());
                return;
            }

            JsonParser jp = JsonUtil.post(listingSearchUrl, searchObj);

            // A null parser is reported as a cancellation, not a failure.
            if (jp == null) {
                postToBus(isFullDetailSearch
                    ? new DetailSearchCancelResultEvent(searchData, detailKeySearchData)
                    : new SearchCancelResultEvent());
                return;
            }

            if(Thread.currentThread().isInterrupted()){
                postToBus(isFullDetailSearch
                    ? new DetailSearchCancelResultEvent(searchData, detailKeySearchData)
                    : new SearchCancelResultEvent());
                return;
            }

            SearchResultParser parser = new SearchResultParser(jp, searchData, null, getApp().getBus());

            // Picks the analytics label. For NORMAL searches the first match wins in the order
            // shape, bounds, term, near me, then id: a search with both a shape and a term is
            // labelled "search bounds shape post". When nothing matches, no analytics event is
            // posted.
            String action = null;
            switch(searchData.getType()){
                case NORMAL:
                    if(searchData.hasShape()){
                        action = "search bounds shape post";
                    }else if(searchData.hasBounds()){
                        action = "search bounds post";
                    }else if(searchData.hasTerm()){
                        action = "search non-bounds post";
                    }
                    else if(searchData.isNearMe()){
                        action = "search cur loc post";
                    }
                    else if(searchData.isRetsSavedSearch() || searchData.isHyperlinkSearch()){
                        action = "search id search post";
                    }
                    break;
                case KEY_SEARCH:
                    action = "search id search post";
                    break;
                case MY_LISTINGS:
                    action = "search pre-can post";
                    break;
                default:
                    break;
            }

            if(action!=null){
                postToBus(new GoogleAnalyticEvent("Search Post", action));
            }

            if (Thread.currentThread().isInterrupted()) {
                postToBus(isFullDetailSearch
                    ? new DetailSearchCancelResultEvent(searchData, detailKeySearchData)
                    : new SearchCancelResultEvent());
                return;
            }

                // The parser is on the bus only while it parses, so it can take part in the event
                // exchange. The finally block unregisters it even when parse throws.
                getApp().getBus().register(parser);
                SearchResult result;
                try {
                    result = parser.parse();
                } finally {
                    getApp().getBus().unregister(parser);
                }

                if(Thread.currentThread().isInterrupted()){
                    postToBus(isFullDetailSearch
                        ? new DetailSearchCancelResultEvent(searchData, detailKeySearchData)
                        : new SearchCancelResultEvent());
                    return;
                }

            // Only results that carry a result set are recorded. Plain detail searches are left
            // out, so opening a listing's detail does not replace the last search; favorite
            // searches count even when flagged as detail.
            if (result != null && result.getResultSet() != null) {
                if (searchData.isFavorite() || !isFullDetailSearch) {
                    lastSearch = new Pair<Search, SearchResult>(searchObj, result);
                    // Persisted straight away so the search can be restored after the process
                    // restarts.
                    persistLastSearch();

                    if (searchData.hasTerm()) {
                        postToBus(new AddHistoryRequestEvent(searchData.getTerm()));
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception during search: " + e.getMessage(), e);
            // Exceptions from key searches are not sent to analytics, but they still produce a
            // failure event.
            if(!SearchData.Type.KEY_SEARCH.equals(searchData.getType())){
                postToBus(new GoogleAnalyticMetricException(e));
            }
            postToBus(isFullDetailSearch
                ? new DetailSearchFailedEvent(e.getMessage(), e)
                : new SearchFailedEvent(e.getMessage(), e));
        }
        // Also reached after the catch, so subscribers see a failed event followed by a complete
        // event.
        postToBus(isFullDetailSearch
            ? new DetailSearchCompleteEvent(searchData)
            : new SearchCompleteEvent(searchObj));
    }

    /**
     * Only the Search request is serialized, never the result, and it is saved as a string in
     * private "PREFS_SEARCH" preferences with a synchronous commit. If serialization fails, the
     * error is logged and the previously stored search stays.
     */
    private void persistLastSearch() {
        Log.d(TAG, "Persisting last search");
        try {
            String serialized = ObjectSerializer.serialize(lastSearch.first);
            if (serialized != null) {
                SharedPreferences prefs = getContext().getSharedPreferences("PREFS_SEARCH", Context.MODE_PRIVATE);
                prefs.edit()
                        .putString("PREF_SEARCH", serialized)
                        .commit();
            }
        } catch (Exception e) {
            Log.e(TAG, "Unable to serialize Search: " + e);
        }
    }

    /**
     * Checks only that a string is stored, not that it can still be deserialized.
     */
    public boolean hasPersistedSearch() {
        SharedPreferences prefs = getContext().getSharedPreferences("PREFS_SEARCH", Context.MODE_PRIVATE);
        String serialized = prefs.getString("PREF_SEARCH", null);
        return serialized != null;
    }

    /**
     * Returns null when deserialize yields null or throws; exceptions are logged, not rethrown.
     */
    public Search getPersistedSearch() {
        SharedPreferences prefs = getContext().getSharedPreferences("PREFS_SEARCH", Context.MODE_PRIVATE);
        String serialized = prefs.getString("PREF_SEARCH", null);
        Search persistedSearch = null;
        try {
            persistedSearch = (Search) ObjectSerializer.deserialize(serialized);
        } catch (Exception e) {
            Log.e(TAG, "Unable to deserialize Search: " + e);
        }
        return persistedSearch;
    }

    /**
     * After this, hasPersistedSearch is false and getLastSearch returns null.
     */
    public void deletePersistedSearch() {
        Log.d(TAG, "Deleting persisted search");
        SharedPreferences prefs = getContext().getSharedPreferences("PREFS_SEARCH", Context.MODE_PRIVATE);
        prefs.edit().remove("PREF_SEARCH").commit();
    }

    /**
     * Restores only if the user may see the search's property type and every non-null filter
     * option. The break leaves only the inner loop, but isAuthorized stays false, so one failing
     * option blocks the restore. A restore clears listings and the lasso area, then applies the
     * search data to the filters with true.
     */
    public void restorePersistedSearch() {
        Search persistedSearch = getPersistedSearch();
        if (persistedSearch != null) {
            Log.d(TAG, "Restoring last search");
            SearchData search = persistedSearch.getSearchData();
            UserAuthority userAuthority = getState().getSessionManager().getUserAuthority();
            boolean isAuthorized = UserAuthority.isAuthorized(userAuthority, search.getPropType().getAuthority());
            if (isAuthorized) {
                for (SearchFilterValue filterValue : search.getFilterValues()) {
                    for (SearchFilterOption option : filterValue.getSearchFilterOptions()) {
                        if (option != null && !UserAuthority.isAuthorized(userAuthority, option.getAuth())) {
                            isAuthorized = false;
                            break;
                        }
                    }
                }
            }
            if (isAuthorized) {
                postToBus(new ClearListingsRequestEvent(false));
                getState().getFiltersManager().setCurrentLassoSearchArea(null, false);
                getState().getFiltersManager().setFromSearchData(search, true);
            }
        }
    }

    /**
     * A term that equals any reserved word, ignoring case, becomes "", so "around me" is never
     * sent as a text term. Detail searches also lose their bounds, filters and shape, so the
     * request carries none of the map area or filter limits.
     */
    private void sanitizeSearchData(SearchData searchData, boolean isDetail) {
        if (searchData.hasTerm()) {
            boolean clearTerm = false;
            String term = searchData.getTerm();
            for (Pair<?, ?> reservedWord : RESERVED_WORDS) {
                String word = (String) reservedWord.first;
                if (term.equalsIgnoreCase(word)) {
                    clearTerm = true;
                    break;
                }
            }
            if (clearTerm) {
                searchData.setTerm("");
            }
        }
        if (isDetail) {
            searchData.setBounds(null);
            searchData.setFilterValues(new ArrayList<SearchFilterValue>());
            searchData.setShape(new ArrayList<>());
        }
    }

    /**
     * Clears the in-memory last search, so getLastSearchResult returns null, and clears the
     * current bounds. The persisted search is untouched, so getLastSearch still returns it.
     */
    public void nextSearchIsTermSearch() {
        lastSearch = null;
        getFiltersManager().setCurrentBounds(null, false);
    }

    /**
     * Fetches the favorite listing IDs, replaces the local favorites with them and, when
     * postEvents is true, starts a favorites search. postEvents gates every bus post. Returns the
     * ID list, or null on interrupt, a non-success response or an exception.
     */
    public List<String> getRemoteFavorites(boolean postEvents) {
        List<String> ret = null;
        if (postEvents) {
            postToBus(new SearchStartedEvent());
        }
        try {
            String listingSearchUrl = getExtList().getFavoritesWebServiceUrl();

            if(Thread.currentThread().isInterrupted()){
                if (postEvents) {
                    postToBus(new SearchCancelResultEvent());
                }
                return ret;
            }

            HashMap<?, ?> response = JsonUtil.postAndParse(
                    listingSearchUrl,
                    new JsonUtil.KeyValuePair("metaData", getMetaData(AppMetaDataAction.GET)),
                    new JsonUtil.KeyValuePair("userData", getSessionManager().getUserData()),
                    new JsonUtil.KeyValuePair("actionInfo", new SearchDataFavorite())
            );
            if (JsonUtil.isSuccess(response)) {
                // Expects return_info.data to hold a list of ID strings; a missing key ends in a
                // NullPointerException that the catch below handles.
                HashMap<?, ?> returnInfo = (HashMap<?, ?>) response.get("return_info");
                ArrayList<String> mlsIds = (ArrayList<String>) returnInfo.get("data");
                // All local favorites are removed before the server's list is added, so the local
                // store ends up matching the server's.
                getFavoritesManager().removeAllFavorites(false);
                getFavoritesManager().addFavoriteToDb(mlsIds);
                if (postEvents) {
                    postToBus(new ClearListingsRequestEvent(false));
                    // An empty list has nothing to search, so only ListingsChangedEvent is posted
                    // after the clear.
                    if (mlsIds.size() > 0) {
                        postToBus(SearchRequestEvent.createFavorite(mlsIds));
                    } else {
                        postToBus(new ListingsChangedEvent(true));
                    }
                }
                ret = mlsIds;
            } else {
                Log.e(TAG, "Favorite response is something other than success.");
                if (postEvents) {
                    postToBus(new SearchFailedEvent(JsonUtil.getErrorMessage(response, getContext().getString(R.string.favorites_search_failed)), null));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception during search: " + e.getMessage(), e);

            if(postEvents) {
                postToBus(new GoogleAnalyticMetricException(e));
                postToBus(new SearchFailedEvent(e.getMessage(), e));
            }
        }
        // Posted on every path except the interrupted early return.
        if (postEvents) {
            postToBus(new SearchCompleteEvent(null));
        }
        return ret;
    }

    /**
     * Uses the favorites URL with a saved-search action. Returns an empty list on a non-success
     * response and null when interrupted. If an exception is thrown, the list is returned with
     * whatever entries were added before it.
     */
    public List<CloudSavedSearch> getRemoteSavedSearches(){
        List<CloudSavedSearch>  ret = new ArrayList<>();
        try {
            String listingSearchUrl = getExtList().getFavoritesWebServiceUrl();

            if(Thread.currentThread().isInterrupted()){
                ret = null;
            }else {
                HashMap<?, ?> response = JsonUtil.postAndParse(
                        listingSearchUrl,
                        new JsonUtil.KeyValuePair("metaData", getMetaData(AppMetaDataAction.GET)),
                        new JsonUtil.KeyValuePair("userData", getSessionManager().getUserData()),
                        new JsonUtil.KeyValuePair("actionInfo", new SearchDataSavedSearch())
                );
                if (JsonUtil.isSuccess(response)) {
                    HashMap<?, ?> returnInfo = (HashMap<?, ?>) response.get("return_info");
                    ArrayList<HashMap> searches = (ArrayList<HashMap>) returnInfo.get("data");

                    for (HashMap hm : searches) {
                        // Each entry's searchData map is written back to JSON and parsed into
                        // SearchData. The id is read from its string form, so "42" becomes 42L,
                        // and a non-numeric id throws NumberFormatException into the catch.
                        String mapAsJson = new ObjectMapper().writeValueAsString(hm.get("searchData"));
                        SearchData sd = JsonUtil.parse(mapAsJson, SearchData.class);
                        CloudSavedSearch css = new CloudSavedSearch(
                                Long.parseLong(hm.get("id").toString()),
                                hm.get("name").toString(),
                                sd
                        );
                        ret.add(css);
                    }
                } else {
                    Log.e(TAG, "Saved searches response is something other than success.");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception during search: " + e.getMessage(), e);
        }

        return ret;
    }

    /**
     * Sends DELETE metadata with the IDs to remove. Returns true only on a success response;
     * otherwise the server message, or "Unknown Error", is logged.
     */
    private boolean deleteCloudSaveSearchOnServer(List<Long> cloudIds) {
        boolean ret = false;
        HashMap<?, ?> resp = JsonUtil.postAndParse(
                getExtList().getFavoritesWebServiceUrl(),
                new JsonUtil.KeyValuePair("metaData", getState().getMetaData(AppMetaDataAction.DELETE)),
                new JsonUtil.KeyValuePair("actionInfo", new SearchDataDeleteSavedSearch(cloudIds)),
                new JsonUtil.KeyValuePair("userData", getSessionManager().getUserData()));
        if (JsonUtil.isSuccess(resp)) {
            ret = true;
        } else {
            Log.wtf(TAG, "Failed to delete cloud search: " + JsonUtil.getErrorMessage(resp, "Unknown Error"));
        }
        return ret;
    }

    /**
     * Same request shape as the delete, with PUT metadata. Returns true only on a success
     * response.
     */
    private boolean addCloudSaveSearchOnServer(CloudSavedSearch cloudSearch) {
        boolean ret = false;
        HashMap<?, ?> resp = JsonUtil.postAndParse(
                getExtList().getFavoritesWebServiceUrl(),
                new JsonUtil.KeyValuePair("metaData", getState().getMetaData(AppMetaDataAction.PUT)),
                new JsonUtil.KeyValuePair("actionInfo", new SearchDataAddSavedSearch(cloudSearch)),
                new JsonUtil.KeyValuePair("userData", getSessionManager().getUserData()));
        if (JsonUtil.isSuccess(resp)) {
            ret = true;
        } else {
            Log.wtf(TAG, "Failed to modify favorite: " + JsonUtil.getErrorMessage(resp, "Unknown Error"));
        }
        return ret;

    }


    /*
     * Saved search UI boolean tracking methods.
     */
    public boolean addCloudSavedSearch(String name, CloudSavedSearch iSearch) {
        // check if they need to login right here
        if (!isAuthorized()) {
            // A user who is not logged in gets an unauthorized event and nothing is sent.
            postToBus(getUnauthorizedExceptionSavedSearch());
            return false;
        } else {
            // The server result is not checked: the changed event and the true return follow any
            // completed call, so the return value reflects only the login check.
            addCloudSaveSearchOnServer(iSearch);
            postToBus(new SavedSearchChangedEvent());
            return true;
        }
    }

    /**
     * The server call runs in an AsyncTask; the changed event is posted after it whatever the
     * outcome.
     */
    public void removeFromCloudSavedSearches(final long searchId) {
        if (!isAuthorized()) {
            postToBus(getUnauthorizedExceptionSavedSearch());
        } else {
            Utils.execute(new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    deleteCloudSaveSearchOnServer(Arrays.asList(searchId));
                    postToBus(new SavedSearchChangedEvent());
                    return null;
                }

            }, new Void[0]);
        }
    }

    /**
     * Reads the persisted store, not the in-memory field, so it survives restarts and is
     * unaffected by nextSearchIsTermSearch.
     */
    public Search getLastSearch() {
        return getPersistedSearch();
    }

    public SearchData getLastSearchData() {
        Search search = getLastSearch();
        return search == null ? null : search.getSearchData();
    }

    /**
     * In memory only: null after a restart or after nextSearchIsTermSearch.
     */
    public SearchResult getLastSearchResult() {
        return lastSearch == null ? null : lastSearch.second;
    }

    /**
     * Joins lines with no separators, so "a\nb" becomes "ab". Read and close errors are swallowed,
     * and whatever was read so far is returned.
     */
    private String getString(InputStream inputStream) {
        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            // ignore
        }
        try {
            br.close();
        } catch (IOException e) {
            // ignore
        }
        return sb.toString();
    }

    /**
     * Runs on the calling thread. The changed event is posted whether or not the search succeeded.
     */
    public boolean runListRetsSavedSearches() {
        boolean resp = runAgentSearch(AgentSearchData.createRetsSavedSearch());
        postToBus(new RetsSavedSearchChangedEvent());
        return resp;
    }

    private SearchRunnable createSearchRunnable(SearchRequestEvent search, boolean isOnDetailThread){
        return new SearchRunnable(search,isOnDetailThread);
    }

    /*
     * run queries for agents
     */
    private InputStream runAgentSearchForInputStream(
            AgentSearchData searchData) {
        // For Matrix clients, an agent's user data is rebuilt from the agent's username and
        // password.
        UserData userData = getSessionManager().getUserData();
        if (getExtList().isMatrixClient() && userData instanceof UserDataAgent) {
            userData = UserDataAgent.createWithAgentUsernameAndPassword((UserDataAgent) userData);
        }
        AgentSearch search = new AgentSearch(getMetaData(), userData, searchData);

        InputStream inputStream = null;
        try {
            String agentSearchUrl = null;
            // SAVED_SEARCHES requests go to the RETS saved search URL; every other repository uses
            // the contact search URL.
            if (AgentSearchData.AgentRepository.SAVED_SEARCHES.equals(search.getContactSearch().getRepository())) {
                agentSearchUrl = getExtList().getRetsSavedSearchWebServiceUrl();
            } else {
                agentSearchUrl = getExtList().getContactSearchWebServiceUrl();
            }
            inputStream = JsonUtil.postForInputStream(agentSearchUrl, search);
        } catch (Exception e) {
            Log.e(TAG, "Exception during search: " + e.getMessage(), e);
            postToBus(new SearchFailedEvent("Exception during search: " + e.getMessage(), e));
        }
        return inputStream;
    }

    /**
     * Run agent inputStream search and publish and input stream
     *
     * @param search AgentSearchData
     */
    private void runAgentDetailSearch(AgentSearchData search) {
        // The stream is passed on unread and unclosed, so reading and closing it is left to the
        // event's subscribers.
        InputStream is = runAgentSearchForInputStream(search);
        if (is == null) {
            postToBus(new SearchFailedEvent("Invalid input stream returned", null));
        } else {
            postToBus(new SearchInputStreamCompleteEvent(is));
        }
    }

    /**
     * Returns true only if parsing finished without an exception or an interrupt; the parsed
     * results reach subscribers through the parser's bus events. An interrupt returns false
     * without any cancel event.
     */
    private boolean runAgentSearch(AgentSearchData search) {
        boolean ret = false;
        try {
            Bus bus = getApp().getBus();
            InputStream is = runAgentSearchForInputStream(search);
            if (is == null) {
                postToBus(new SearchFailedEvent("Invalid input stream returned", null));
            } else {
                JsonParser jp = DataUtils.getJsonParser(is);
                SearchResultParser parser = new SearchResultParser(jp, null, search, bus);

                if (Thread.currentThread().isInterrupted()) {
                    return false;
                }

                bus.register(parser);
                try {
                    parser.parse();
                } finally {
                    bus.unregister(parser);
                }

                if (Thread.currentThread().isInterrupted()) {
                    return false;
                }

                ret = true;
            }
        } catch (Exception e) {
            postToBus(new SearchFailedEvent(e.getMessage(), e));
            postToBus(new GoogleAnalyticMetricException(e));
        }
        return ret;
    }


    /**
     * One task per SearchRequestEvent. It expands the request into SearchData items and runs each
     * through runSearch in turn on the same thread.
     */
    private class SearchRunnable implements Runnable {
        private final SearchRequestEvent    search;
        private final boolean               isOnDetailThread;
        /**
         * Set only for pool tasks, after submission and under the map lock; it stays null for
         * general searches.
         */
        private Future<?>                   future;

        private SearchRunnable(SearchRequestEvent search, boolean isOnDetailThread) {
            this.search = search;
            this.isOnDetailThread = isOnDetailThread;
        }

        @Override
        public void run(){
            List<? extends SearchData> datum = null;
            // ID-based searches reset the filters and lasso area before the search data is built
            // from the app state.
            if (search.isRetsSavedSearch() || search.isFavorite() || search.isHyperlinkSearch()) {
                getFiltersManager().reset();
                getState().getFiltersManager().setCurrentLassoSearchArea(null, false);
            }
            if (datum == null) {
                try {
                    // An InitializationException yields an empty list, so nothing runs and no
                    // events are posted.
                    datum = search.getSearchData(getState());
                } catch (InitializationException e) {
                    datum = new ArrayList<SearchData>();
                }
            }
            for (SearchData data : datum) {
                // A null item posts a generic error and is skipped; the rest still run.
                if (data == null) {
                    postToBus(new SomethingBrokeEvent(R.string.generic_error_search));
                } else {
                    data.setInternalType(search.getInternalType());

                    ListingComparatorInterface
                            comparator=(ListingComparatorInterface)getListingsManager().getListingComparator();

                    // Sort values are applied unless the comparator is an MlsIdComparator, and
                    // only for built-in searches or types whose result detail level is not full.
                    if(!(comparator instanceof ListingComparator.MlsIdComparator) &&
                            (data.isBuiltInSearch() || !data.getType().getResultDetailLevel().isFull())
                            )
                        data.setSortValues(comparator);

                    // Sanitizing first means reserved-word terms are never sent, and pool tasks
                    // drop their map area and filters.
                    sanitizeSearchData(data, isOnDetailThread);

                    // Blocks until this item's search finishes, so several items run one after
                    // another and each posts its own start and complete events.
                    runSearch(data, isOnDetailThread, search.getDetailKeySearchData());
                }
            }

            // Runs at the end of every SearchRunnable, including general searches. A cancelled
            // future has already been removed by the cancel handler. Only this task's own entry
            // is removed.
            synchronized (detailSearchQueue) {
                if (detailSearchQueue.get(search.getDetailKeySearchData()) == future) {
                    detailSearchQueue.remove(search.getDetailKeySearchData());
                }
            }
        }

        public SearchRequestEvent getSearch() {
            return search;
        }

        public boolean isOnDetailThread() {
            return isOnDetailThread;
        }
    }

    /**
     * Gives "[NULL]" when the result or its description is missing, otherwise status and message
     * joined by " - ", for example "0 - ok".
     */
    private String resultToString(SearchResult response) {
        String s;
        if (response == null || response.getResultDescription() == null) {
            s = "[NULL]";
        } else {
            SearchResultDescription meta = response.getResultDescription();
            s = meta.getStatus() + " - " + meta.getMessage();
        }
        return s;
    }

    /**
     * Uploads each legacy saved search to the server and removes it locally only when the upload
     * succeeds, so failed ones stay for a later call. synchronized makes concurrent calls on this
     * manager run one at a time.
     */
    public synchronized void migrateSearchesToCloud() {
        FavoritesManager fm = getFavoritesManager();
        List<SavedSearch> savedSearches = fm.getLegacySavedSearches();
        if (savedSearches.size() == 0) {
            return;
        }
        for (SavedSearch ss : savedSearches) {
            SearchData sd = ss.getSearch().getSearchData();
            CloudSavedSearch css = new CloudSavedSearch(0L, ss.getName(), sd);
            if (addCloudSaveSearchOnServer(css)) {
                fm.removeFromLegacySavedSearches(ss.getId());
            }
        }
    }

    /**
     * The event carries the saved-searches menu label from resources.
     */
    public UnauthorizedActionEvent getUnauthorizedExceptionSavedSearch() {
        return new UnauthorizedActionEvent(getContext().getString(R.string.menu_item_savedsearches));
    }

    /**
     * Authorization here means only that the session reports a logged-in user.
     */
    public boolean isAuthorized() {
        // check if they need to login right here
        return getSessionManager().isLoggedIn();
    }
}
