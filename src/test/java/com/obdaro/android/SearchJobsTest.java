package com.obdaro.android;

import static org.junit.Assert.assertEquals;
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
        return (SearchDummyFragment) main.getCurrentFragment();
    }

    /** Presses the search panel's apply button and waits for the search that follows. */
    private void applyAndWait(SearchDummyFragment search) throws Exception {
        final Object before = app.getState().getSearchManager().getLastSearchResult();
        search.getView().findViewById(R.id.filters_action_button).performClick();
        AppHost.waitFor("search", 20000, () -> app.getState().getSearchManager().getLastSearchResult() != null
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

    private int markerCount() throws Exception {
        GoogleMap map = page(SearchMapFragment.class).getMap();
        Field markers = GoogleMap.class.getDeclaredField("markers");
        markers.setAccessible(true);
        return ((List<?>) markers.get(map)).size();
    }

    @Test
    public void searchByTerm() throws Exception {
        SearchDummyFragment search = startToSearch();
        ChipTextView box = (ChipTextView) search.getView().findViewById(R.id.search_box);
        box.setText("Main");
        applyAndWait(search);
        assertEquals("Main", ((ChipFilter) box.getObjects().get(0)).getFilterValue());
        assertEquals("Main", app.getState().getSearchManager().getLastSearchData().getTerm());
        AppHost.waitFor("a marker per result", 10000, () -> markerCount() == 2);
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
        assertTrue(app.getState().getListingsManager().getListings().size() > 2);

        box.setText("Nowhereville");
        applyAndWait(search);
        TextView ticker = (TextView) search.getView().findViewById(R.id.pager_ticker_tape);
        assertEquals(main.getString(R.string.search_ticker_tape_no_results), ticker.getText().toString());
    }
}
