package com.obdaro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obdaro.android.ui.ImageContainer;
import com.obdaro.android.ui.ListingDetailsFragmentActivity;
import com.obdaro.android.ui.LoginDummyFragment;
import com.obdaro.android.ui.MainActivity;
import com.obdaro.android.ui.PhotoGalleryActivity;
import com.obdaro.android.ui.SearchDummyFragment;
import com.obdaro.android.ui.SearchListFragment;
import com.obdaro.android.ui.WebLoaderFragment;
import com.obdaro.android.ui.WebLoaderFragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Issue 6: screens reached from others, each built from the Intent that opens it. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Before
    public void server() throws Exception {
        AppHost.startServer(AppHost.PORT);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void detailsPhotoOpensTheGalleryOnItsPages() throws Exception {
        final MainActivity main = start();
        final ListingDetailsFragmentActivity details = details(main);
        final View image = details.findViewById(R.id.listingDetailImageView);
        AppHost.waitFor("photo", 10000, () -> image.isShown());
        image.performClick();
        final Intent open = shadowOf(details).getNextStartedActivity();
        assertEquals(PhotoGalleryActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(0, open.getIntExtra(PhotoGalleryActivity.PHOTO_START_INDEX, -1));
        final List<ImageContainer> photos = (List<ImageContainer>) open.getSerializableExtra(PhotoGalleryActivity.PHOTO_LIST);
        assertTrue(photos.size() > 0);

        final PhotoGalleryActivity gallery = Robolectric.buildActivity(PhotoGalleryActivity.class, open).setup().get();
        final ViewPager pager = (ViewPager) gallery.findViewById(R.id.photo_gallery_pager);
        assertEquals(photos.size(), pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        assertTrue(pager.getChildCount() > 0);
        assertTrue(pager.getChildAt(0) instanceof ImageView);
    }

    @Test
    public void webLoaderLoadsTheIntentsUrl() throws Exception {
        start();
        final String url = "http://localhost:" + AppHost.PORT + "/web/help";
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebLoaderFragmentActivity.class)
                .putExtra(WebLoaderFragment.EXTRA_URL, url);
        final WebLoaderFragmentActivity screen = Robolectric.buildActivity(WebLoaderFragmentActivity.class, intent).setup().get();
        AppHost.waitFor("web loader", 10000, () -> screen.getCurrentFragment() instanceof WebLoaderFragment);
        final WebView web = webViewIn(screen.getCurrentFragment().getView());
        assertNotNull(web);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
    }

    // ---------------------------------------------------------------- helpers

    private static MainActivity start() throws Exception {
        final MainActivity main = AppHost.follow(AppHost.launch(null));
        final DoAppApplication app = (DoAppApplication) main.getApplication();
        AppHost.waitFor("start-up", 30000, () -> app.getState().isInitialized() && main.getCurrentFragment() != null
                && !(main.getCurrentFragment() instanceof com.obdaro.android.ui.LoadingFragment));
        // lets the start's late default content land before the user acts
        for (int k = 0; k < 40; k++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        return main;
    }

    /** Goes on to search, searches Main, taps the first listing of the list page and runs its details screen. */
    private static ListingDetailsFragmentActivity details(final MainActivity main) throws Exception {
        final DoAppApplication app = (DoAppApplication) main.getApplication();
        if (main.getCurrentFragment() instanceof LoginDummyFragment) {
            assertTrue(main.findViewById(R.id.consumer_login_no_thanks).performClick());
        }
        AppHost.waitFor("search screen", 10000, () -> main.getCurrentFragment() instanceof SearchDummyFragment);
        ((TextView) main.getCurrentFragment().getView().findViewById(R.id.search_box)).setText("Main");
        main.getCurrentFragment().getView().findViewById(R.id.filters_action_button).performClick();
        AppHost.waitFor("listings", 40000, () -> app.getState().getSearchManager().getLastSearchResult() != null
                && list(main) != null && list(main).getAdapter() != null && list(main).getAdapter().getCount() > 0
                && "Main".equals(app.getState().getSearchManager().getLastSearchData().getTerm()));
        final ListView results = list(main);
        results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
        AppHost.waitFor("details", 10000, () -> shadowOf(main).peekNextStartedActivity() != null);
        final ListingDetailsFragmentActivity details = AppHost.follow(main);
        AppHost.waitFor("listing", 15000, () -> details.getCurrentListing() != null);
        return details;
    }

    private static ListView list(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof SearchListFragment) {
                return ((SearchListFragment) f).getListView();
            }
        }
        return null;
    }

    private static WebView webViewIn(View v) {
        if (v instanceof WebView) {
            return (WebView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                final WebView w = webViewIn(((ViewGroup) v).getChildAt(i));
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }
}
