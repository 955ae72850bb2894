package com.obdaro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
import com.obdaro.android.data.search.listings.filters.SearchFilterOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Issue 10: search listings and see them, run from the launcher against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {

    private MainActivity main;
    private DoAppApplication app;

    /** Launcher to the login pager, then its "No, thanks" to the search screen. */
    private SearchDummyFragment startToSearch() throws Exception {
        AppHost.startServer(AppHost.PORT);
        Activity picker = AppHost.launch(null);
        main = AppHost.follow(picker);
        app = (DoAppApplication) main.getApplication();
        AppHost.waitFor("start-up", 30000, () -> app.getState().isInitialized()
                && main.getCurrentFragment() instanceof LoginDummyFragment);
        assertTrue(main.findViewById(R.id.consumer_login_no_thanks).performClick());
        AppHost.waitFor("search screen", 10000, () -> main.getCurrentFragment() instanceof SearchDummyFragment);
        SearchDummyFragment search = (SearchDummyFragment) main.getCurrentFragment();
        // A clean start whatever an earlier test left: no chips, every filter back to its default.
        ((ChipTextView) search.getView().findViewById(R.id.search_box)).setText("");
        pressAndWait(search, R.id.filters_clear_all_button);
        return search;
    }

    /** Presses the search panel's apply button and waits for the search that follows. */
    private void applyAndWait(SearchDummyFragment search) throws Exception {
        pressAndWait(search, R.id.filters_action_button);
    }

    private void pressAndWait(SearchDummyFragment search, int button) throws Exception {
        final Object before = app.getState().getSearchManager().getLastSearchResult();
        search.getView().findViewById(button).performClick();
        AppHost.waitFor("search", 40000, () -> app.getState().getSearchManager().getLastSearchResult() != null
                && app.getState().getSearchManager().getLastSearchResult() != before);
        AppHost.waitFor("listings", 5000, () -> true);
    }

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
            View row = adapter.getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.search_list_price)).getText() + " "
                    + ((TextView) row.findViewById(R.id.search_list_line_2)).getText());
        }
        return rows;
    }

    /** True when the map has a marker at each shown listing's position. */
    private boolean markerPerListing() throws Exception {
        GoogleMap map = page(SearchMapFragment.class).getMap();
        Field field = GoogleMap.class.getDeclaredField("markers");
        field.setAccessible(true);
        List<String> positions = new ArrayList<>();
        for (Object marker : (List<?>) field.get(map)) {
            com.google.android.gms.maps.model.LatLng at = ((com.google.android.gms.maps.model.Marker) marker).getPosition();
            positions.add(at.latitude + "," + at.longitude);
        }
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
        ChipTextView box = (ChipTextView) search.getView().findViewById(R.id.search_box);
        box.setText("Main");
        applyAndWait(search);
        assertEquals("Main", ((ChipFilter) box.getObjects().get(0)).getFilterValue());
        assertEquals("Main", app.getState().getSearchManager().getLastSearchData().getTerm());
        // 308 Main St is the one active residential listing on Main St (the default status is Active).
        AppHost.waitFor("the result", 10000, () -> app.getState().getListingsManager().getListings().size() == 1);
        AppHost.waitFor("a marker per result", 10000, this::markerPerListing);
        List<String> expected = new ArrayList<>();
        for (Listing listing : app.getState().getListingsManager().getListings()) {
            assertTrue(listing.getAddress().contains("Main St"));
            expected.add(listing.getDisplayablePrice() + " " + listing.getAddress());
        }
        assertEquals(expected, rows(page(SearchListFragment.class)));
        assertEquals(expected, rows(page(SearchGalleryFragment.class)));

        box.setText("");
        applyAndWait(search);
        assertTrue(box.getObjects().isEmpty());
        assertEquals("", app.getState().getSearchManager().getLastSearchData().getTerm());

        box.setText("Nowhereville");
        applyAndWait(search);
        TextView ticker = (TextView) search.getView().findViewById(R.id.pager_ticker_tape);
        assertEquals(main.getString(R.string.search_ticker_tape_no_results), ticker.getText().toString());
    }

    /** Taps the filter list's row whose item passes the check, as the user would. */
    private void tapFilterRow(SearchDummyFragment search, java.util.function.Predicate<Object> which) {
        ListView filters = (ListView) search.getView().findViewById(R.id.filters_list_view);
        ListAdapter adapter = filters.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (which.test(adapter.getItem(i))) {
                assertTrue(adapter.getView(i, null, filters).performClick());
                return;
            }
        }
        throw new AssertionError("no such filter row");
    }

    private static java.util.function.Predicate<Object> filter(String id) {
        return item -> item instanceof SearchFilter && id.equals(((SearchFilter) item).getFilterId());
    }

    /** Taps the row of the list whose option (or item text) equals the value. */
    private static void pick(Activity activity, int listId, String value) {
        ListView list = (ListView) activity.findViewById(listId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            String text = item instanceof SearchFilterOption ? ((SearchFilterOption) item).getValue() : String.valueOf(item);
            if (value.equals(text)) {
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

        tapFilterRow(search, filter("DOAPP_PRICE"));
        Activity price = AppHost.follow(main);
        pick(price, R.id.lowRangValues, "300000");
        pick(price, R.id.highRangValues, "750000");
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
            assertTrue(beds(listing) >= 4 && listing.getPrice() >= 300000);
        }

        tapFilterRow(search, filter("DOAPP_OPENHOUSE"));
        applyAndWait(search);
        listings = app.getState().getListingsManager().getListings();
        assertEquals(1, listings.size());
        assertEquals("MD1004", listings.get(0).getMlsId());

        tapFilterRow(search, item -> item instanceof PropertyType);
        Activity types = AppHost.follow(main);
        pick(types, R.id.optionsListView, "Condo");
        applyAndWait(search);
        assertEquals("CND", app.getState().getSearchManager().getLastSearchData().getPropType().getShortName());
        assertEquals(0, app.getState().getSearchManager().getLastSearchResult().getResultDescription().getTotalCount());

        tapFilterRow(search, item -> item instanceof PropertyType);
        pick(AppHost.follow(main), R.id.optionsListView, "Residential");
        applyAndWait(search);
        assertEquals("RES", app.getState().getSearchManager().getLastSearchData().getPropType().getShortName());

        // The filters are cleared again as the user would, for whatever runs next.
        for (String id : new String[] {"DOAPP_PRICE", "DOAPP_BEDS"}) {
            tapFilterRow(search, filter(id));
            Activity range = AppHost.follow(main);
            range.findViewById(R.id.filter_list_clear_button).performClick();
            range.findViewById(R.id.filter_list_ok_button).performClick();
        }
        tapFilterRow(search, filter("DOAPP_OPENHOUSE"));
        applyAndWait(search);
        assertTrue(app.getState().getListingsManager().getListings().size() > 1);
    }
}

