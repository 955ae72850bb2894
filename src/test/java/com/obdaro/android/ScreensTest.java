/*
 * Two Robolectric tests, each opening a screen from the Intent that another screen, or the test
 * itself, builds for it. Before each test a server is started on AppHost.PORT, and the AppHost.END
 * rule wraps each test. The first test taps the details photo, captures the Intent that the shadow
 * activity recorded, and builds the gallery from that same Intent. The second builds the web
 * loader's Intent by hand and checks, through the WebView's shadow, which URL it was told to load.
 */
package com.obdaro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.obdaro.android.ui.ImageContainer;
import com.obdaro.android.ui.ListingDetailsFragmentActivity;
import com.obdaro.android.ui.MainActivity;
import com.obdaro.android.ui.PhotoGalleryActivity;
import com.obdaro.android.ui.WebLoaderFragment;
import com.obdaro.android.ui.WebLoaderFragmentActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Screens reached from others, each built from the Intent that opens it. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * JUnit requires a rule field to be public; the rule object comes from AppHost.
     */
    @Rule
    public final TestRule end = AppHost.END;

    @Before
    public void server() throws Exception {
        AppHost.startServer(AppHost.PORT);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void detailsPhotoOpensTheGalleryOnItsPages() throws Exception {
        final MainActivity main = AppHost.start(null);
        // This opens the listing details reached by a search for "Main".
        final ListingDetailsFragmentActivity details = AppHost.details(main, "Main").get();
        final View image = details.findViewById(R.id.listingDetailImageView);
        // Clicking before the photo view is shown would test nothing, so the test waits up to
        // 10000 ms for it to show.
        AppHost.waitFor("photo", 10000, () -> image.isShown());
        image.performClick();
        // Robolectric does not launch the activity. getNextStartedActivity takes the Intent it
        // recorded, which also removes it from the queue.
        final Intent open = shadowOf(details).getNextStartedActivity();
        assertEquals(PhotoGalleryActivity.class.getName(), open.getComponent().getClassName());
        // The default is -1, so a missing extra fails this check instead of passing as 0.
        assertEquals(0, open.getIntExtra(PhotoGalleryActivity.PHOTO_START_INDEX, -1));
        // The photo list travels as a Serializable extra; the cast is unchecked, and the
        // suppression on the method covers it.
        final List<ImageContainer> photos = (List<ImageContainer>) open.getSerializableExtra(PhotoGalleryActivity.PHOTO_LIST);
        assertTrue(photos.size() > 0);

        // Building the gallery from the captured Intent gives it exactly the extras the details
        // screen sent.
        final PhotoGalleryActivity gallery = Robolectric.buildActivity(PhotoGalleryActivity.class, open).setup().get();
        final ViewPager pager = (ViewPager) gallery.findViewById(R.id.photo_gallery_pager);
        // The pager holds one page per photo in the extra and opens on the start index of 0.
        assertEquals(photos.size(), pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        // The page at index 0 must already be laid out, and it must be an ImageView, not some
        // placeholder view.
        assertTrue(pager.getChildCount() > 0);
        assertTrue(pager.getChildAt(0) instanceof ImageView);
    }

    @Test
    public void webLoaderLoadsTheIntentsUrl() throws Exception {
        AppHost.start(null);
        // The URL points at the local server's help page; the test only checks that it reaches the
        // WebView unchanged.
        final String url = "http://localhost:" + AppHost.PORT + "/web/help";
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebLoaderFragmentActivity.class)
                .putExtra(WebLoaderFragment.EXTRA_URL, url);
        final WebLoaderFragmentActivity screen = Robolectric.buildActivity(WebLoaderFragmentActivity.class, intent).setup().get();
        // The fragment may be attached after setup() returns, so the test waits for it rather than
        // reading it at once.
        AppHost.waitFor("web loader", 10000, () -> screen.getCurrentFragment() instanceof WebLoaderFragment);
        final WebView web = AppHost.webViewIn(screen.getCurrentFragment().getView());
        assertNotNull(web);
        // The shadow records the last URL passed to loadUrl, so the check needs no network traffic
        // or page rendering.
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
    }
}
