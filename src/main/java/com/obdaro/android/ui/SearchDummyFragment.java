/*
 * Drives the search overlay that sits above the map, gallery and list pager: a chip search box, a
 * filters panel, a ticker-tape status line and the search options menu. Search, listings, login
 * and drawing events from the bus update the ticker and the action-bar title; the fragment
 * receives them only between onResume and onPause. Chips added or removed in the box are copied
 * into the FiltersManager through onChipAdded and onChipRemoved. resetChipsToMatchFilters goes the
 * other way and rebuilds the chips from the FiltersManager and the last search. The margins of the
 * ticker and the filters panel are set once, after the activity's tab strip has been measured.
 */
package com.obdaro.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.internal.view.SupportMenuItem;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdaro.android.R;
import com.obdaro.android.data.ExtListEnum;
import com.obdaro.android.data.events.ActionBarInfoChangeEvent;
import com.obdaro.android.data.events.ActionBarToggleEvent;
import com.obdaro.android.data.events.DrawChangeEvent;
import com.obdaro.android.data.events.DrawerChangeEvent;
import com.obdaro.android.data.events.FiltersChangedEvent;
import com.obdaro.android.data.events.ListingsChangedEvent;
import com.obdaro.android.data.events.ListingsSortEvent;
import com.obdaro.android.data.events.LoadingEvent;
import com.obdaro.android.data.events.LoginResultEvent;
import com.obdaro.android.data.events.LogoutResultEvent;
import com.obdaro.android.data.events.SaveSearchEvent;
import com.obdaro.android.data.events.SavedSearchChangedEvent;
import com.obdaro.android.data.events.SearchCancelRequestEvent;
import com.obdaro.android.data.events.SearchCancelResultEvent;
import com.obdaro.android.data.events.SearchCompleteEvent;
import com.obdaro.android.data.events.SearchFailedEvent;
import com.obdaro.android.data.events.SearchParserStartEvent;
import com.obdaro.android.data.events.SearchRequestEvent;
import com.obdaro.android.data.events.SearchStartedEvent;
import com.obdaro.android.data.metrics.GoogleAnalyticEvent;
import com.obdaro.android.data.search.SearchResult;
import com.obdaro.android.data.search.listings.Search;
import com.obdaro.android.data.search.listings.SearchData;
import com.obdaro.android.data.search.listings.filters.ChipFilter;
import com.obdaro.android.data.search.listings.filters.ChipFilter.ChipType;
import com.obdaro.android.data.search.listings.filters.MultilistValueContainer;
import com.obdaro.android.data.search.listings.filters.SearchFilter;
import com.obdaro.android.data.search.listings.filters.SearchFilterOption;
import com.obdaro.android.data.search.listings.filters.SearchFilterValue;
import com.obdaro.android.data.session.UserAuthority;
import com.obdaro.android.db.table.listings.ListingComparatorEnum;
import com.obdaro.android.publishers.FiltersManager;
import com.obdaro.android.publishers.SearchManager;
import com.obdaro.android.util.Log;
import com.obdaro.android.util.thirdparty.chips.ChipAdapter;
import com.obdaro.android.util.thirdparty.chips.ChipTextView;
import com.obdaro.android.util.thirdparty.slidingtabs.SlidingTabLayout;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class SearchDummyFragment extends ViewPagerDummyFragment implements ChipTextView.ChipListener {
    private static final String TAG = SearchDummyFragment.class.getSimpleName();
    /**
     * Bundle key for the pager tab to start on; getActionBarInfo treats a missing key or a
     * negative value as absent and falls back to the activity's last pager index.
     */
    public static final String ARG_TAB_INDEX = "ARG_TAB_INDEX";  // expects int value
    /**
     * Boolean bundle key; when true, the filters panel opens the first time getActionBarInfo is
     * called with a non-initial request.
     */
    public static final String ARG_SHOW_FILTERS = "ARG_SHOW_FILTERS";
    private SlidingTabLayout tabs;
    /**
     * Filled in by tabLayoutListener as the action-bar height minus the tab height.
     */
    private int filtersViewTopMargin;
    /**
     * Equal to the measured tab height; onActionBarToggleEvent puts it back as the ticker's top
     * margin when the action bar is shown again.
     */
    private int tickerTapeTopMargin;
    private View view;
    private Menu menu;
    private Animation fadeInAnimation, fadeOutAnimation, slideInAnimation;
    private ChipTextView searchBox;
    /**
     * Saved in onPause and restored in onResume; it starts true so the ticker is shown on the
     * first resume.
     */
    private boolean isTickerTapeVisibleOnPause = true;
    /**
     * Set after the startup request to show filters has been honoured, so ARG_SHOW_FILTERS opens
     * the panel only once per fragment instance.
     */
    private boolean filtersAlreadyShown = false;

    /**
     * The tab strip belongs to the activity, so its height is known only after a layout pass. The
     * listener keeps firing until the activity and its support action bar are available, then
     * removes itself so the margins are computed only once.
     */
    private ViewTreeObserver.OnGlobalLayoutListener tabLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if(getDoAppActivity() != null && getDoAppActivity().getSupportActionBar() != null) {
                tabs.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                int abHeight = getDoAppActivity().getSupportActionBar().getHeight();
                int tabHeight = tabs.getMeasuredHeight();

                tickerTapeTopMargin = tabHeight;
                TextView tickerTape = (TextView) view.findViewById(R.id.pager_ticker_tape);
                ViewGroup.MarginLayoutParams tickerTapeParams = (ViewGroup.MarginLayoutParams) tickerTape.getLayoutParams();
                tickerTapeParams.setMargins(0, tickerTapeTopMargin, 0, 0);

                // Example: a 56 px action bar and 48 px tabs put the ticker 48 px down and the
                // filters panel 8 px down.
                filtersViewTopMargin = abHeight - tabHeight;
                LinearLayout filtersView = (LinearLayout) view.findViewById(R.id.filters_view);
                ViewGroup.MarginLayoutParams filtersViewParams = (ViewGroup.MarginLayoutParams) filtersView.getLayoutParams();
                filtersViewParams.setMargins(0, filtersViewTopMargin, 0, 0);

                setTickerTapeMessageVisible(true);
            }
        }
    };
    /**
     * Holds the one loading-dots animation that is currently scheduled; every ticker update and
     * teardown path removes it from the animation handler before replacing or dropping it.
     */
    private Runnable dotsRunnable = null;

    /**
     * Bus callbacks may arrive off the UI thread, so the toast is posted through runOnUiThread.
     */
    @Subscribe
    public void onSavedSearchChange(SavedSearchChangedEvent event) {
        runOnUiThread(new RunnableFragment() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), R.string.search_save_search_saved, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Subscribe
    public void onSearchStartEvent(SearchStartedEvent event) {
        // Starts the animated "searching" message; it runs until a later static message, a cancel
        // or onDestroyView removes dotsRunnable.
        setTickerTapeMessageLoading(R.string.search_ticker_tape_searching);
    }

    @Subscribe
    public void onSearchParserStartEvent(SearchParserStartEvent event) {
        // The parsing message appears only for searches whose result detail level is not full, so
        // full-detail searches keep the searching animation.
        if (!SearchData.ResultDetailLevel.parse(event.getSearchData().getResultType()).isFull()) {
            setTickerTapeMessageLoading(R.string.search_ticker_tape_parsing);
        }
    }

    /**
     * Refreshes the title, then rebuilds the ticker from the server's total count when the last
     * result has a description. It then invalidates the options menu so onPrepareOptionsMenu can
     * update the save and sort items for the new search.
     */
    @Subscribe
    public void onSearchCompleteEvent(final SearchCompleteEvent event) {
        setActionBarInfo();
        SearchResult result = getState().getSearchManager().getLastSearchResult();
        if (result != null && result.getResultDescription() != null) {
            int resultSetSize = result.getResultDescription().getTotalCount();
            updateTickerTapeFromListingManager(resultSetSize);
        }
        getActivity().supportInvalidateOptionsMenu();
    }

    @Subscribe
    public void onSearchCanceledEvent(SearchCancelResultEvent event) {
        // Stops the dots animation before clearing; otherwise its next tick would write the
        // loading text back.
        if (dotsRunnable != null) {
            getApp().getAnimationHandler().removeCallbacks(dotsRunnable);
        }
        // An empty string clears the ticker text but leaves its visibility unchanged, unlike null,
        // which also hides it.
        setTickerTapeMessage("");
    }

    @Subscribe
    public void onSearchFailedEvent(SearchFailedEvent event) {
        setTickerTapeMessage(R.string.search_ticker_tape_error, event.getMessage(getActivity()));
    }

    @Subscribe
    public void onMapAgnosticSearchStartEvent(SearchMapFragment.MapAgnosticSearchStartEvent event) {
        setTickerTapeMessage(R.string.map_dynamic_search_off);
    }

    @Subscribe
    public void onMapGnosticSearchStartEvent(SearchMapFragment.MapGnosticSearchStartEvent event) {
        setTickerTapeMessage(R.string.map_dynamic_search_on);
    }

    /**
     * After login the last search is run again, if there is one, presumably so results reflect the
     * new session; with no previous search nothing is requested.
     */
    @Subscribe
    public void onLogInEvent(LoginResultEvent event) {
        SearchData lastSearchData = getState().getSearchManager().getLastSearchData();
        if (lastSearchData != null) {
            postToBus(SearchRequestEvent.createForSearchData(lastSearchData));
        }
    }

    @Subscribe
    public void onLogOutEvent(LogoutResultEvent event) {
        // After logout a bounds-based search replaces whatever search was showing.
        postToBus(SearchRequestEvent.createForBounds());
    }

    /**
     * The total in the ticker still comes from the last search result, while the shown count is
     * read fresh from the listings manager inside updateTickerTapeFromListingManager.
     */
    @Subscribe
    public void onListingsChanged(ListingsChangedEvent event) {
        SearchResult result = getState().getSearchManager().getLastSearchResult();
        if (result != null && result.getResultDescription() != null) {
            int resultSetSize = result.getResultDescription().getTotalCount();
            updateTickerTapeFromListingManager(resultSetSize);
        }
    }

    @Subscribe
    public void onLoadingEvent(LoadingEvent event) {
        // Chips are rebuilt only when loading completes and the app state is initialized, since
        // resetChipsToMatchFilters reads the managers held by that state.
        if (LoadingEvent.Type.COMPLETE.equals(event.getType())) {
            if (getApp().getState().isInitialized()) {
                resetChipsToMatchFilters();
            }
        }
    }

    @Subscribe
    public void onDrawChangedEvent(final DrawChangeEvent event) {
        runOnUiThread(new RunnableFragment() {
            @Override
            public void run() {
                // While an area is being prepared or drawn, the text chips and chip filter values
                // are cleared and paging is disabled so swipes do not change tabs mid-drawing.
                // Completing, cancelling or resetting the drawing re-enables paging.
                switch (event.getMode()) {
                    case PREPARE:
                    case START:
                        searchBox.removeAllObjects();
                        getState().getFiltersManager().unsetAllChipFilterValues();
                        getActivity().findViewById(R.id.viewpager).setEnabled(false);
                        break;
                    case COMPLETE:
                    case CANCEL:
                    case RESET:
                        getActivity().findViewById(R.id.viewpager).setEnabled(true);
                        break;
                }
            }
        });
    }

    @Subscribe
    public void onActionBarToggleEvent(final ActionBarToggleEvent event) {
        runOnUiThread(new RunnableFragment() {
            @Override
            public void run() {
                // TODO this could go in the tickerTape methods
                TextView tickerTape = (TextView) view.findViewById(R.id.pager_ticker_tape);
                ViewGroup.MarginLayoutParams tickerTapeParams = (ViewGroup.MarginLayoutParams) tickerTape.getLayoutParams();
                // With the action bar hidden the ticker moves to the top edge; showing it again
                // restores the margin measured by tabLayoutListener.
                if (event.isShowActionBar()) {
                    tickerTapeParams.setMargins(0, tickerTapeTopMargin, 0, 0);
                } else {
                    tickerTapeParams.setMargins(0, 0, 0, 0);
                }
            }
        });
    }

    /**
     * Each of the three builders creates a bundle when given null and sets the tab index only when
     * the caller has not already chosen one, so an explicit index always wins. The same bundle is
     * returned so calls can be chained.
     */
    public static Bundle createArgumentForMapView(Bundle args) {
        if(args == null) {
            args = new Bundle();
        }
        if (!args.containsKey(ARG_TAB_INDEX)) {
            args.putInt(ARG_TAB_INDEX, SearchViewPagerAdapter.INDEX_MAP);
        }
        return args;
    }
    public static Bundle createArgumentForGalleryView(Bundle args) {
        if(args == null) {
            args = new Bundle();
        }
        if (!args.containsKey(ARG_TAB_INDEX)) {
            args.putInt(ARG_TAB_INDEX, SearchViewPagerAdapter.INDEX_GALLERY);
        }
        return args;
    }

    public static Bundle createArgumentForListView(Bundle args) {
        if(args == null) {
            args = new Bundle();
        }
        if (!args.containsKey(ARG_TAB_INDEX)) {
            args.putInt(ARG_TAB_INDEX, SearchViewPagerAdapter.INDEX_LIST);
        }
        return args;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Options menu participation is enabled before inflation so onCreateOptionsMenu and
        // onPrepareOptionsMenu run for this fragment.
        setHasOptionsMenu(true);
        view = inflater.inflate(R.layout.search_overlay, container, false);

        fadeInAnimation = AnimationUtils.loadAnimation(getApp().getApplicationContext(), R.anim.abc_fade_in);
        fadeOutAnimation = AnimationUtils.loadAnimation(getApp().getApplicationContext(), R.anim.abc_fade_out);
        slideInAnimation = AnimationUtils.loadAnimation(getApp().getApplicationContext(), R.anim.abc_slide_in_top);
        // The tab strip is looked up on the activity, not on this fragment's view, so the activity
        // layout must already contain it when this runs.
        tabs = (SlidingTabLayout) getActivity().findViewById(R.id.tabs);
        tabs.getViewTreeObserver().addOnGlobalLayoutListener(tabLayoutListener);

        ListView filterListView = (ListView) view.findViewById(R.id.filters_list_view);
        filterListView.setAdapter(new FilterListAdapter(getApp(), getDoAppActivity()));
        // Touching the filter list hides the keyboard. Returning false leaves the touch
        // unconsumed, so the list still scrolls and handles clicks.
        filterListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideSoftKeyboard();
                return false;
            }
        });

        // The box rejects duplicate chips, selects a chip on tap instead of deleting it, and never
        // collapses. Chip changes are reported to this fragment as the ChipListener.
        searchBox = (ChipTextView) view.findViewById(R.id.search_box);
        searchBox.allowDuplicates(false);
        searchBox.setChipListener(this);
        searchBox.setTokenClickStyle(ChipTextView.TokenClickStyle.Select);
        searchBox.allowCollapse(false);

        searchBox.setAdapter(new ChipAdapter(getApp().getApplicationContext(), getState(), searchBox));
        // The right-hand compound drawable of the box acts as a paste button; see
        // DrawableTouchPasteListener.
        searchBox.setOnTouchListener(new DrawableTouchPasteListener(DrawableTouchPasteListener.DRAWABLE_RIGHT));
        // Apply button. A my-location chip overrides everything else and starts a near-me search.
        // Otherwise any chip at all marks the next search as a term search after resetting the
        // drawing. Off the map tab the current bounds are cleared so the search is not limited to
        // a stale map area. In every case the panel is hidden and the action is logged.
        view.findViewById(R.id.filters_action_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean useTermOnly = false;
                boolean useMyLocation = false;
                // performCompletion is called before the chips are read, giving the box a chance
                // to complete any pending input first.
                searchBox.performCompletion();
                for (Object object : searchBox.getObjects()) {
                    ChipFilter chip = (ChipFilter) object;
                    ChipType chipType = chip.getChipType();
                    if (chipType.equals(ChipType.MY_LOCATION)) {
                        useMyLocation = true;
                    }
                    // This is set for every chip, including the location chip, so it is true
                    // whenever the box holds at least one chip.
                    useTermOnly = true;
                }
                if (useMyLocation) {
                    postToBus(new DrawChangeEvent(DrawChangeEvent.DrawMode.RESET));
                    postToBus(new SearchMapFragment.MapNearMeSearchRequestEvent());
                    postToBus(new GoogleAnalyticEvent("Search Post", "search cur loc post"));
                } else {
                    if (useTermOnly) {
                        postToBus(new DrawChangeEvent(DrawChangeEvent.DrawMode.RESET));
                        getState().getSearchManager().nextSearchIsTermSearch();
                    }
                    if (!isMapTabCurrentlyVisible()) {
                        getState().getFiltersManager().setCurrentBounds(null, true);
                    }
                    postToBus(new FiltersChangedEvent(true));
                    postToBus(new SearchMapFragment.MapGnosticSearchStartEvent());
                }
                hideFilters();
                postToBus(new GoogleAnalyticEvent("Search Control", "search control apply"));
            }
        });

        view.findViewById(R.id.filters_clear_all_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetAllFilters();
                postToBus(new SearchMapFragment.MapGnosticSearchStartEvent());
                postToBus(new GoogleAnalyticEvent("Search Control", "search reset all"));
            }
        });

        return view;
    }

    /**
     * Joins the filter values of all chips with comma and space, for example "3 beds, Pool". It
     * returns null when there are no chips, which lets setActionBarInfo fall back to another
     * title.
     */
    private String getChipsAsString() {
        String value = null;
        for (Object object : searchBox.getObjects()) {
            ChipFilter chip = (ChipFilter) object;
            if (value == null) {
                value = chip.getFilterValue();
            } else {
                value += ", " + chip.getFilterValue();
            }
        }
        return value;
    }

    /**
     * Values are unset first and then defaults are applied, so only default values remain; the
     * term is emptied before the chips are rebuilt from that state and FiltersChangedEvent is
     * posted.
     */
    private void resetAllFilters() {
        Log.d(TAG, "resetAllFilters()");
        FiltersManager fm = getApp().getState().getFiltersManager();
        fm.unsetAllFilterValues();
        fm.setAllFilterValuesToDefaults();
        fm.setCurrentSearchTerm("");
        resetChipsToMatchFilters();
        postToBus(new FiltersChangedEvent(true));
    }

    /**
     * Rebuilds the search box from the managers. The hint is chosen first: a chip-style hint
     * describing the last search's area (current location, drawn area, map bounds on the map tab,
     * or all listings), else the remote hint text, else the built-in hint. Then one chip is added
     * per chip filter whose value is present in its multilist filter value, followed by one term
     * chip per word of the current search term.
     */
    private void resetChipsToMatchFilters() {
        SearchData lastSearch = null;
        if (getState() != null && getState().getSearchManager() != null) {
            lastSearch = getState().getSearchManager().getLastSearchData();
        }
        if (lastSearch != null) {
            ChipFilter hintChip;
            if (lastSearch.isNearMe()) {
                hintChip = new ChipFilter("Current Location", ChipType.MY_LOCATION);
            } else if (lastSearch.hasShape()) {
                hintChip = new ChipFilter("Drawn Area", ChipType.DRAWN_AREA);
            } else if (isMapTabCurrentlyVisible()) {
                hintChip = new ChipFilter("Map Bounds", ChipType.MAP_BOUNDS);
            } else {
                hintChip = new ChipFilter(getString(R.string.search_type_all_listings), ChipType.ALL_LISTINGS);
            }
            searchBox.setHint(searchBox.createHintSpan(hintChip));
        } else if (getState() != null && getState().getExtList() != null) {
            searchBox.setHint(getState().getExtList().getString(ExtListEnum.SEARCH_HINT));
        } else {
            searchBox.setHint(getResources().getString(R.string.search_hint));
        }

        searchBox.removeAllObjects();

        FiltersManager fm = getState().getFiltersManager();

        List<ChipFilter> chipFilters = fm.getAllChipFilters();

        for (ChipFilter chipFilter : chipFilters) {
            SearchFilterValue sfv = fm.getSearchFilterValue(chipFilter.getFilterId());

            // Only multilist values can hold chip selections; other value types are skipped, so
            // their chip filters never appear in the box.
            if (sfv != null && sfv instanceof MultilistValueContainer) {
                MultilistValueContainer multilistValueContainer = (MultilistValueContainer) sfv;
                List<SearchFilterOption> sfoset = multilistValueContainer.getValues();

                Iterator<SearchFilterOption> sfoIter = sfoset.iterator();

                while (sfoIter.hasNext()) {
                    SearchFilterOption sfo = sfoIter.next();

                    // Null options are skipped because the comparison below dereferences the
                    // option.
                    if (sfo == null) {
                        continue;
                    }
                    if (sfo.getValue().equals(chipFilter.getFilterValue())) {
                        searchBox.addObject(chipFilter);
                    }
                }
            }
        }

        // The term is split into chips only when it is not the drawn-area label and no lasso term
        // is set, so a drawn search never turns its label into text chips.
        if (!fm.getCurrentSearchTerm().equals("Drawn Area") && fm.getLassoTerm().isEmpty()) {
            String searchTerm = fm.getCurrentSearchTerm();

            // Splitting on runs of whitespace after trimming gives, for example, "  red  brick "
            // becomes "red" and "brick". An empty term yields one empty string, which the check
            // inside the loop skips.
            String[] terms = searchTerm.trim().split("\\s+");
            // The term is cleared before the chips are added. If adding a chip reports back
            // through onChipAdded, addFilterForChip then rebuilds the term word by word instead of
            // appending to the old text.
            fm.setCurrentSearchTerm("");
            for (String term : terms) {
                if (!term.equals("")) {
                    ChipFilter termChip = new ChipFilter(term, ChipType.TERM);
                    searchBox.addObject(termChip);

                }

            }
        }
    }

    /**
     * Chips with a filter id become a SearchFilterOption added to that filter's multilist value; a
     * new container is created when the filter has no multilist value yet. Chips without an id and
     * without a reserved-word type extend the free-text search term instead.
     */
    private void addFilterForChip(ChipFilter chip) {
        FiltersManager fm = getState().getFiltersManager(); // might want null checks
        SearchManager sm = getState().getSearchManager();

        if (chip.getFilterId() != null) {
            String filterId = chip.getFilterId();
            String filterValue = chip.getFilterValue();

            SearchFilter sf = fm.getSearchFilterById(filterId);

            // When the id matches no known filter, the chip stays in the box but changes no filter
            // value.
            if (sf != null) {
                UserAuthority ua = getState().getSessionManager().getUserAuthority();

                SearchFilterOption sfo = new SearchFilterOption(filterValue, filterValue,
                        ua, false);

                SearchFilterValue sfv = fm.getSearchFilterValue(filterId);
                MultilistValueContainer chipValueContainer;

                if (sfv != null && sfv instanceof MultilistValueContainer) {
                    chipValueContainer = (MultilistValueContainer) sfv;
                } else {
                    chipValueContainer = new MultilistValueContainer(sf);
                }

                chipValueContainer.addValue(sfo);
                fm.setFilterValue(filterId, chipValueContainer);
            }

        } else {
            if (!chip.getChipType().isReservedWord()) {
                String term = fm.getCurrentSearchTerm();
                // A term equal to the drawn-area label is dropped, so the chip value starts a new
                // term. Otherwise the value is appended with a space, for example "red" plus
                // "brick" gives "red brick".
                if (term.equals("Drawn Area")) {
                    term = null;
                }
                if (term == null) {
                    term = chip.getFilterValue();
                } else {
                    term += " " + chip.getFilterValue();
                }
                fm.setCurrentSearchTerm(term.trim());
            }
        }
    }

    /**
     * Undoes addFilterForChip. For filter chips, each option whose value equals the chip's is
     * removed, and the filter is unset when nothing is left. For text chips, every word equal to
     * the chip is dropped from the term.
     */
    private void removeFilterForChip(ChipFilter chip) {
        FiltersManager fm = getState().getFiltersManager(); // might want null checks
        SearchManager sm = getState().getSearchManager();

        if (chip.getFilterId() != null) {
            String filterId = chip.getFilterId();
            String filterValue = chip.getFilterValue();

            SearchFilter sf = fm.getSearchFilterById(filterId);

            if (sf != null) {
                SearchFilterValue sfv = fm.getSearchFilterValue(filterId);
                MultilistValueContainer chipValueContainer;

                if (sfv != null && sfv instanceof MultilistValueContainer) {
                    chipValueContainer = (MultilistValueContainer) sfv;

                    // make copy because we're modifying the original in the loop
                    List<SearchFilterOption> sfos = new ArrayList<>(chipValueContainer.getSearchFilterOptions());


                    for (SearchFilterOption sfo : sfos) {
                        if (sfo.getValue().equals(filterValue)) {
                            chipValueContainer.removeValue(sfo);
                        }
                    }

                    // An emptied container is unset instead of stored, so the filter counts as
                    // having no value.
                    if (chipValueContainer.getValues().isEmpty()) {
                        fm.unsetFilterValue(filterId);
                    } else {
                        fm.setFilterValue(filterId, chipValueContainer);
                    }

                }
            }
        } else {
            // The term is split on single spaces and rebuilt without the chip's word. Example:
            // "red brick house" with chip "brick" gives "red house ", trimmed to "red house".
            // Every occurrence of the word is removed.
            String chipVal = chip.getFilterValue();
            String newTerm = "";
            String[] terms = fm.getCurrentSearchTerm().split(" ");
            for (String term : terms) {
                if (!term.equals(chipVal)) {
                    newTerm += term + " ";
                }
            }
            fm.setCurrentSearchTerm(newTerm.trim());
        }
    }

    @Override
    public void onChipAdded(Object obj) {
        ChipFilter chip = (ChipFilter) obj;
        ChipType chipType = chip.getChipType();

        Log.d(TAG, "Chip Added: " + ((ChipFilter) obj).getFilterValue());

        // Nothing is done when the application or its context is unavailable; the chip then stays
        // in the box without being applied.
        if (getApp() == null || getApp().getApplicationContext() == null) {
            return;
        }
        Context context = getApp().getApplicationContext();

        int maxChips = getState().getExtList().getMaxChipFilters();
        List<Object> objects = searchBox.getObjects();
        // The count includes the chip just added, because the box already holds it when this
        // callback runs.
        if (objects.size() > maxChips && !chipType.equals(ChipType.TERM)) {
            hideSoftKeyboard();
            Toast.makeText(context, context.getString(R.string.filters_too_many_chips, maxChips)
                    , Toast.LENGTH_LONG).show();
            searchBox.removeObject(chip);
        } else {
            // reserved word chips and other chips exclude each other
            if (!chipType.isReservedWord()) {
                for (Object object : objects) {
                    ChipFilter existingChip = (ChipFilter) object;
                    if (existingChip.getChipType().isReservedWord()) {
                        searchBox.removeObject(existingChip);
                    }
                }
            } else {
                for (Object object : objects) {
                    ChipFilter existingChip = (ChipFilter) object;
                    if (!existingChip.getChipType().isReservedWord()) {
                        searchBox.removeObject(existingChip);
                        // Removing a text chip also clears the whole free-text term, so a
                        // reserved-word chip never combines with typed terms.
                        getState().getFiltersManager().setCurrentSearchTerm("");
                    }
                }
            }
            addFilterForChip(chip);
        }
    }

    @Override
    public void onChipRemoved(Object obj) {
        ChipFilter chip = (ChipFilter) obj;

        Log.d(TAG, "Chip Removed: " + chip.getFilterValue());
        removeFilterForChip(chip);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onResume() {
        super.onResume();
        // Bus registration is paired with unregister in onPause, so none of the subscriber methods
        // run while the fragment is paused.
        register(this);

        if (getState() != null) {
            FiltersManager fm = getState().getFiltersManager();
            SearchManager sm = getState().getSearchManager();
            if (fm != null && sm != null) {
                // A pending geo query term is consumed once. Any running search is cancelled, the
                // filters are reset to that term alone, the next search is marked as a term search
                // and the panel opens. The term is then cleared so a later resume does not apply
                // it again.
                String geoTerm = sm.getGeoQueryTerm();
                if (geoTerm != null) {
                    postToBus(new SearchCancelRequestEvent());
                    fm.reset();
                    fm.setCurrentSearchTerm(geoTerm);
                    sm.nextSearchIsTermSearch();
                    showFilters();
                    sm.setGeoQueryTerm(null);
                }
                // The chips are rebuilt only once the state is initialized; until then
                // onLoadingEvent does it when loading completes.
                if (!getApp().getState().isInitialized()) {
                    Log.i("LOGAN", "Logan - Search Dummy Fragment not initialized");
                } else {
                    resetChipsToMatchFilters();
                }
            }
        }


        if (view != null) {
            ListView filterListView = (ListView) view.findViewById(R.id.filters_list_view);

            // The filter list is refreshed on each resume so it reflects filter values changed
            // while the fragment was paused.
            FilterListAdapter adapter = ((FilterListAdapter) filterListView.getAdapter());
            adapter.notifyDataSetChanged();
        }

        setTickerTapeMessageVisible(isTickerTapeVisibleOnPause);
        setActionBarInfo();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onPause() {
        super.onPause();
        // The ticker's visibility is recorded before it is hidden, so onResume can restore exactly
        // what the user saw.
        isTickerTapeVisibleOnPause = isTickerTapeVisible();
        setTickerTapeMessageVisible(false);

        // The current pager tab is stored in the activity; getActionBarInfo reads it back when no
        // tab index argument is given.
        if(getDoAppActivity() != null && getDoAppActivity() instanceof BaseActivity) {
            BaseActivity baseActivity = (BaseActivity)getDoAppActivity();
            int currentViewPagerIndex = baseActivity.getCurrentViewPager().getCurrentItem();
            baseActivity.setLastViewPagerIndex(currentViewPagerIndex);
        }

        unregister(this);
    }

    @Override
    public void onDestroyView() {
        // The dots animation is stopped before the view goes away, since each tick looks up the
        // ticker inside that view.
        if (dotsRunnable != null) {
            getApp().getAnimationHandler().removeCallbacks(dotsRunnable);
        }
        super.onDestroyView();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        activity.setProgressBarIndeterminate(true);
    }

    /**
     * Returns true only when ARG_SHOW_FILTERS is set and the panel has not yet been opened for
     * that request.
     */
    public boolean isShowFiltersAtStartup() {
        boolean result = false;

        boolean showFilters = false;

        Bundle args = getArguments();
        if (args != null) {
            showFilters = args.getBoolean(ARG_SHOW_FILTERS, false);
        }
        return result || (showFilters && !filtersAlreadyShown);
    }

    /**
     * Uses the search's own title when it has one, with no subtitle. Otherwise the title comes
     * from the first match in this order: drawn shape, near me, favorites, remote saved search,
     * hyperlink search, my listings, map bounds, chip text, generic search. Only the favorites,
     * saved, hyperlink and my-listings titles suppress the subtitle. The subtitle combines the
     * property type name and the active filters. With no last search, only the generic search
     * title is shown.
     */
    public void setActionBarInfo() {
        String title = "";
        String subtitle = "";
        boolean showSubTitle = false;
        SearchManager searchManager = getState().getSearchManager();
        if (searchManager != null && searchManager.getLastSearchData() != null) {
            SearchData searchData = searchManager.getLastSearchData();
            title = searchData.getTitle();
            if(title == null) {
                showSubTitle = true;
            }
            if (title == null) {
                String chips = getChipsAsString();
                if (searchData.hasShape()) {
                    title = getResources().getString(R.string.search_type_shape_title);
                } else if (searchData.isNearMe()) {
                    title = getResources().getString(R.string.search_type_nearme_title);
                } else if (searchData.isFavorite()) {
                    title = getString(R.string.menu_item_favorites);
                    showSubTitle = false;
                } else if (searchData.isRetsSavedSearch()) {
                    title = getState().getExtList().getString(ExtListEnum.REMOTE_SAVED_SEARCH_NAME);
                    showSubTitle = false;
                } else if (searchData.isHyperlinkSearch()) {
                    title = getState().getExtList().getString(ExtListEnum.REMOTE_SAVED_SEARCH_NAME);
                    showSubTitle = false;
                } else if (searchData.isMyListings()) {
                    title = getString(R.string.menu_item_mylistings);
                    showSubTitle = false;
                } else if (searchData.hasBounds()) {
                    title = getString(R.string.search_type_map_bounds);
                } else if (chips != null) {
                    title = chips;
                } else {
                    title = getResources().getString(R.string.menu_search);
                }
            }
            if(showSubTitle) {
                subtitle = searchData.getPropType().getName() + " - " + searchData.getActiveFiltersAppliedString(getActivity());
            }
            setActionBarInfo(title, subtitle);
        }
        else {
            setActionBarInfo(R.string.menu_search);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Nothing is changed before the view exists.
        if (view != null) {
            final View filters = view.findViewById(R.id.filters_view);

            SupportMenuItem helpMenuItem = (SupportMenuItem) menu.findItem(R.id.menu_search_help);
            SupportMenuItem sortMenuItem = (SupportMenuItem) menu.findItem(R.id.menu_search_list_sort);
            SupportMenuItem searchMenuItem = (SupportMenuItem) menu.findItem(R.id.menu_search);

            // While the filters panel is open, the search item shows a close icon and sorting is
            // hidden. Help appears only if the remote list provides a support URL. When the panel
            // is closed, help is hidden, sorting shows on every tab but the map, and the search
            // icon returns.
            if (filters.getVisibility() == View.VISIBLE) {
                if (helpMenuItem != null) {
                    if (getState().getExtList().getSearchSupportUrl() != null) {
                        helpMenuItem.setVisible(true);
                    } else {
                        helpMenuItem.setVisible(false);
                    }
                }
                if (sortMenuItem != null) {
                    sortMenuItem.setVisible(false);
                }
                if (searchMenuItem != null) {
                    searchMenuItem.setIcon(getResources().getDrawable(R.drawable.ic_menu_close_clear_cancel));
                }
            } else {
                if (helpMenuItem != null) {
                    helpMenuItem.setVisible(false);
                }
                if (sortMenuItem != null) {
                    if (isMapTabCurrentlyVisible()) {
                        sortMenuItem.setVisible(false);
                    } else {
                        sortMenuItem.setVisible(true);
                    }
                }
                if (searchMenuItem != null) {
                    searchMenuItem.setIcon(getResources().getDrawable(R.drawable.ic_menu_search));
                }
            }
            SupportMenuItem saveMenuItem = (SupportMenuItem) menu.findItem(R.id.menu_search_save_search);
            if (saveMenuItem != null) {
                SearchData lastSearch = getState().getSearchManager().getLastSearchData();
                // Saving is offered only for searches that are not already stored or fixed lists:
                // remote saved searches, hyperlink searches, my listings and favorites hide the
                // save item.
                if (lastSearch != null &&
                        (lastSearch.isRetsSavedSearch() || lastSearch.isHyperlinkSearch()
                                || lastSearch.isMyListings() || lastSearch.isFavorite())) {
                    saveMenuItem.setEnabled(false);
                    saveMenuItem.setVisible(false);
                } else {
                    saveMenuItem.setEnabled(true);
                    saveMenuItem.setVisible(true);
                }
            }

            super.onPrepareOptionsMenu(menu);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is always inflated, but listeners are attached only when the view exists,
        // because the search item's listener captures the filters view from it.
        inflater.inflate(R.menu.search, menu);
        if (view != null) {
            final View filters = view.findViewById(R.id.filters_view);

            SupportMenuItem helpMenuItem = (SupportMenuItem) menu.findItem(R.id.menu_search_help);
            if (helpMenuItem != null) {
                // The URL is captured when the menu is created, so a support URL that changes
                // later is picked up only when the menu is created again.
                final String url = getState().getExtList().getSearchSupportUrl();
                if (url != null) {
                    helpMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            postToBus(new GoogleAnalyticEvent("Search Control", "search help"));
                            Intent intent = new Intent(getActivity(), WebLoaderFragmentActivity.class);
                            Bundle args = new Bundle();
                            args.putString(WebLoaderFragment.EXTRA_URL, url);
                            intent.putExtras(args);
                            getActivity().startActivity(intent);
                            return true;
                        }
                    });
                }
            }

            SupportMenuItem searchMenuItem = (SupportMenuItem) menu.findItem(R.id.menu_search);
            if (searchMenuItem != null) {
                searchMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // The search item toggles the filters panel based on whether its view is
                        // currently gone.
                        if (filters.getVisibility() == View.GONE) {
                            showFilters();
                            postToBus(new GoogleAnalyticEvent("Main Nav Controls", "search control tapped"));
                        } else {
                            hideFilters();
                            postToBus(new GoogleAnalyticEvent("Search Control", "search control cancel"));
                        }
                        return true;
                    }

                });
            }

            SupportMenuItem saveMenuItem = (SupportMenuItem) menu.findItem(R.id.menu_search_save_search);
            if (saveMenuItem != null) {
                saveMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        boolean handled = false;
                        // Unauthorized users get the favorites manager's unauthorized event posted
                        // and the click reports as handled. Otherwise a dialog asks for a name and
                        // the click returns false.
                        if(!getState().getFavoritesManager().isAuthorized()) {
                            postToBus(getState().getFavoritesManager().getUnauthorizedExceptionSavedSearch());
                            handled = true;
                        } else {

                            final Search search = getState().getSearchManager().getLastSearch();
                            if (search == null) {
                                Toast.makeText(getActivity(), R.string.search_save_search_no_last_search, Toast.LENGTH_SHORT).show();
                            } else {
                                final View view = getLayoutInflater(null).inflate(R.layout.save_search_dialog, null);
                                AlertDialog ad =
                                        new AlertDialog.Builder(getActivity())
                                                .setView(view)
                                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        EditText nameEditText = (EditText) view.findViewById(R.id.save_search_dialog_name);
                                                        // The trimmed name and the search captured when the
                                                        // dialog was opened are posted; a search finished
                                                        // while the dialog is open is not the one saved.
                                                        postToBus(new SaveSearchEvent(nameEditText.getText().toString().trim(), search));
                                                        postToBus(new GoogleAnalyticEvent("Search Control", "search save search"));
                                                        dialog.dismiss();
                                                    }
                                                })
                                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {

                                                        dialog.dismiss();
                                                    }
                                                })
                                                .create();
                                ad.show();
                                // The positive button is fetched after show(), since the dialog
                                // creates its buttons when it is first shown. It starts disabled
                                // and is enabled only while the trimmed name is non-empty, so
                                // blank names can't be saved.
                                final EditText editText = (EditText) view.findViewById(R.id.save_search_dialog_name);
                                final Button b = ad.getButton(AlertDialog.BUTTON_POSITIVE);
                                b.setEnabled(false);
                                editText.addTextChangedListener(new TextWatcher() {
                                    @Override
                                    public void onTextChanged(CharSequence s, int start,
                                                              int before, int count) {
                                    }

                                    @Override
                                    public void beforeTextChanged(CharSequence s,
                                                                  int start, int count, int after) {
                                    }

                                    @Override
                                    public void afterTextChanged(Editable s) {
                                        if (editText.getText().toString().trim().length() > 0) {
                                            b.setEnabled(true);
                                        } else {
                                            b.setEnabled(false);
                                        }
                                    }
                                });

                                editText.requestFocus();
                                runOnUiThread(new RunnableFragment() {
                                    @Override
                                    public void run() {
                                        // The keyboard is requested 300 ms after focus, giving the
                                        // dialog time to appear before the input method is asked
                                        // to show.
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                showSoftKeyboard(editText);
                                            }
                                        }, 300);
                                    }
                                });
                            }
                        }
                        return handled;
                    }
                });
            }
            SupportMenuItem sortListMenuItem = (SupportMenuItem) menu.findItem(R.id.menu_search_list_sort);
            if (sortListMenuItem != null) {
                // The value is fixed when the menu is created and only chooses the analytics label.
                final boolean isGallery = getCurrentViewPagerIndex() == SearchViewPagerAdapter.INDEX_GALLERY;
                final MenuItem sortPriceAsc = menu.findItem(R.id.menu_search_sort_price_asc);
                final MenuItem sortPriceDesc = menu.findItem(R.id.menu_search_sort_price_desc);
                final MenuItem sortDateAsc = menu.findItem(R.id.menu_search_sort_time_asc);
                final MenuItem sortDateDesc = menu.findItem(R.id.menu_search_sort_time_desc);
                final MenuItem sortStatusDesc = menu.findItem(R.id.menu_search_sort_status_desc);
                final MenuItem sortStatusAsc = menu.findItem(R.id.menu_search_sort_status_asc);

                // Each sort item posts its comparator, checks itself and logs a gallery or list
                // label. Returning false leaves the click unconsumed, so normal menu handling
                // still runs.
                sortPriceAsc.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        postToBus(new ListingsSortEvent(ListingComparatorEnum.PRICE_ASC));
                        item.setChecked(true);
                        if (isGallery) {
                            postToBus(new GoogleAnalyticEvent("Gallery Controls", "gallery sort price ascend"));
                        } else {
                            postToBus(new GoogleAnalyticEvent("List Controls", "list sort price ascend"));
                        }
                        return false;
                    }
                });

                sortPriceDesc.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        postToBus(new ListingsSortEvent(ListingComparatorEnum.PRICE_DESC));
                        item.setChecked(true);
                        if (isGallery) {
                            postToBus(new GoogleAnalyticEvent("Gallery Controls", "gallery sort price descend"));

                        } else {
                            postToBus(new GoogleAnalyticEvent("List Controls", "list sort price descend"));
                        }
                        return false;
                    }
                });

                sortDateAsc.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        postToBus(new ListingsSortEvent(ListingComparatorEnum.DATE_ASC));
                        item.setChecked(true);
                        if (isGallery) {
                            postToBus(new GoogleAnalyticEvent("Gallery Controls", "gallery sort old to new"));
                        } else {
                            postToBus(new GoogleAnalyticEvent("List Controls", "list sort old to new"));
                        }
                        return false;
                    }
                });

                sortDateDesc.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        postToBus(new ListingsSortEvent(ListingComparatorEnum.DATE_DESC));
                        item.setChecked(true);
                        if (isGallery) {
                            postToBus(new GoogleAnalyticEvent("Gallery Controls", "gallery sort new to old"));
                        } else {
                            postToBus(new GoogleAnalyticEvent("List Controls", "list sort new to old"));
                        }
                        return false;
                    }
                });

                sortStatusDesc.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        postToBus(new ListingsSortEvent(ListingComparatorEnum.STATUS_DESC));
                        item.setChecked(true);
                        if (isGallery) {
                            postToBus(new GoogleAnalyticEvent("Gallery Controls", "gallery sort active first"));
                        } else {
                            postToBus(new GoogleAnalyticEvent("List Controls", "list sort active first"));
                        }
                        return false;
                    }
                });

                sortStatusAsc.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        postToBus(new ListingsSortEvent(ListingComparatorEnum.STATUS_ASC));
                        item.setChecked(true);
                        if (isGallery) {
                            postToBus(new GoogleAnalyticEvent("Gallery Controls", "gallery sort inactive first"));
                        } else {
                            postToBus(new GoogleAnalyticEvent("List Controls", "list sort inactive first"));
                        }
                        return false;
                    }
                });
                // Falls back to newest-first when the listings manager is unavailable; otherwise
                // the persisted comparator decides which sort item starts checked.
                ListingComparatorEnum lce = ListingComparatorEnum.DATE_DESC;
                if (getState() != null && getState().getListingsManager() != null) {
                    lce = getState().getListingsManager().getPersistedListingComparatorEnum();
                }

                switch (lce) {
                    case PRICE_ASC:
                        sortPriceAsc.setChecked(true);
                        break;
                    case PRICE_DESC:
                        sortPriceDesc.setChecked(true);
                        break;
                    case DATE_DESC:
                        sortDateDesc.setChecked(true);
                        break;
                    case DATE_ASC:
                        sortDateAsc.setChecked(true);
                        break;
                    case STATUS_DESC:
                        sortStatusDesc.setChecked(true);
                        break;
                    case STATUS_ASC:
                        sortStatusAsc.setChecked(true);
                        break;
                }
            }
            // Kept only when the view existed, so getMenu returns null until a menu has been
            // created with a view present.
            this.menu = menu;
        }
    }

    @Override
    public ActionBarInfoChangeEvent getActionBarInfo(DoAppActivityInterface activity, boolean initialRequest) {
        // The startup request to show filters is honoured only on non-initial requests, and
        // filtersAlreadyShown keeps it to one opening.
        if (!initialRequest && isShowFiltersAtStartup()) {
            showFilters();
            filtersAlreadyShown = true;
        }
        BaseActivity baseActivity = null;
        if(activity != null && activity instanceof BaseActivity) {
            baseActivity = (BaseActivity)activity;
        }
        Integer startIndex;

        Bundle args = getArguments();
        if(args != null) {
            // An argument index of zero or more wins; -1, the default for a missing key, falls
            // back to the activity's stored last pager index.
            int argTabIndex = args.getInt(ARG_TAB_INDEX, -1);
            if(argTabIndex > -1) {
                startIndex = argTabIndex;
            } else {
                startIndex = baseActivity.getLastViewPagerIndex();
            }
        } else {
            startIndex = baseActivity.getLastViewPagerIndex();
        }

        // Only the start tab index is supplied; the other fields of the event are left false or
        // null.
        return ActionBarInfoChangeEvent.create(false, null, null, startIndex, null);
    }

    public Menu getMenu() {
        return menu;
    }

    /**
     * Returns false when the view or the filters panel is missing, as well as when the panel is
     * hidden.
     */
    public boolean isFiltersShown() {
        boolean result = false;
        if (view != null) {
            View filters = view.findViewById(R.id.filters_view);
            if (filters != null) {
                if (filters.getVisibility() == View.VISIBLE) {
                    result = true;
                }
            }
        }
        return result;
    }

    public void showFilters() {
        postToBus(new GoogleAnalyticEvent("Search Screen"));

        Search lastSearch = getState().getSearchManager().getLastSearch();
        if (lastSearch != null && lastSearch.getSearchData() != null) {
            SearchData searchData = lastSearch.getSearchData();
            // Favorites, my listings, remote saved searches and hyperlink searches reset all
            // filters to defaults before the panel opens.
            if (searchData.isFavorite()
                    || searchData.isMyListings()
                    || searchData.isRetsSavedSearch()
                    || searchData.isHyperlinkSearch()) {
                resetAllFilters();
            }
        }

        resetChipsToMatchFilters();
        // Invalidating the menu lets onPrepareOptionsMenu switch the search item to its close icon
        // and hide sorting.
        getActivity().supportInvalidateOptionsMenu();
        // If the activity is not a NavDrawerActivity or has no action bar, the cast or the calls
        // throw and the action-bar and drawer steps are skipped; the panel still opens.
        try {
            ActionBar actionBar = ((NavDrawerActivity) getActivity()).getSupportActionBar();
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            postToBus(DrawerChangeEvent.closeDrawer(true));
        } catch (Exception e) {

        }
        View filters = view.findViewById(R.id.filters_view);
        filters.setVisibility(View.VISIBLE);
        filters.startAnimation(fadeInAnimation);
        // The ticker is hidden while the panel covers the pager and shown again by hideFilters.
        setTickerTapeMessageVisible(false);
    }

    public void hideFilters() {
        // The keyboard is hidden first so it does not stay open over the pager once the panel is
        // gone.
        hideSoftKeyboard();
        getActivity().supportInvalidateOptionsMenu();
        try {
            ActionBar actionBar = ((NavDrawerActivity) getActivity()).getSupportActionBar();
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            postToBus(DrawerChangeEvent.closeDrawer(false));
        } catch (Exception e) {

        }
        View filters = view.findViewById(R.id.filters_view);
        filters.startAnimation(fadeOutAnimation);
        filters.setVisibility(View.GONE);
        setTickerTapeMessageVisible(true);
    }

    /**
     * Shows the message at once, then replaces any earlier animation with a runnable that redraws
     * it every 100 ms with a cycling dot suffix. The counter starts at 1 and advances modulo 4,
     * giving ".", "..", "...", then no dots, then ".", and so on.
     */
    public void setTickerTapeMessageLoading(final int stringResource, final Object... subs) {
        setTickerTapeMessage(stringResource, subs);
        final Handler animationHandler = getApp().getAnimationHandler();

        // Clear previous loading messages
        if (dotsRunnable != null) {
            animationHandler.removeCallbacks(dotsRunnable);
        }
        dotsRunnable = new Runnable() {
            private int count = 1;

            @Override
            public void run() {
                runOnUiThread(new RunnableFragment() {
                    @Override
                    public void run() {
                        String dots = "";
                        for (int i = 0; i < count; i++) {
                            dots += ".";
                        }
                        setTickerTapeMessage(getString(stringResource, subs) + dots);
                        count = (count + 1) % 4;
                    }
                });
                // The runnable reschedules itself until removeCallbacks drops it, which happens on
                // the next static message, a cancel or onDestroyView.
                if (!Thread.currentThread().isInterrupted()) {
                    animationHandler.postDelayed(dotsRunnable, 100);
                }
            }
        };
        animationHandler.postDelayed(dotsRunnable, 100);
    }

    /**
     * Stops the dots animation so it does not overwrite this static message. When the fragment is
     * not attached to an activity, nothing is shown.
     */
    public void setTickerTapeMessage(final int stringResource, final Object... subs) {
        Activity activity = getActivity();
        if (activity != null) {
            if (dotsRunnable != null) {
                getApp().getAnimationHandler().removeCallbacks(dotsRunnable);
            }
            setTickerTapeMessage(activity.getString(stringResource, subs));
        }
    }

    public void setTickerTapeMessage(final String message) {
        runOnUiThread(new RunnableFragment() {
            @Override
            public void run() {
                final TextView tickerTape = (TextView) view.findViewById(R.id.pager_ticker_tape);
                if (tickerTape != null) {
                    // Null hides the ticker and clears it; a blank message clears the text but
                    // keeps its visibility; any other text is shown and makes the ticker visible.
                    if (message == null) {
                        tickerTape.setText("");
                        tickerTape.setVisibility(View.GONE);
                    } else if (message.trim().length() == 0) {
                        tickerTape.setText("");
                    } else {
                        tickerTape.setText(message);
                        tickerTape.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    public void getTickerTapeMessage() {
        TextView tickerTape = (TextView) view.findViewById(R.id.pager_ticker_tape);
        tickerTape.getText();
    }

    /**
     * Showing slides the ticker in; hiding sets a fade-out animation just before the view is set
     * to gone.
     */
    public void setTickerTapeMessageVisible(final boolean show) {
        runOnUiThread(new RunnableFragment() {
            @Override
            public void run() {
                final View ticker = view.findViewById(R.id.pager_ticker_tape);
                if (show) {
                    ticker.setVisibility(View.VISIBLE);
                    ticker.setAnimation(slideInAnimation);
                } else {
                    ticker.setAnimation(fadeOutAnimation);
                    ticker.setVisibility(View.GONE);
                }
            }
        });
    }

    public boolean isTickerTapeVisible() {
        return view.findViewById(R.id.pager_ticker_tape).getVisibility() == View.VISIBLE;
    }

    /**
     * Builds the ticker from the loaded count and the larger of that count and the total. Example:
     * 50 loaded of 120 gives a maximum of 120. On the map tab the wording depends on whether the
     * configured maximum result count equals SearchData.RETURN_RESULT_COUNT. On the gallery and
     * list tabs the current range, such as "1-50", is shown with 120, using the end-of-results
     * wording only when the range ends exactly at 120.
     */
    private void updateTickerTapeFromListingManager(int resultSetSize) {
        int numListings = getState().getListingsManager().getListings().size();
        Log.d(TAG, "Showing " + numListings + " of " + resultSetSize);

        int max = Math.max(numListings, resultSetSize);
        int maxResultSetSize = getState().getExtList().getMaxSearchResultCount();
        int item = getCurrentViewPagerIndex();
        // Any other index leaves the ticker unchanged.
        switch (item) {
            case SearchViewPagerAdapter.INDEX_MAP:
                if (numListings == 0) {
                    setTickerTapeMessage(R.string.search_ticker_tape_no_results);
                } else if (SearchData.RETURN_RESULT_COUNT == maxResultSetSize) {
                    setTickerTapeMessage(R.string.search_ticker_tape_results, numListings, max);
                } else {
                    setTickerTapeMessage(R.string.search_ticker_tape_results_agnostic, numListings, max);
                }
                break;
            case SearchViewPagerAdapter.INDEX_GALLERY:
            case SearchViewPagerAdapter.INDEX_LIST:
                if (numListings == 0) {
                    setTickerTapeMessage(R.string.search_ticker_tape_no_results);
                } else {
                    Pair<Integer, Integer> range = getState().getListingsManager().getCurrentListingRange();
                    String rangeString = String.valueOf(range.first) + "-" + String.valueOf(range.second);
                    if (range.second != max) {
                        setTickerTapeMessage(R.string.search_ticker_tape_results_list_view, rangeString, max);
                    } else {
                        setTickerTapeMessage(R.string.search_ticker_tape_results_list_view_end, rangeString, max);
                    }
                }
                break;
        }
    }

    private int getCurrentViewPagerIndex() {
        // Assumes the hosting activity is a BaseActivity; every caller that depends on the current
        // tab goes through this cast.
        BaseActivity activity = (BaseActivity) getDoAppActivity();
        return activity.getCurrentViewPager().getCurrentItem();
    }

    private boolean isMapTabCurrentlyVisible() {
        return getCurrentViewPagerIndex() == SearchViewPagerAdapter.INDEX_MAP;
    }

    /**
     * Turns a tap on one compound drawable of the search box into a paste. The direction is an
     * index into getCompoundDrawables, whose array order is left, top, right, bottom, matching
     * these constants.
     */
    private class DrawableTouchPasteListener implements View.OnTouchListener {
        private static final int DRAWABLE_LEFT = 0;
        private static final int DRAWABLE_TOP = 1;
        private static final int DRAWABLE_RIGHT = 2;
        private static final int DRAWABLE_BOTTOM = 3;

        private final int direction;

        private DrawableTouchPasteListener(int direction) {
            this.direction = direction;
        }

        @Override
        public boolean onTouch(final View v, final MotionEvent event) {
            if (v instanceof ChipTextView) {
                ChipTextView view = (ChipTextView) v;
                // Only the finger-up event is checked, so a press-and-release on the drawable
                // pastes once. Example: with the view's right edge at 1000 and a 64 px drawable, a
                // release at raw x 936 or more pastes. Other touches return false so the box
                // handles them normally.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (event.getRawX() >= (view.getRight() - view.getCompoundDrawables()[direction].getBounds().width())) {
                        pasteText(view);
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Reads only the first item of the primary clip and adds each whitespace-separated word as
         * a TERM chip.
         */
        private void pasteText(final ChipTextView view) {
            ClipboardManager clipboard = (ClipboardManager)
                    getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

            if (clipboard.hasPrimaryClip()) {
                ClipData.Item item = (clipboard.getPrimaryClip()).getItemAt(0);
                CharSequence text = item.getText();
                // clips without text (e.g. a URI) have nothing to paste
                if (text != null) {
                    // Leading whitespace produces an empty first element, for example "  red
                    // brick" gives "", "red", "brick"; the empty part is skipped below.
                    String[] strings = text.toString().split("\\s+");
                    for (String string : strings) {
                        if (string.length() == 0) continue;
                        ChipFilter termChip = new ChipFilter(string, ChipType.TERM);
                        view.addObject(termChip);
                    }
                }
            }
        }
    }
}
