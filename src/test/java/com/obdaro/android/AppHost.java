package com.obdaro.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.obdaro.android.ui.ListingDetailsFragmentActivity;
import com.obdaro.android.ui.LoginDummyFragment;
import com.obdaro.android.ui.MLSPickerActivity;
import com.obdaro.android.ui.MainActivity;
import com.obdaro.android.ui.SearchDummyFragment;
import com.obdaro.android.ui.SearchListFragment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.BindException;
import java.util.concurrent.Callable;

import server.StubServer;

/**
 * One way for tests and the start command to run the app: the replacement web server on the port
 * the app's strings name, the launcher Intent on MLSPickerActivity, each activity that the app
 * starts, and the main looper turned while the app's own threads work.
 */
public final class AppHost {

    public static final int PORT = 8765;

    /**
     * Ends the app at a test's end as its process would end. Robolectric's teardown uninitializes
     * its state (onTerminate), but a search still running would post its late events through the
     * ended app's bus to its screens in the next test, where they find no managers. So the state
     * is uninitialized here and the ended app gets a new bus that no screen is on.
     */
    public static final org.junit.rules.TestRule END = new org.junit.rules.ExternalResource() {
        @Override
        protected void after() {
            final DoAppApplication app = (DoAppApplication) org.robolectric.RuntimeEnvironment.getApplication();
            app.getState().uninitialize();
            try {
                final java.lang.reflect.Field bus = DoAppApplication.class.getDeclaredField("bus");
                bus.setAccessible(true);
                bus.set(app, new com.squareup.otto.Bus(com.squareup.otto.ThreadEnforcer.ANY));
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    };

    private AppHost() {
    }

    /** Starts the server once per JVM; an earlier test class's server keeps serving the port. */
    public static void startServer(int port) throws Exception {
        try {
            new StubServer(port, new File("stubs/server")).start();
        } catch (BindException alreadyServing) {
            // started by an earlier sandbox of this JVM
        }
    }

    /** Starts the launcher activity as Android does, with intent data when given. */
    public static Activity launch(String data) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(org.robolectric.RuntimeEnvironment.getApplication(), MLSPickerActivity.class);
        if (data != null) {
            launcher.setData(android.net.Uri.parse(data));
        }
        return launchWith(launcher);
    }

    /** Runs MLSPickerActivity for the Intent that Android delivers to it. */
    public static Activity launchWith(Intent start) {
        // DoAppApplication ends the process on any uncaught exception; here that would end the
        // JVM of every test after it, so the exception is printed and the JVM goes on.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
        return Robolectric.buildActivity(MLSPickerActivity.class, start).setup().get();
    }

    /** Runs the activity that {@code from} started last, as Android would; null when none. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Turns the main looper until the condition holds, or fails after the timeout. */
    public static void waitFor(String what, long timeoutMillis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** The centre of a search's bounds: latitude, longitude. */
    public static double[] centre(com.obdaro.android.data.LatLng[] bounds) {
        double lat = 0;
        double lng = 0;
        for (com.obdaro.android.data.LatLng corner : bounds) {
            lat += corner.getLatitude() / bounds.length;
            lng += corner.getLongitude() / bounds.length;
        }
        return new double[] {lat, lng};
    }

    /** Posts the body to the URL, as a browser or the other side of a chat would, and reads the answer. */
    public static String post(String url, String body) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(body.getBytes("UTF-8"));
        return new String(c.getInputStream().readAllBytes(), "UTF-8");
    }

    /** Robolectric's WebView loads no page: this one keeps what the app posts to it. */
    @org.robolectric.annotation.Implements(android.webkit.WebView.class)
    public static class PostedWebView extends org.robolectric.shadows.ShadowWebView {
        static String url;
        static String body;

        @org.robolectric.annotation.Implementation
        protected void postUrl(String url, byte[] postData) {
            PostedWebView.url = url;
            PostedWebView.body = new String(postData, java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /** From the launcher to the app's first content, the start's late handling let land. */
    public static MainActivity start(String data) throws Exception {
        return startFrom(launch(data));
    }

    /** From the picker to the app's first content. */
    public static MainActivity startFrom(Activity picker) throws Exception {
        final MainActivity main = follow(picker);
        assertNotNull(main);
        final DoAppApplication app = (DoAppApplication) main.getApplication();
        waitFor("start-up", 30000, () -> app.getState().isInitialized() && main.getCurrentFragment() != null
                && !(main.getCurrentFragment() instanceof com.obdaro.android.ui.LoadingFragment));
        // lets the start's late default content land before the user acts
        for (int k = 0; k < 40; k++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        return main;
    }

    /** Waits for the map's first search to land. */
    public static void firstSearch(final MainActivity main) throws Exception {
        final DoAppApplication app = (DoAppApplication) main.getApplication();
        waitFor("first search", 40000, () -> app.getState().isHaveRunInitialSearch()
                && app.getState().getSearchManager().getLastSearchResult() != null);
    }

    /** The licence screen's Agree, from the action bar. */
    public static void agree(MainActivity main) {
        android.support.v7.view.menu.MenuBuilder menu = new android.support.v7.view.menu.MenuBuilder(main);
        main.getMenuInflater().inflate(R.menu.eula, menu);
        main.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.eula_agree_button));
    }

    /** Goes on from the login pager to the search screen as a user would. */
    public static void toSearch(final MainActivity main) throws Exception {
        if (main.getCurrentFragment() instanceof LoginDummyFragment) {
            assertTrue(main.findViewById(R.id.consumer_login_no_thanks).performClick());
        }
        waitFor("search screen", 10000, () -> main.getCurrentFragment() instanceof SearchDummyFragment);
    }

    /** Goes on to search, searches the term, taps the first listing of the list page and runs its details screen. */
    public static ActivityController<ListingDetailsFragmentActivity> details(final MainActivity main, final String term) throws Exception {
        final DoAppApplication app = (DoAppApplication) main.getApplication();
        toSearch(main);
        ((TextView) main.getCurrentFragment().getView().findViewById(R.id.search_box)).setText(term);
        main.getCurrentFragment().getView().findViewById(R.id.filters_action_button).performClick();
        waitFor("listings", 40000, () -> app.getState().getSearchManager().getLastSearchResult() != null
                && page(main, SearchListFragment.class) != null && page(main, SearchListFragment.class).getListView().getAdapter() != null
                && page(main, SearchListFragment.class).getListView().getAdapter().getCount() > 0
                && term.equals(app.getState().getSearchManager().getLastSearchData().getTerm()));
        final ListView results = page(main, SearchListFragment.class).getListView();
        results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
        waitFor("details", 10000, () -> shadowOf(main).peekNextStartedActivity() != null);
        final ActivityController<ListingDetailsFragmentActivity> details = Robolectric.buildActivity(
                ListingDetailsFragmentActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        waitFor("listing", 15000, () -> details.get().getCurrentListing() != null);
        return details;
    }

    public static <T extends Fragment> T page(MainActivity main, Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    /** The fragment of that type that has a view, looked for in the activity's fragments and their children. */
    public static <T extends Fragment> T find(MainActivity main, Class<T> type) {
        return find(main.getSupportFragmentManager().getFragments(), type);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T find(java.util.List<Fragment> fragments, Class<T> type) {
        if (fragments == null) {
            return null;
        }
        for (Fragment f : fragments) {
            if (f == null) {
                continue;
            }
            if (type.isInstance(f) && f.getView() != null) {
                return (T) f;
            }
            T inner = find(f.getChildFragmentManager().getFragments(), type);
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    /** The first WebView in the view or below it; null when none. */
    public static android.webkit.WebView webViewIn(android.view.View v) {
        if (v instanceof android.webkit.WebView) {
            return (android.webkit.WebView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                final android.webkit.WebView w = webViewIn(((android.view.ViewGroup) v).getChildAt(i));
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }

    /** Opens the drawer, taps the row of the action, and lets the drawer close. */
    public static void tapDrawer(MainActivity main, com.obdaro.android.ui.NavActionEnum action) {
        ListView list = (ListView) main.findViewById(R.id.drawer_list_view);
        com.obdaro.android.ui.NavDrawerAdapter adapter = (com.obdaro.android.ui.NavDrawerAdapter) list.getAdapter();
        android.support.v4.widget.DrawerLayout layout = (android.support.v4.widget.DrawerLayout) main.findViewById(R.id.drawer_layout);
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) != null && adapter.getItem(i).getNavigationAction() == action) {
                layout.openDrawer(main.findViewById(R.id.menu), false);
                adapter.getView(i, null, list).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                // Views are not drawn here, so the drawer's slide never runs: it ends at once.
                layout.closeDrawer(main.findViewById(R.id.menu), false);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(action + " not in the drawer");
    }
}
