/*
 * Checks that SearchManager keeps its last search in the app's preferences. The test sets the
 * private lastSearch field by reflection and calls the private persistLastSearch. A second manager
 * built on the same application must then find that search, and after the search is deleted
 * neither manager reports one.
 */
package com.obdaro.android.publishers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.obdaro.android.DoAppApplication;
import com.obdaro.android.data.search.SearchResult;
import com.obdaro.android.data.search.listings.Search;
import com.obdaro.android.data.search.listings.SearchData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class SearchManagerPersistTest {

    @Test
    public void theLastSearchIsKeptInPreferencesAndReadBackByANewManager() throws Exception {
        DoAppApplication app = (DoAppApplication) RuntimeEnvironment.getApplication();
        SearchManager searchManager = new SearchManager(app);
        SearchData searchData = new SearchData();
        searchData.setTerm("Springfield");

        // The search that just finished, kept the way a successful search keeps it.
        Field lastSearch = SearchManager.class.getDeclaredField("lastSearch");
        lastSearch.setAccessible(true);
        // Only the Search part is needed for persisting, so the result is left null.
        lastSearch.set(searchManager, new Pair<Search, SearchResult>(new Search(null, null, searchData), null));
        Method persistLastSearch = SearchManager.class.getDeclaredMethod("persistLastSearch");
        persistLastSearch.setAccessible(true);
        persistLastSearch.invoke(searchManager);

        // A new manager holds no search of its own in memory, so a true hasPersistedSearch has to
        // come from what was stored.
        SearchManager restarted = new SearchManager(app);
        assertTrue(restarted.hasPersistedSearch());
        assertEquals("Springfield", restarted.getLastSearchData().getTerm());
        restarted.deletePersistedSearch();
        // Deleting through the second manager is seen by the first, which shows the flag is read
        // from storage rather than from either instance.
        assertFalse(searchManager.hasPersistedSearch());
    }
}
