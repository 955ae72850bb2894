/*
 * Runs Robolectric tests end to end, from the launcher through MainActivity, against a local
 * server started by AppHost. The tests tap views and menu items the way a user would, then wait on
 * the app state's search manager and listings manager. startToSearch opens most tests: it launches
 * the app, skips the login pager, lets the map's first search land, and clears the search box and
 * filters. A search is detected as finished when getLastSearchResult returns a non-null object
 * that is not the one seen before the action. Helpers read what the list, gallery and map pages
 * draw. Tests that change settings that outlast the test, such as sort order, filters and the
 * server's EXT values, put them back before they end.
 */
package com.obdaro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.obdaro.android.data.search.listings.filters.ChipFilter;
import com.obdaro.android.db.table.listings.Listing;
import com.obdaro.android.ui.LoginDummyFragment;
import com.obdaro.android.ui.MainActivity;
import com.obdaro.android.ui.SearchDummyFragment;
import com.obdaro.android.ui.SearchGalleryFragment;
import com.obdaro.android.ui.SearchListFragment;
import com.obdaro.android.ui.SearchMapFragment;
import com.obdaro.android.util.thirdparty.chips.ChipTextView;

import com.obdaro.android.data.search.listings.filters.SearchFilter;
import com.obdaro.android.data.search.listings.PropertyType;
import com.obdaro.android.data.search.listings.SearchData;
import com.obdaro.android.data.search.listings.filters.SearchFilterOption;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.obdaro.android.ui.ListingDetailsFragment;
import com.obdaro.android.ui.ListingDetailsFragmentActivity;
import com.obdaro.android.ui.ObservableScrollView;
import com.obdaro.android.ui.PhotoGalleryActivity;

import com.obdaro.ads.calculator.calculate.CalculateActivity;
import com.obdaro.ads.calculator.calculate.Constants;
import com.obdaro.android.ui.ShowOnMapFragment;
import com.obdaro.android.ui.SingleFragmentActivity;
import com.obdaro.android.ui.WebLoaderFragment;
import com.obdaro.android.ui.WebLoaderFragmentActivity;

import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import android.widget.EditText;
import android.widget.Spinner;

import com.obdaro.android.publishers.SessionManager;
import com.obdaro.android.ui.LoginAgentFragment;
import com.obdaro.android.ui.NavActionEnum;

import org.junit.Rule;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Search listings and see them, run from the launcher against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {

    @Rule
    public final TestRule end = AppHost.END;

    /**
     * Set by startToSearch, or directly by the agent test. Every helper reads this field, so one
     * of those must run first.
     */
    private MainActivity main;
    /**
     * This is the application behind main. Its getState() is where the tests watch for searches
     * and listings.
     */
    private DoAppApplication app;

    /** Launcher to the login pager, then its "No, thanks" to the search screen. */
    private SearchDummyFragment startToSearch() throws Exception {
        // Each test starts the server itself, because every path into the app begins here.
        AppHost.startServer(AppHost.PORT);
        Activity picker = AppHost.launch(null);
        // picker is the activity that was launched; follow returns the MainActivity it leads to.
        main = AppHost.follow(picker);
        app = (DoAppApplication) main.getApplication();
        // Both conditions must hold: the app state is initialized and the login pager is current.
        // Start-up is given up to 30 s.
        AppHost.waitFor("start-up", 30000, () -> app.getState().isInitialized()
                && main.getCurrentFragment() instanceof LoginDummyFragment);
        // performClick returns true only when a click listener ran, so this also checks that the
        // "No, thanks" button is wired.
        assertTrue(main.findViewById(R.id.consumer_login_no_thanks).performClick());
        AppHost.waitFor("search screen", 10000, () -> main.getCurrentFragment() instanceof SearchDummyFragment);
        SearchDummyFragment search = (SearchDummyFragment) main.getCurrentFragment();
        // the map's first search lands before the user acts
        AppHost.firstSearch(main);
        // A clean start whatever an earlier test left: no chips, every filter back to its default.
        ((ChipTextView) search.getView().findViewById(R.id.search_box)).setText("");
        // Clear all runs a search of its own. Waiting for that search here means a test's first
        // search is measured against a settled result.
        pressAndWait(search, R.id.filters_clear_all_button);
        return search;
    }

    /** Presses the search panel's apply button and waits for the search that follows. */
    private void applyAndWait(SearchDummyFragment search) throws Exception {
        pressAndWait(search, R.id.filters_action_button);
    }

    /**
     * The last result is read before the click, and the wait compares by identity. If it was R1
     * and the click's search stores R2, the wait ends; a still-null or unchanged R1 keeps it
     * waiting, for up to 40 s.
     */
    private void pressAndWait(SearchDummyFragment search, int button) throws Exception {
        final Object before = app.getState().getSearchManager().getLastSearchResult();
        search.getView().findViewById(button).performClick();
        AppHost.waitFor("search", 40000, () -> app.getState().getSearchManager().getLastSearchResult() != null
                && app.getState().getSearchManager().getLastSearchResult() != before);
        AppHost.waitFor("listings", 5000, () -> true);
    }

    /**
     * The search pager keeps its list, gallery and map fragments in the fragment manager. This
     * returns the first one of the given type, and an AssertionError names the type if none is
     * there.
     */
    private <T extends Fragment> T page(Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Each row's price and first line, as the list or gallery page draws them. */
    private List<String> rows(ListFragment fragment) {
        ListView list = fragment.getListView();
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row comes from a fresh getView with no recycled view, so rows scrolled off
            // screen are counted as well.
            View row = adapter.getView(i, null, list);
            // Rows are rendered as the price text and the second line joined by a space, which
            // matches what searchByTerm builds from each Listing.
            rows.add(((TextView) row.findViewById(R.id.search_list_price)).getText() + " "
                    + ((TextView) row.findViewById(R.id.search_list_line_2)).getText());
        }
        return rows;
    }

    /** The positions of the map's markers. */
    private static List<String> markers(GoogleMap map) throws Exception {
        // The markers are not exposed, so they are read through the private "markers" field by
        // reflection.
        Field field = GoogleMap.class.getDeclaredField("markers");
        field.setAccessible(true);
        List<String> positions = new ArrayList<>();
        for (Object marker : (List<?>) field.get(map)) {
            com.google.android.gms.maps.model.LatLng at = ((com.google.android.gms.maps.model.Marker) marker).getPosition();
            positions.add(at.latitude + "," + at.longitude);
        }
        return positions;
    }

    /** True when the map has a marker at each shown listing's position. */
    private boolean markerPerListing() throws Exception {
        // Every listing must have a marker at its position, and extra markers are allowed. With no
        // listings the result is true.
        List<String> positions = markers(page(SearchMapFragment.class).getMap());
        for (Listing listing : app.getState().getListingsManager().getListings()) {
            if (!positions.contains(listing.getLatitude() + "," + listing.getLongitude())) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void searchByTerm() throws Exception {
        SearchDummyFragment search = startToSearch();
        // The search box turns typed text into chips; applying the search converts "Main" into a
        // ChipFilter, which the next assertion checks.
        ChipTextView box = (ChipTextView) search.getView().findViewById(R.id.search_box);
        box.setText("Main");
        applyAndWait(search);
        assertEquals("Main", ((ChipFilter) box.getObjects().get(0)).getFilterValue());
        assertEquals("Main", app.getState().getSearchManager().getLastSearchData().getTerm());
        // 308 Main St is the one active residential listing on Main St (the default status is Active).
        AppHost.waitFor("the result", 10000, () -> app.getState().getListingsManager().getListings().size() == 1);
        // Markers can be drawn after the listings arrive, so this polls until each listing has its
        // marker.
        AppHost.waitFor("a marker per result", 10000, this::markerPerListing);
        List<String> expected = new ArrayList<>();
        for (Listing listing : app.getState().getListingsManager().getListings()) {
            assertTrue(listing.getAddress().contains("Main St"));
            expected.add(listing.getDisplayablePrice() + " " + listing.getAddress());
        }
        // The list page and the gallery page must draw the same rows, in the listings manager's
        // order.
        assertEquals(expected, rows(page(SearchListFragment.class)));
        assertEquals(expected, rows(page(SearchGalleryFragment.class)));

        // Applying an empty box removes the chip and searches with an empty term.
        box.setText("");
        applyAndWait(search);
        assertTrue(box.getObjects().isEmpty());
        assertEquals("", app.getState().getSearchManager().getLastSearchData().getTerm());

        box.setText("Nowhereville");
        applyAndWait(search);
        TextView ticker = (TextView) search.getView().findViewById(R.id.pager_ticker_tape);
        // A term that matches nothing leaves the ticker tape showing the no-results string.
        assertEquals(main.getString(R.string.search_ticker_tape_no_results), ticker.getText().toString());
    }

    /** Taps the filter list's row whose item passes the check, as the user would. */
    private void tapFilterRow(SearchDummyFragment search, java.util.function.Predicate<Object> which) {
        ListView filters = (ListView) search.getView().findViewById(R.id.filters_list_view);
        ListAdapter adapter = filters.getAdapter();
        // Rows are built fresh from the adapter, and only the first item that passes the check is
        // tapped.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (which.test(adapter.getItem(i))) {
                // The row view itself must handle the click; a row with no listener fails the
                // assertion.
                assertTrue(adapter.getView(i, null, filters).performClick());
                return;
            }
        }
        throw new AssertionError("no such filter row");
    }

    private static java.util.function.Predicate<Object> filter(String id) {
        // Headers and property-type rows are not SearchFilter items, so they never match a filter
        // id.
        return item -> item instanceof SearchFilter && id.equals(((SearchFilter) item).getFilterId());
    }

    /** Taps the row of the list whose option (or item text) equals the value. */
    private static void pick(Activity activity, int listId, String value) {
        ListView list = (ListView) activity.findViewById(listId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Option rows are compared by their value, and any other item by its String.valueOf
            // text.
            String text = item instanceof SearchFilterOption ? ((SearchFilterOption) item).getValue() : String.valueOf(item);
            if (value.equals(text)) {
                // The item id passed is the position itself; the list fires its item-click
                // listener as a tap would.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no " + value + " in the list");
    }

    private static int beds(Listing listing) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d+) bd").matcher(listing.getListViewLine1());
        assertTrue(listing.getListViewLine1(), m.find());
        return Integer.parseInt(m.group(1));
    }

    @Test
    public void filtersAndPropertyType() throws Exception {
        SearchDummyFragment search = startToSearch();
        ((ChipTextView) search.getView().findViewById(R.id.search_box)).setText("Madison");

        // The price row opens its own range activity, which follow then returns.
        tapFilterRow(search, filter("DOAPP_PRICE"));
        Activity price = AppHost.follow(main);
        // The low and high picks make an inclusive range, checked against each listing below.
        pick(price, R.id.lowRangValues, "300000");
        pick(price, R.id.highRangValues, "750000");
        // OK only stores the range; the search itself runs when the panel's apply button is
        // pressed.
        price.findViewById(R.id.filter_list_ok_button).performClick();
        applyAndWait(search);
        AppHost.waitFor("listings", 10000, () -> !app.getState().getListingsManager().getListings().isEmpty());
        List<Listing> listings = app.getState().getListingsManager().getListings();
        for (Listing listing : listings) {
            assertTrue(listing.getPrice() >= 300000 && listing.getPrice() <= 750000);
        }

        tapFilterRow(search, filter("DOAPP_BEDS"));
        Activity beds = AppHost.follow(main);
        pick(beds, R.id.lowRangValues, "4");
        beds.findViewById(R.id.filter_list_ok_button).performClick();
        applyAndWait(search);
        listings = app.getState().getListingsManager().getListings();
        assertFalse(listings.isEmpty());
        for (Listing listing : listings) {
            // The price bound still holds after the beds filter is added, which shows the two
            // filters combine instead of replacing each other.
            assertTrue(beds(listing) >= 4 && listing.getPrice() >= 300000);
        }

        // The open-house row toggles on a tap and opens no screen, so no follow is needed.
        tapFilterRow(search, filter("DOAPP_OPENHOUSE"));
        applyAndWait(search);
        listings = app.getState().getListingsManager().getListings();
        // All three filters together leave exactly one listing.
        assertEquals(1, listings.size());
        assertEquals("MD1004", listings.get(0).getMlsId());

        tapFilterRow(search, item -> item instanceof PropertyType);
        Activity types = AppHost.follow(main);
        pick(types, R.id.optionsListView, "Condo");
        applyAndWait(search);
        assertEquals("CND", app.getState().getSearchManager().getLastSearchData().getPropType().getShortName());
        // A condo search runs and returns a total of 0 from the server.
        assertEquals(0, app.getState().getSearchManager().getLastSearchResult().getResultDescription().getTotalCount());

        tapFilterRow(search, item -> item instanceof PropertyType);
        // The property-type list is picked again to put the search back to residential.
        pick(AppHost.follow(main), R.id.optionsListView, "Residential");
        applyAndWait(search);
        assertEquals("RES", app.getState().getSearchManager().getLastSearchData().getPropType().getShortName());

        // The filters are cleared again as the user would, for whatever runs next.
        for (String id : new String[] {"DOAPP_PRICE", "DOAPP_BEDS"}) {
            tapFilterRow(search, filter(id));
            Activity range = AppHost.follow(main);
            // Each range screen is cleared and confirmed. Nothing is searched until apply.
            range.findViewById(R.id.filter_list_clear_button).performClick();
            range.findViewById(R.id.filter_list_ok_button).performClick();
        }
        // A second tap turns the open-house filter off again; the apply then searches with no
        // filters, so more than one listing comes back.
        tapFilterRow(search, filter("DOAPP_OPENHOUSE"));
        applyAndWait(search);
        assertTrue(app.getState().getListingsManager().getListings().size() > 1);
    }

    /** Searches "Madison" and taps the list page's row at the position, as the user would. */
    private ListingDetailsFragmentActivity openDetails(int position) throws Exception {
        // Every call runs startToSearch from scratch and leaves main and app set for the caller.
        SearchDummyFragment search = startToSearch();
        ((ChipTextView) search.getView().findViewById(R.id.search_box)).setText("Madison");
        applyAndWait(search);
        // This waits for more than position + 1 listings, so both the tapped listing and the one
        // after it exist. With position 0, at least two listings are needed, which listingDetails
        // uses when it swipes to the second.
        AppHost.waitFor("listings", 10000, () -> app.getState().getListingsManager().getListings().size() > position + 1);
        ListView list = page(SearchListFragment.class).getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Object item = list.getAdapter().getItem(position);
        // The row at that position must be a Listing, not a header or loading row.
        assertTrue(String.valueOf(item), item instanceof Listing);
        // peek leaves the Intent in the queue, so follow can still take it.
        AppHost.waitFor("details", 10000, () -> shadowOf(main).peekNextStartedActivity() != null);
        ListingDetailsFragmentActivity details = AppHost.follow(main);
        // The details count as ready only when the listing is at its full detail level and its
        // WebView has received HTML.
        AppHost.waitFor("full details", 20000, () -> details.getCurrentListing() != null
                && details.getCurrentListing().getDetailLevel().isFull()
                && shadowOf((WebView) details.getCurrentListingFragment().getView().findViewById(R.id.listingDetailWebView))
                        .getLastLoadDataWithBaseURL() != null);
        return details;
    }

    private static String html(ListingDetailsFragment fragment) {
        // The HTML is the data from the WebView's last loadDataWithBaseURL call, as the shadow
        // recorded it.
        return shadowOf((WebView) fragment.getView().findViewById(R.id.listingDetailWebView)).getLastLoadDataWithBaseURL().data;
    }

    /** Where the view's running (or finished, kept) animation leaves it vertically. */
    private static float shiftY(View view) {
        android.view.animation.Transformation t = new android.view.animation.Transformation();
        // The animation is sampled 10000 ms from now, well past its end. A finished animation that
        // keeps its end state therefore reports where it leaves the view.
        view.getAnimation().getTransformation(android.view.animation.AnimationUtils.currentAnimationTimeMillis() + 10000, t);
        float[] values = new float[9];
        t.getMatrix().getValues(values);
        // MTRANS_Y is the vertical translation in the 3x3 matrix. A positive value means the view
        // is shifted down.
        return values[android.graphics.Matrix.MTRANS_Y];
    }

    /** A finger drag on the view from one height to another, in steps. */
    private static void drag(View view, int fromY, int toY) {
        long t = android.os.SystemClock.uptimeMillis();
        // The finger goes down at x = 100 and then moves in ten equal steps, one every 10 ms. From
        // 140 to 0, the y values are 126, 112, ... down to 0.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 10f, 0));
        }
        // The finger lifts at t + 120, which is 20 ms after the last move.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 100, toY, 0));
        // Running the main looper delivers any scroll or animation work the events posted before
        // the caller checks the results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @Config(qualifiers = "w360dp-h200dp")
    public void listingDetails() throws Exception {
        ListingDetailsFragmentActivity details = openDetails(0);
        Listing listing = details.getCurrentListing();
        // Row 0 of the list opens the first listing in the listings manager.
        assertEquals(app.getState().getListingsManager().getListings().get(0).getUniqueId(), listing.getUniqueId());
        String html = html(details.getCurrentListingFragment());
        assertTrue(html, html.contains(listing.getDisplayablePrice()) && html.contains(listing.getAddress()));
        // The <p> tag and a length over 150 show the full description arrived, not just the price
        // and address.
        assertTrue(html, html.contains("<p>") && html.length() > 150);
        assertEquals(View.VISIBLE, details.findViewById(R.id.listingDetailOptionsContactAgent).getVisibility());
        assertTrue(listing.getListingAgent() != null);
        View photo = details.getCurrentListingFragment().getView().findViewById(R.id.listingDetailImageView);
        assertEquals("1 of " + listing.getMediaItems().size(), ((TextView) details.getCurrentListingFragment().getView()
                .findViewById(R.id.listingDetailGalleryCount)).getText().toString());
        // The title gives the listing's place among all the search's listings, counted from 1.
        assertEquals("1 of " + app.getState().getListingsManager().getListings().size(), details.getSupportActionBar().getTitle().toString());

        // The options bar slides away as the details scroll down under a finger, and back as they scroll up.
        ObservableScrollView scroll = details.getCurrentListingFragment().getScrollView();
        View anchor = details.findViewById(R.id.optionsAnchor);
        // Dragging the finger up scrolls the content down, past the options bar's height.
        drag(scroll, 140, 0);
        assertTrue(scroll.getScrollY() > details.getOptionsMenuView().getHeight());
        // The options bar slides down, out of view, so its vertical translation is positive.
        assertTrue(shiftY(anchor) > 0);
        drag(scroll, 0, 140);
        // Dragging back down returns the bar's translation to exactly 0.
        assertEquals(0f, shiftY(anchor), 0f);

        // A tap on the photo opens the gallery at it.
        assertTrue(photo.performClick());
        // This consumes the gallery Intent, so the next tapOption call does not see it.
        Intent gallery = shadowOf(details).getNextStartedActivity();
        assertEquals(PhotoGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(0, gallery.getIntExtra(PhotoGalleryActivity.PHOTO_START_INDEX, -1));
        // The gallery receives all of the listing's media items and starts at the first one.
        assertEquals(listing.getMediaItems().size(), ((List<?>) gallery.getSerializableExtra(PhotoGalleryActivity.PHOTO_LIST)).size());

        // A swipe to the next listing shows its details.
        ((ViewPager) details.findViewById(R.id.detailListingPager)).setCurrentItem(1);
        Listing next = app.getState().getListingsManager().getListings().get(1);
        assertEquals(next.getUniqueId(), details.getCurrentListing().getUniqueId());
        assertEquals("2 of " + app.getState().getListingsManager().getListings().size(), details.getSupportActionBar().getTitle().toString());
        // The newly shown fragment loads its own HTML, so its WebView is awaited separately.
        AppHost.waitFor("next details", 20000, () -> shadowOf((WebView) details.getCurrentListingFragment().getView()
                .findViewById(R.id.listingDetailWebView)).getLastLoadDataWithBaseURL() != null);
        assertTrue(html(details.getCurrentListingFragment()).contains(next.getAddress()));
    }

    /** Taps the details' option button and returns the Intent it started. */
    private static Intent tapOption(ListingDetailsFragmentActivity details, int button) throws Exception {
        // The button must be visible and must handle the click. The test then waits up to 10 s for
        // an Intent and consumes it.
        assertEquals(View.VISIBLE, details.findViewById(button).getVisibility());
        assertTrue(details.findViewById(button).performClick());
        AppHost.waitFor("started", 10000, () -> shadowOf(details).peekNextStartedActivity() != null);
        return shadowOf(details).getNextStartedActivity();
    }

    @Test
    public void detailsActions() throws Exception {
        ListingDetailsFragmentActivity details = openDetails(0);
        Listing listing = details.getCurrentListing();

        Intent directions = tapOption(details, R.id.listingDetailOptionsDirections);
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        assertTrue(directions.getDataString(), directions.getDataString().startsWith("http://maps.google.com/maps?saddr=")
                && directions.getDataString().contains("&daddr=" + listing.getLatitude() + "%2C" + listing.getLongitude()));

        Intent schedule = tapOption(details, R.id.listingDetailOptionsScheduleShowing);
        assertEquals(WebLoaderFragmentActivity.class.getName(), schedule.getComponent().getClassName());
        // The schedule page is opened in the web loader at the local server's URL for the
        // listing's MLS id.
        assertEquals("http://localhost:" + AppHost.PORT + "/web/schedule/" + listing.getMlsId(),
                schedule.getStringExtra(WebLoaderFragment.EXTRA_URL));

        Intent calculator = tapOption(details, R.id.listingDetailOptionsCalculator);
        assertEquals(CalculateActivity.class.getName(), calculator.getComponent().getClassName());
        // The calculator gets the price as displayed, as a string extra.
        assertEquals(listing.getDisplayablePrice(), calculator.getStringExtra(Constants.BUNDLE_HOUSEPRICE));

        Intent share = tapOption(details, R.id.listingDetailOptionsShare);
        // Sharing goes through a chooser, whose title is the share_listing string.
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(main.getString(R.string.share_listing), String.valueOf(share.getCharSequenceExtra(Intent.EXTRA_TITLE)));

        Intent onMap = tapOption(details, R.id.listingDetailOptionsShowOnMap);
        // The map screen is a SingleFragmentActivity that is told which fragment to host by its
        // canonical class name.
        assertEquals(ShowOnMapFragment.class.getCanonicalName(), onMap.getStringExtra(SingleFragmentActivity.EXTRA_FRAGMENT_CLASS));
        SingleFragmentActivity mapScreen = Robolectric.buildActivity(SingleFragmentActivity.class, onMap).setup().get();
        AppHost.waitFor("map screen", 10000, () -> mapScreen.getCurrentFragment() instanceof ShowOnMapFragment);
        ShowOnMapFragment mapFragment = (ShowOnMapFragment) mapScreen.getCurrentFragment();
        // The single marker can appear after the fragment does, so the test polls until it sits at
        // the listing's position.
        AppHost.waitFor("its marker", 10000, () -> markers(mapFragment.getMap()).contains(listing.getLatitude() + "," + listing.getLongitude()));
        assertEquals(1, markers(mapFragment.getMap()).size());
    }

    /** Taps the toolbar menu's item (sub-menu items too) as the user would. */
    private static void tapMenu(android.support.v7.app.AppCompatActivity activity, int id) {
        // The menu is rebuilt and the looper run first, so items whose visibility depends on the
        // current screen are up to date.
        activity.supportInvalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        // findItem also searches sub-menus, so sort choices nested under a sort item are found.
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
        ((MenuItemImpl) item).invoke();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The listings the list page shows, in its order. */
    private List<Listing> shown() {
        ListAdapter adapter = page(SearchListFragment.class).getListView().getAdapter();
        List<Listing> shown = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Only Listing items are kept, so headers and loading rows are skipped while the order
            // is preserved.
            if (adapter.getItem(i) instanceof Listing) {
                shown.add((Listing) adapter.getItem(i));
            }
        }
        return shown;
    }

    private static boolean ordered(List<Listing> listings, java.util.Comparator<Listing> order) {
        for (int i = 1; i < listings.size(); i++) {
            // Each adjacent pair must be in order, and equal neighbours are allowed.
            if (order.compare(listings.get(i - 1), listings.get(i)) > 0) {
                return false;
            }
        }
        // A list of two or fewer is never reported as ordered. For example, [100, 200] gives false
        // while [100, 200, 300] gives true, so a wait keeps polling until at least three listings
        // are shown.
        return listings.size() > 2;
    }

    @Test
    public void sort() throws Exception {
        SearchDummyFragment search = startToSearch();
        ((ChipTextView) search.getView().findViewById(R.id.search_box)).setText("Madison");
        applyAndWait(search);

        tapMenu(main, R.id.menu_search_sort_price_asc);
        // The comparator is ascending by price, and the wait ends when the list page shows at
        // least three listings in that order.
        AppHost.waitFor("price low to high", 10000, () -> ordered(shown(), java.util.Comparator.comparingInt(Listing::getPrice)));

        tapMenu(main, R.id.menu_search_sort_time_desc);
        AppHost.waitFor("newest first", 10000, () -> ordered(shown(),
                java.util.Comparator.comparing(Listing::getListed, java.util.Comparator.reverseOrder())));
        // The first listing must be strictly newer than the last, which ties alone cannot satisfy.
        assertTrue(shown().get(0).getListed().after(shown().get(shown().size() - 1).getListed()));

        // A restart keeps the choice: the list comes back newest first, with that choice checked.
        tapMenu(main, R.id.menu_search_sort_price_asc);
        AppHost.waitFor("price low to high", 10000, () -> ordered(shown(), java.util.Comparator.comparingInt(Listing::getPrice)));
        android.app.Instrumentation instrumentation = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        // The activity is finished and driven through pause, stop and destroy by hand, as
        // Robolectric would not do this on its own.
        main.finish();
        instrumentation.callActivityOnPause(main);
        instrumentation.callActivityOnStop(main);
        instrumentation.callActivityOnDestroy(main);
        // startToSearch relaunches the app and sets main to the new activity, which must restore
        // the stored sort choice.
        SearchDummyFragment again = startToSearch();
        assertTrue(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search_sort_price_asc).isChecked());
        ((ChipTextView) again.getView().findViewById(R.id.search_box)).setText("Madison");
        applyAndWait(again);
        AppHost.waitFor("price low to high", 10000, () -> ordered(shown(), java.util.Comparator.comparingInt(Listing::getPrice)));
        // Back to the default order for whatever runs next.
        tapMenu(main, R.id.menu_search_sort_time_desc);
        AppHost.waitFor("newest first", 10000, () -> ordered(shown(),
                java.util.Comparator.comparing(Listing::getListed, java.util.Comparator.reverseOrder())));
    }

    @Test
    public void searchHelp() throws Exception {
        SearchDummyFragment search = startToSearch();
        // Help is offered while the search panel is open.
        if (search.getView().findViewById(R.id.filters_view).getVisibility() != View.VISIBLE) {
            // The help item belongs to the open search panel, so the panel is opened first if it
            // is hidden.
            tapMenu(main, R.id.menu_search);
        }
        main.supportInvalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        // The menu is rebuilt before the check, so its visibility reflects the open panel.
        assertTrue(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search_help).isVisible());
        tapMenu(main, R.id.menu_search_help);
        // The help Intent is taken from main, since the toolbar belongs to it.
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(WebLoaderFragmentActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("http://localhost:" + AppHost.PORT + "/web/search-help", help.getStringExtra(WebLoaderFragment.EXTRA_URL));
    }

    /** Taps the drawer action and waits for the search it runs and the listings it shows. */
    private List<Listing> drawerSearch(NavActionEnum action) throws Exception {
        // The wait requires a non-empty list page, so an action whose search finds nothing fails
        // here.
        drawerSearched(action);
        AppHost.waitFor("listings", 10000, () -> !shown().isEmpty());
        return shown();
    }

    /** Taps the drawer action and waits for the search it runs. */
    private void drawerSearched(NavActionEnum action) throws Exception {
        // The result before the tap is the baseline. Both waits below end only once a different
        // result has arrived.
        final Object before = app.getState().getSearchManager().getLastSearchResult();
        AppHost.tapDrawer(main, action);
        try {
            // The first wait, up to 20 s, only looks for a new result. If it fails, the rethrown
            // message adds the current fragment and the last search data.
            AppHost.waitFor(action.name(), 20000, () -> app.getState().getSearchManager().getLastSearchResult() != before);
        } catch (AssertionError e) {
            throw new AssertionError(main.getCurrentFragment() + " " + app.getState().getSearchManager().getLastSearchData(), e);
        }
        // The second wait, up to 40 s, also needs a non-null result and the search screen to be
        // current again.
        AppHost.waitFor(action.name(), 40000, () -> app.getState().getSearchManager().getLastSearchResult() != before
                && app.getState().getSearchManager().getLastSearchResult() != null
                && main.getCurrentFragment() instanceof SearchDummyFragment);
    }

    @Test
    public void featuredListings() throws Exception {
        startToSearch();
        // Featured listings come back as the search screen's listings, which must not be empty.
        List<Listing> featured = drawerSearch(NavActionEnum.FEATURED_LISTINGS);
        // The ext list's SEARCH_FOR_ME_QUERY_JSON: residential open houses.
        assertEquals("RES", app.getState().getSearchManager().getLastSearchData().getPropType().getShortName());
        for (Listing listing : featured) {
            // Every featured listing must be an open house.
            assertTrue(listing.getMlsId(), listing.isOpenHouse());
        }
    }

    @Test
    public void agentMyListingsAndHotSheet() throws Exception {
        AppHost.startServer(AppHost.PORT);
        // The agent test starts on its own instead of using startToSearch, because it logs in and
        // does not skip the login.
        main = AppHost.follow(AppHost.launch(null));
        app = (DoAppApplication) main.getApplication();
        AppHost.waitFor("start-up", 30000, () -> app.getState().isInitialized()
                && main.getCurrentFragment() instanceof LoginDummyFragment);
        // The agent login page is a fragment in the login pager, and its view must exist before
        // the fields are filled in.
        AppHost.waitFor("agent page", 10000, () -> page(LoginAgentFragment.class).getView() != null);
        LoginAgentFragment login = page(LoginAgentFragment.class);
        ((EditText) login.getView().findViewById(R.id.username)).setText("alice");
        ((EditText) login.getView().findViewById(R.id.password)).setText("alice1");
        Spinner boards = (Spinner) login.getView().findViewById(R.id.mlsboard);
        for (int i = 0; i < boards.getAdapter().getCount(); i++) {
            // Every board whose text contains the name is selected in turn, so the last match
            // wins.
            if (String.valueOf(boards.getAdapter().getItem(i)).contains("Madison Dane MLS")) {
                boards.setSelection(i);
            }
        }
        // Submitting runs the login, and the session manager reports when it has completed.
        login.getView().findViewById(R.id.agent_login_submit).performClick();
        SessionManager session = app.getState().getSessionManager();
        AppHost.waitFor("agent logged in", 20000, () -> session.isAgentLoggedIn());
        // The test waits until the current fragment is no longer the login pager.
        AppHost.waitFor("landed", 5000, () -> false == main.getCurrentFragment() instanceof LoginDummyFragment);
        // The start's late handling may still replace the screen: let it land.
        long end = System.currentTimeMillis() + 1000;
        // The condition becomes true one second after end was set, so this is a pause of about a
        // second, within the 5 s limit.
        AppHost.waitFor("settled", 5000, () -> System.currentTimeMillis() > end);
        // On to the search screen as she would: the licence agreed (on its first showing), the map's
        // first search landed; else that search's listings join the next one's.
        if (main.getCurrentFragment() instanceof com.obdaro.android.ui.EulaFragment) {
            // The licence screen appears only on its first showing, so it is agreed to only when
            // it is current.
            AppHost.agree(main);
        }
        AppHost.firstSearch(main);
        // The hot sheet: the ext list's HOTSHEET_PROP_TYPE_SHORT_NAME, what changed lately (June 2024).
        List<String> recent = java.util.Arrays.asList("MD1003", "MD1006", "MD1009", "MD1011", "MD1013", "MD1017",
                "MD1021", "MD1023", "MD1025", "MD1028");
        // The drawer's hot sheet sets the search screen's property type; the user then searches.
        final Object before = main.getCurrentFragment();
        AppHost.tapDrawer(main, NavActionEnum.HOT_SHEET);
        // The hot sheet replaces the search screen. The old fragment's identity is the baseline,
        // and the new one must have its view before it is used.
        AppHost.waitFor("new search screen", 10000, () -> main.getCurrentFragment() != before
                && main.getCurrentFragment() instanceof SearchDummyFragment && main.getCurrentFragment().getView() != null);
        SearchDummyFragment search = (SearchDummyFragment) main.getCurrentFragment();
        // The apply button is on the search panel, so the panel is opened first if it is hidden.
        if (search.getView().findViewById(R.id.filters_view).getVisibility() != View.VISIBLE) {
            tapMenu(main, R.id.menu_search);
        }
        applyAndWait(search);
        List<Listing> hot = shown();
        assertFalse(hot.isEmpty());
        // The property type the drawer set reaches the search as the short name HOT.
        assertEquals("HOT", app.getState().getSearchManager().getLastSearchData().getPropType().getShortName());
        for (Listing listing : hot) {
            // Every hot-sheet listing must be one of those in the recent list above.
            assertTrue(listing.getMlsId(), recent.contains(listing.getMlsId()));
        }

        // alice is agent AG100: her listings only.
        List<String> hers = java.util.Arrays.asList("MD1001", "MD1002", "MD1012", "MD1013", "MD1015", "MD1019",
                "MD1022", "MD1024", "MD1025", "MD1028", "MD1030");
        // The my-listings search must return only the listings in the list above.
        List<Listing> mine = drawerSearch(NavActionEnum.MY_LISTINGS);
        for (Listing listing : mine) {
            assertTrue(listing.getMlsId(), hers.contains(listing.getMlsId()));
        }
    }

    @Test
    public void nearMeAndOpenHouses() throws Exception {
        startToSearch();
        // No location yet: the ext list's DEFAULT_LAT/DEFAULT_LNG.
        drawerSearched(NavActionEnum.NEAR_ME);
        // The near-me action marks the search data with its own internal type.
        assertEquals(SearchData.InternalType.NEAR_ME,
                app.getState().getSearchManager().getLastSearchData().getInternalType());
        // The centre is taken from the bounds the search asked for, and the checks allow 0.001
        // degrees either way.
        double[] centre = AppHost.centre(app.getState().getSearchManager().getLastSearchData().getBounds());
        assertEquals(43.0731, centre[0], 0.001);
        assertEquals(-89.4012, centre[1], 0.001);

        // The device reports where it is (at the open house on Sherman Ave): near me centres there.
        android.location.LocationManager locations = (android.location.LocationManager) main.getSystemService(android.content.Context.LOCATION_SERVICE);
        // A GPS fix is built with the current time, so it does not count as stale.
        android.location.Location here = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        here.setLatitude(43.07453);
        here.setLongitude(-89.4501);
        here.setTime(System.currentTimeMillis());
        // The shadow location manager passes the fix to the app's listeners, and idling the looper
        // delivers it before the next near-me tap.
        shadowOf(locations).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
        drawerSearched(NavActionEnum.NEAR_ME);
        centre = AppHost.centre(app.getState().getSearchManager().getLastSearchData().getBounds());
        // With a known location, the near-me bounds centre on the reported fix instead of the
        // default.
        assertEquals(43.07453, centre[0], 0.001);
        assertEquals(-89.4501, centre[1], 0.001);

        List<Listing> openHouses = drawerSearch(NavActionEnum.OPEN_HOUSES);
        for (Listing listing : openHouses) {
            // Every listing the open-houses action returns must be an open house.
            assertTrue(listing.getMlsId(), listing.isOpenHouse());
        }

        // "Clear all" drops the open-house filter and runs a plain search, not a near-me one.
        AppHost.waitFor("search screen", 10000, () -> main.getCurrentFragment() instanceof SearchDummyFragment
                && main.getCurrentFragment().getView() != null);
        // The search screen may have been replaced by the drawer action, so the current fragment
        // is read afresh.
        SearchDummyFragment search = (SearchDummyFragment) main.getCurrentFragment();
        // Clear all must run a search of its own, or pressAndWait times out.
        pressAndWait(search, R.id.filters_clear_all_button);
        // After clear all, the search is no longer a near-me one.
        assertFalse(app.getState().getSearchManager().getLastSearchData().isNearMe());
    }

    /** A finger's press, moves and release on the view, one step at a time. */
    private static void touch(View view, float[][] path) {
        long down = android.os.SystemClock.uptimeMillis();
        for (int i = 0; i < path.length; i++) {
            // The first point is DOWN, the last is UP, and any between are MOVE. A one-point path
            // therefore sends only a DOWN.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == path.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Events are 20 ms apart, measured from the same down time, as one gesture.
            MotionEvent event = MotionEvent.obtain(down, down + 20 * i, action, path[i][0], path[i][1], 0);
            view.dispatchTouchEvent(event);
            // Each event is recycled after it is dispatched, and the looper is run before the next
            // step.
            event.recycle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits for the search after the step and returns the listings it brought back. */
    private List<Listing> searchAfter(Runnable step) throws Exception {
        final Object before = app.getState().getSearchManager().getLastSearchResult();
        step.run();
        AppHost.waitFor("search", 40000, () -> app.getState().getSearchManager().getLastSearchResult() != null
                && app.getState().getSearchManager().getLastSearchResult() != before);
        AppHost.waitFor("listings", 5000, () -> true);
        // The listings are copied into a new list, so later searches do not change what the caller
        // holds.
        return new ArrayList<>(app.getState().getSearchManager().getLastSearchResult().getResultSet().getListings());
    }

    @Test
    public void mapMovesAndLasso() throws Exception {
        // No term: the map's bounds (and a drawn shape) are what is searched.
        startToSearch();
        // The test searches on the map alone, so the map page's own view is what receives the
        // touches.
        SearchMapFragment mapPage = page(SearchMapFragment.class);
        GoogleMap map = mapPage.getMap();
        View wrapper = mapPage.getView();
        int w = wrapper.getWidth();
        int h = wrapper.getHeight();
        // The view must be laid out larger than 100 by 100 pixels, or a drag across it would prove
        // little.
        assertTrue(w + "x" + h, w > 100 && h > 100);

        // A drag (the search map takes no pinch) takes the view south-west to MD1004 and MD1006,
        // two active houses south of the Arboretum.
        com.google.android.gms.maps.model.LatLngBounds start = map.getProjection().getVisibleRegion().latLngBounds;
        // This is the screen position of the target coordinate before the drag.
        android.graphics.Point to = map.getProjection().toScreenLocation(new com.google.android.gms.maps.model.LatLng(43.031, -89.445));
        // The finger starts at the view's centre and moves by the centre minus the target. The
        // content follows the finger, so the target ends up at the centre.
        float dx = w / 2f - to.x, dy = h / 2f - to.y;
        final float[][] path = new float[21][];
        for (int i = 0; i < path.length; i++) {
            // i is capped at 19, so points 19 and 20 both lie at the full offset. The last MOVE
            // and the UP land on the same spot, with no movement left to fling. Point 0 is the
            // centre, and point 10 lies 10/19 of the way.
            float step = Math.min(i, 19) / 19f;
            path[i] = new float[] {w / 2f + dx * step, h / 2f + dy * step};
        }
        // This one-element array lets the lambda report the bounds it reads.
        final com.google.android.gms.maps.model.LatLngBounds[] dragged = new com.google.android.gms.maps.model.LatLngBounds[1];
        List<Listing> moved = searchAfter(() -> {
            touch(wrapper, path);
            // The bounds are read right after the drag, inside the step, before the search's
            // result can move the map again.
            dragged[0] = map.getProjection().getVisibleRegion().latLngBounds;
        });
        // The view must have moved both south and west: each coordinate of its south-west corner
        // is lower than at the start.
        assertTrue(start + " -> " + dragged[0], dragged[0].southwest.longitude < start.southwest.longitude
                && dragged[0].southwest.latitude < start.southwest.latitude);
        com.obdaro.android.data.LatLng[] asked = app.getState().getSearchManager().getLastSearchData().getBounds();
        assertTrue(asked != null && asked.length > 0);
        // Every corner of the searched bounds must lie inside the dragged view.
        for (com.obdaro.android.data.LatLng corner : asked) {
            assertTrue(corner.getLatitude() + "," + corner.getLongitude() + " in " + dragged[0], dragged[0].contains(
                    new com.google.android.gms.maps.model.LatLng(corner.getLatitude(), corner.getLongitude())));
        }
        assertFalse(start + " -> " + dragged[0], moved.isEmpty());
        for (Listing listing : moved) {
            // Every listing returned must lie inside the dragged view.
            assertTrue(listing.getMlsId(), dragged[0].contains(new com.google.android.gms.maps.model.LatLng(listing.getLatitude(), listing.getLongitude())));
        }

        // Draw around the left half of the view: only listings inside come back.
        List<Listing> all = moved;
        View draw = mapPage.getView().findViewById(R.id.search_map_draw_button);
        draw.performClick();
        // Drawing mode is shown by the button being activated, and the touches only draw once it
        // is.
        AppHost.waitFor("drawing", 10000, draw::isActivated);
        // The shape: a box around the western half of the listings on screen (MD1004).
        List<Float> xs = new ArrayList<>();
        // The y range starts inverted, at h and 0, so the first listing sets both minY and maxY.
        float minY = h, maxY = 0;
        for (Listing listing : all) {
            android.graphics.Point at = map.getProjection().toScreenLocation(
                    new com.google.android.gms.maps.model.LatLng(listing.getLatitude(), listing.getLongitude()));
            xs.add((float) at.x);
            minY = Math.min(minY, at.y);
            maxY = Math.max(maxY, at.y);
        }
        java.util.Collections.sort(xs);
        // At least two listings must sit at different x positions, or no box could cover only some
        // of them.
        assertTrue(all.size() + " listings", xs.size() > 1 && xs.get(0) < xs.get(xs.size() - 1));
        // The box runs from 5 px west of the westmost listing to halfway between the westmost and
        // eastmost, with 5 px to spare above and below. For xs from 100 to 300 and ys from 50 to
        // 150, that gives left 95, right 200, top 45, bottom 155.
        float left = xs.get(0) - 5, right = (xs.get(0) + xs.get(xs.size() - 1)) / 2, top = minY - 5, bottom = maxY + 5;
        // The path goes around the box and returns to 1 px below its start, which closes the
        // shape.
        List<Listing> inside = searchAfter(() -> touch(wrapper, new float[][] {{left, top}, {right, top}, {right, bottom}, {left, bottom}, {left, top + 1}}));
        assertTrue(mapPage.getView().findViewById(R.id.search_map_draw_button).isSelected());
        // The searched shape carries at least five points, as many as the path drew.
        assertTrue(app.getState().getSearchManager().getLastSearchData().getShape().length >= 5);
        assertFalse(inside.isEmpty());
        // A box over the western half must leave out at least one listing.
        assertTrue(inside.size() + " of " + all.size(), inside.size() < all.size());
        for (Listing listing : inside) {
            android.graphics.Point at = map.getProjection().toScreenLocation(
                    new com.google.android.gms.maps.model.LatLng(listing.getLatitude(), listing.getLongitude()));
            // One pixel of slack allows for the rounding of screen positions.
            assertTrue(listing.getMlsId() + " at " + at, at.x >= left - 1 && at.x <= right + 1 && at.y >= top - 1 && at.y <= bottom + 1);
        }

        // The draw button again clears the drawing and searches the view (now fitted to the shape's result).
        List<Listing> cleared = searchAfter(() -> mapPage.getView().findViewById(R.id.search_map_draw_button).performClick());
        // The second press leaves the button unselected and drops the drawing.
        assertFalse(mapPage.getView().findViewById(R.id.search_map_draw_button).isSelected());
        // The filters manager keeps no lasso term, whether as null or as an empty value.
        assertTrue(app.getState().getFiltersManager().getLassoTerm() == null || app.getState().getFiltersManager().getLassoTerm().isEmpty());
        com.obdaro.android.data.LatLng[] shape = app.getState().getSearchManager().getLastSearchData().getShape();
        assertTrue(shape == null || shape.length == 0);
        // Without a shape, the search goes back to the view's bounds.
        assertTrue(app.getState().getSearchManager().getLastSearchData().getBounds().length > 0);
        assertFalse(cleared.isEmpty());
    }
    @Test
    public void moreResults() throws Exception {
        // A page of 5 (the ext list's MAX_SEARCH_RESULT_COUNT) out of the 30 listings.
        server.StubServer.EXT.put("MAX_SEARCH_RESULT_COUNT", 5);
        // The page size is set through the server's EXT map, and the finally block removes it even
        // when the test fails, so later tests get the default.
        try {
            SearchDummyFragment search = startToSearch();
            ((ChipTextView) search.getView().findViewById(R.id.search_box)).setText("Madison");
            applyAndWait(search);
            // The first search brings back just one page of 5 listings.
            AppHost.waitFor("first page", 10000, () -> app.getState().getListingsManager().getListings().size() == 5);
            int total = app.getState().getSearchManager().getLastSearchResult().getResultDescription().getTotalCount();
            // A total of at least 10 shows a second full page exists to load.
            assertTrue(total + " in all", total >= 10);
            List<String> first = new ArrayList<>();
            for (Listing listing : app.getState().getListingsManager().getListings()) {
                first.add(listing.getMlsId());
            }

            // The list tab, scrolled to its bottom: the next page is added.
            main.getCurrentViewPager().setCurrentItem(2);
            // Switching the pager to the list tab only takes effect once the looper runs.
            shadowOf(Looper.getMainLooper()).idle();
            ListView list = page(SearchListFragment.class).getListView();
            // The adapter must hold exactly the first page, and the list must have laid out rows
            // before scrolling starts.
            AppHost.waitFor("list rows", 10000, () -> list.getAdapter().getCount() == 5 && list.getChildCount() > 0);
            final Object before = app.getState().getSearchManager().getLastSearchResult();
            // A finger's scroll, a half screen at a time, until the last row shows.
            for (int i = 0; i < 20 && list.getLastVisiblePosition() < list.getAdapter().getCount() - 1; i++) {
                // Each pass scrolls half the list's height, for at most 20 passes, until the last
                // row is visible.
                list.scrollListBy(list.getHeight() / 2);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // One more half-screen scroll past the last row is what asks for the next page.
            list.scrollListBy(list.getHeight() / 2);
            // The next page must arrive as a new result, and the listings manager must then hold
            // 10 listings.
            AppHost.waitFor("next page", 40000, () -> app.getState().getSearchManager().getLastSearchResult() != before
                    && app.getState().getListingsManager().getListings().size() == 10);
            List<String> ids = new ArrayList<>();
            for (Listing listing : app.getState().getListingsManager().getListings()) {
                ids.add(listing.getMlsId());
            }
            // The first page's ids must all still be there, so the new page was appended rather
            // than replacing it.
            assertTrue(ids.toString(), ids.containsAll(first));
            // Ten distinct ids means the second page repeated none of the first.
            assertEquals(10, new java.util.HashSet<>(ids).size());
            AppHost.waitFor("list rows", 10000, () -> list.getAdapter().getCount() == 10);
            // The list page draws all 10 rows, counted through fresh adapter views.
            assertEquals(10, rows(page(SearchListFragment.class)).size());
        } finally {
            // Removing the key restores the server's default page size for the tests that follow.
            server.StubServer.EXT.remove("MAX_SEARCH_RESULT_COUNT");
        }
    }
}
