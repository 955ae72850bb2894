/*
 * Robolectric tests that drive the app as a user would, checking feedback, settings, help and
 * about pages, deep links, rate and update prompts, listing photos, listing editing and crash
 * recovery. Before each test a local server is started through AppHost, and each test launches
 * MainActivity through AppHost. The tests move between screens by tapping drawer rows and
 * preference rows, then check dialogs, toasts, started intents, shared preferences and the
 * application's state. The helpers at the end share one pattern: perform a click or touch, then
 * idle the main looper so that posted work finishes before anything is asserted. drawer() is built
 * on click(), and enter() is built on tap().
 */
package com.obdaro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.obdaro.android.data.Settings;
import com.obdaro.android.publishers.SearchManager;
import com.obdaro.android.publishers.SubbrandingManager;
import com.obdaro.android.data.ExtListEnum;
import com.obdaro.android.data.startup.StartupIntentParser;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;
import com.obdaro.android.ui.AboutFragment;
import com.obdaro.android.ui.FeedbackFragment;
import com.obdaro.android.ui.TermsFragment;
import com.obdaro.android.ui.WebLoaderFragment;
import com.obdaro.android.ui.WebLoaderFragmentActivity;
import com.obdaro.android.ui.SettingsFragment;
import com.obdaro.android.ui.MLSPickerActivity;
import com.obdaro.android.ui.MainActivity;
import com.obdaro.android.ui.NavActionEnum;
import com.obdaro.android.db.table.my_photos.MyPhotosJournal;
import com.obdaro.android.db.table.my_photos.MyPhotosJournalEntry;
import com.obdaro.android.ui.EditListingActivity;
import com.obdaro.android.ui.EulaFragment;
import com.obdaro.android.ui.ListingDetailsFragmentActivity;
import com.obdaro.android.ui.LoginAgentFragment;
import com.obdaro.android.ui.MyPhotosFragment;
import com.obdaro.android.util.MyPhotosUtil;
import com.obdaro.android.ui.NavDrawerActivity;
import com.obdaro.android.ui.NavDrawerAdapter;
import com.obdaro.android.util.Utils;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/** Feedback, settings, help, deep links, prompts, photos, editing, crash recovery. */
@RunWith(RobolectricTestRunner.class)
public class MoreJobsTest {

    /**
     * A shared TestRule from AppHost, applied around every test method in this class.
     */
    @Rule
    public final TestRule end = AppHost.END;

    @Before
    public void server() throws Exception {
        AppHost.startServer(AppHost.PORT);
    }

    /**
     * Checks validation in order: a bad email while details are filled, then empty details with a
     * good email, then both valid. Each rejected send shows an alert dialog whose message is
     * compared with a string resource.
     */
    @Test
    public void feedbackIsCheckedSentAndThanked() throws Exception {
        final MainActivity main = AppHost.start(null);
        final FeedbackFragment feedback = drawer(main, NavActionEnum.FEEDBACK, FeedbackFragment.class);
        // A RoboMenuItem with the send id lets the test call onOptionsItemSelected directly, as
        // the action bar would on a tap.
        final MenuItem send = new RoboMenuItem(R.id.feedbackSendButton);

        ((RadioButton) main.findViewById(R.id.realEstateAgentOption)).performClick();
        ((EditText) main.findViewById(R.id.emailAddress)).setText("not-an-email");
        ((EditText) main.findViewById(R.id.details)).setText("Great app");
        // Details are filled here, so the email error is the only failure this send can report.
        feedback.onOptionsItemSelected(send);
        assertEquals(main.getString(R.string.feedback_error_email), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        ((EditText) main.findViewById(R.id.emailAddress)).setText("pat@example.com");
        ((EditText) main.findViewById(R.id.details)).setText("");
        // The email is valid now and the details are empty, so the details error is expected.
        // getLatestAlertDialog returns the newest dialog, so the earlier one does not interfere.
        feedback.onOptionsItemSelected(send);
        assertEquals(main.getString(R.string.feedback_error_details), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        ((EditText) main.findViewById(R.id.details)).setText("Great app");
        feedback.onOptionsItemSelected(send);
        final String thanks = main.getString(R.string.feedback_success);
        // The send goes to the server asynchronously, so the test polls for the thanks toast for
        // up to 15 s instead of asserting at once.
        AppHost.waitFor("thanks", 15000, () -> ShadowToast.showedToast(thanks));
        // Once the thanks toast has shown, the send item must be enabled.
        assertTrue(send.isEnabled());
    }

    @Test
    public void settingsAreSavedAndDebugModeOpensTheDebugGroup() throws Exception {
        // branded to an agent by link, for the debug group's unbranding
        final MainActivity main = AppHost.start("http://localhost:" + AppHost.PORT + "/subBrandContact/AG300");
        // Settings helpers read preferences through the application context.
        final Context context = main.getApplicationContext();
        final DoAppApplication app = (DoAppApplication) main.getApplication();

        // the rooster's sound plays from a stand-in player here
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // more than ten quick taps on the banner ask for the ext list's password
        final View banner = main.findViewById(R.id.menu_branding_banner);
        // Eleven taps, one more than the ten the comment above names, so the loop just crosses the
        // threshold.
        for (int i = 0; i < 11; i++) {
            banner.performClick();
        }
        // The newest alert is the password prompt. Its view is cast straight to EditText, so the
        // prompt's view is the text field itself.
        final AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText(app.getState().getExtList().getDebugPassword());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling after the OK click lets any posted handler finish before the debug preference is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Settings.getDebugPref(context));

        // Opened only after debug mode is on, because the debug category is expected on the
        // screen.
        final SettingsFragment settings = drawer(main, NavActionEnum.SETTINGS, SettingsFragment.class);
        assertNotNull("debug group shown", settings.findPreference("category_debug"));
        // The current values are recorded so the test holds whatever the defaults are. Each of the
        // three is expected to be flipped by the end.
        final boolean notifications = Settings.getNotificationsPref(context);
        final boolean sound = Settings.getNotificationsSoundPref(context);
        final boolean vibrate = Settings.getNotificationsVibratePref(context);
        // sound and vibrate depend on notifications: they are tapped while it is still on
        tap(settings, "notificationsSound");
        tap(settings, "notificationsVibrate");
        // the slider's interval: its dialog's seek bar moved to "1 hour", then OK
        tap(settings, "notificationsOutOfApp");
        final AlertDialog slider = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) ((ViewGroup) shadowOf(slider).getView()).getChildAt(1)).setProgress(6);
        slider.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // 60 * 60 * 1000 = 3,600,000 ms. The L makes the expected value a long, matching the
        // preference getter.
        assertEquals(60 * 60 * 1000L, Settings.getNotificationsOutOfAppPref(context));
        // Notifications is tapped last, after its dependents were toggled while it was still on.
        tap(settings, "notifications");
        assertEquals(!notifications, Settings.getNotificationsPref(context));
        assertEquals(!sound, Settings.getNotificationsSoundPref(context));
        assertEquals(!vibrate, Settings.getNotificationsVibratePref(context));

        tap(settings, "debugResetLogs");
        assertEquals("Log File Reset", ShadowToast.getTextOfLatestToast());
        tap(settings, "debugEmailLogs");
        // Emailing logs goes through a chooser. getNextStartedActivity takes the oldest queued
        // start from the activity.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());
        // a fixed location stands in for the device's fix: the map's first search is around it
        tap(settings, "debugLocation");
        // Latitude and longitude are typed as text through each preference's own dialog.
        enter(settings, "debugLatitude", "43.0766");
        enter(settings, "debugLongitude", "-89.3842");
        // The simulated device fix (43.07453, -89.4501) is deliberately away from the typed debug
        // point, so the centre check below shows which of the two the search used.
        final Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(43.07453);
        fix.setLongitude(-89.4501);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // click() is used instead of drawer(), because only the search's data is checked, not the
        // fragment that shows.
        click(main, NavActionEnum.SEARCH);
        final SearchManager sm = app.getState().getSearchManager();
        // Polls for up to 40 s until the last search has bounds, since the first search runs
        // against the server.
        AppHost.waitFor("first search", 40000, () -> sm.getLastSearchData() != null && sm.getLastSearchData().getBounds() != null);
        final double[] centre = AppHost.centre(sm.getLastSearchData().getBounds());
        // The tolerance is 0.001 degrees. The device fix's longitude is about 0.066 away from the
        // expected one, well outside it.
        assertEquals(43.0766, centre[0], 0.001);
        assertEquals(-89.3842, centre[1], 0.001);

        final SubbrandingManager sbm = app.getState().getSubbrandingManager();
        // The agent code comes from the /subBrandContact/AG300 link the app was started with.
        assertEquals("AG300", sbm.getAgentCode());
        // A fresh settings screen, since the search replaced the earlier one.
        final SettingsFragment again = drawer(main, NavActionEnum.SETTINGS, SettingsFragment.class);
        // The forced crash surfaces as a RuntimeException thrown through tap(). fail() throws
        // AssertionError, which this catch does not take, so a tap that does not throw still fails
        // the test.
        try {
            tap(again, "debugForceCrash");
            fail("the crash stand-in throws");
        } catch (RuntimeException crash) {
            assertTrue(crash.getMessage().contains("Crash forced"));
        }
        // Unbranding is checked last, after the agent code was confirmed above.
        tap(again, "debugUnbrandApp");
        assertEquals("Branding Removed", ShadowToast.getTextOfLatestToast());
        assertFalse(sbm.isSubbranded());
    }

    @Test
    public void helpOpensTheSupportLinkAndAboutAndTermsShowTheServersPages() throws Exception {
        final MainActivity main = AppHost.start(null);
        final DoAppApplication app = (DoAppApplication) main.getApplication();

        // Help starts an activity rather than showing a fragment, so click() is used and the
        // started intent is inspected.
        click(main, NavActionEnum.HELP);
        final Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(WebLoaderFragmentActivity.class.getName(), help.getComponent().getClassName());
        // The URL extra must equal the ext list's support link.
        assertEquals(app.getState().getExtList().getString(ExtListEnum.APP_SUPPORT_LINK_URL),
                help.getStringExtra(WebLoaderFragment.EXTRA_URL));
        // Needed as well as the check above, since two nulls would also pass assertEquals.
        assertNotNull(help.getStringExtra(WebLoaderFragment.EXTRA_URL));

        final AboutFragment about = drawer(main, NavActionEnum.ABOUT, AboutFragment.class);
        // The about fragment's view is the WebView itself. Its HTML is loaded through
        // loadDataWithBaseURL, and the check looks for the server's text in that data.
        assertTrue(shadowOf((WebView) about.getView()).getLastLoadDataWithBaseURL().data.contains("Lakeside Realty"));

        about.onOptionsItemSelected(new RoboMenuItem(R.id.aboutTermsButton));
        // Terms opens from the about menu and loads from the server, so the test polls until it is
        // the current fragment.
        AppHost.waitFor("terms", 15000, () -> main.getCurrentFragment() instanceof TermsFragment);
        final WebView terms = (WebView) main.getCurrentFragment().getView();
        assertTrue(shadowOf(terms).getLastLoadDataWithBaseURL().data.contains("Terms of use"));
    }

    @Test
    public void crashRecoveryStartShowsTheCrashToastAndStartsTheAppAgain() throws Exception {
        // The CRASH_RECOVERY extra is what puts the picker on its recovery path.
        final Intent recovery = new Intent(RuntimeEnvironment.getApplication(), MLSPickerActivity.class)
                .putExtra("CRASH_RECOVERY", true);
        // setup() runs create, start and resume, which is enough for the crash toast to show.
        final Activity picker = Robolectric.buildActivity(MLSPickerActivity.class, recovery).setup().get();
        assertEquals(picker.getString(R.string.app_crash_message), ShadowToast.getTextOfLatestToast());

        // follow() returns the MainActivity the picker goes on to start, or null if none.
        final MainActivity main = AppHost.follow(picker);
        assertNotNull("the app starts again", main);
        // The recovery flag must be carried on into MainActivity's intent.
        assertTrue(main.getIntent().getBooleanExtra("CRASH_RECOVERY", false));
        final DoAppApplication app = (DoAppApplication) main.getApplication();
        // Start-up counts as done once the state is initialized and some fragment is current.
        AppHost.waitFor("start-up", 30000, () -> app.getState().isInitialized() && main.getCurrentFragment() != null);
    }

    @Test
    public void deepLinksSearchATermAndBrandTheApp() throws Exception {
        // geo:0,0?q=Main as Android routes a link: the VIEW Intent resolves to the picker, which
        // hands it on to MainActivity, and a term search runs
        final Intent geo = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=Main")).addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolved the way the platform does, against the manifest's intent filters, with
        // MATCH_DEFAULT_ONLY.
        final ResolveInfo to = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(geo, PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(MLSPickerActivity.class.getName(), to.activityInfo.name);
        // setClassName makes the intent explicit to the resolved component before the app is
        // launched with it. searches() then expects the term "Main" from the q parameter.
        searches(AppHost.startFrom(AppHost.launchWith(geo.setClassName(to.activityInfo.packageName, to.activityInfo.name))), "geo:0,0?q=Main", "Main");
        // a geo link with no query has no term; its parse goes through
        StartupIntentParser.parse(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:42.8,-78.7")), new Bus(ThreadEnforcer.ANY));
        // t.ikenex.com links resolve to the picker too (not opened here: the app asks that host)
        final Intent shortLink = new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.ikenex.com/x")).addCategory(Intent.CATEGORY_BROWSABLE);
        // Only the resolution is checked for this host.
        assertEquals(MLSPickerActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(shortLink, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
        // …/geoQuery/<term> searches the term
        final String query = "http://localhost:" + AppHost.PORT + "/geoQuery/Sherman";
        // The term is the path segment after /geoQuery/.
        searches(AppHost.start(query), query, "Sherman");

        // …/subBrandContact/<code> brands the app to that agent
        RuntimeEnvironment.getApplication().getSharedPreferences("PREFS_SUBBRANDING", Context.MODE_PRIVATE).edit().clear().commit();
        final MainActivity main = AppHost.start("http://localhost:" + AppHost.PORT + "/subBrandContact/AG300");
        final SubbrandingManager sbm = ((DoAppApplication) main.getApplication()).getState().getSubbrandingManager();
        final TextView name = (TextView) main.findViewById(R.id.drawer_subbranding_info_name);
        // The agent card fills in after the server answers, so its name view is polled.
        AppHost.waitFor("agent card", 15000, () -> name.getText().toString().contains("Chris"));
        assertEquals("AG300", sbm.getAgentCode());
    }

    @Test
    public void rateAndUpdatePromptsLeadToTheMarketOrToFeedback() throws Exception {
        // a week (the ext list's RATE_THIS_APP_WAIT_INTERVAL_SECS) and a day since the first start
        final long firstStart = System.currentTimeMillis() - 8 * 24 * 3600 * 1000L;
        final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("ui.MainActivity", Context.MODE_PRIVATE);
        // Written before the start, so the launch sees a first start eight days back and shows the
        // prompts.
        prefs.edit().putLong(NavDrawerActivity.APP_FIRST_START_TIME, firstStart).commit();
        MainActivity main = AppHost.start(null);
        // The market URL for the GOOGLE distribution plus the package name, which both prompts are
        // expected to open.
        final String market = Utils.Distribution.fromName("GOOGLE").getMarketUrl() + main.getPackageName();
        // Yes to the feedback check leads to the rate dialog, and yes there starts a VIEW intent
        // for the market URL.
        answer(main.getString(R.string.app_check_feedback_dialog_title), DialogInterface.BUTTON_POSITIVE);
        answer(main.getString(R.string.rate_app_dialog_title), DialogInterface.BUTTON_POSITIVE);
        final Intent rate = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(market, rate.getDataString());

        // Written again before the second start so the prompt's timing condition holds once more.
        prefs.edit().putLong(NavDrawerActivity.APP_FIRST_START_TIME, firstStart).commit();
        final MainActivity again = AppHost.start(null);
        // No to the feedback check leads to the send-feedback dialog instead. Yes there opens the
        // FeedbackFragment.
        answer(main.getString(R.string.app_check_feedback_dialog_title), DialogInterface.BUTTON_NEGATIVE);
        answer(main.getString(R.string.app_send_feedback_dialog_title), DialogInterface.BUTTON_POSITIVE);
        AppHost.waitFor("feedback", 5000, () -> again.getCurrentFragment() instanceof FeedbackFragment);

        // the server's ext list names a newer version than the app's
        StubServer.EXT.put("LATEST_VERSION_CODE", 2);
        // The entry is cleared in finally so later starts and tests never see it, even if this
        // start fails.
        try {
            main = AppHost.start(null);
        } finally {
            StubServer.EXT.clear();
        }
        // Yes on the update dialog opens the same market URL as rating does.
        answer(main.getString(R.string.update_dialog_title), DialogInterface.BUTTON_POSITIVE);
        final Intent update = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, update.getAction());
        assertEquals(market, update.getDataString());
    }

    @Test
    public void photoTakenForAListingIsListedSwipedAwayAndRestored() throws Exception {
        // a camera app is installed
        final ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        final MainActivity main = AppHost.start(null);
        // The details screen for a listing found by the term "Main". The controller is kept so the
        // screen can be torn down later.
        final ActivityController<ListingDetailsFragmentActivity> screen = AppHost.details(main, "Main");
        final ListingDetailsFragmentActivity details = screen.get();

        // The photo button appears only after the listing loads, so it is polled.
        AppHost.waitFor("photo button", 15000, () -> details.findViewById(R.id.listingDetailOptionsPhoto).getVisibility() == View.VISIBLE);
        // The listing's MLS key names both the journal entries and the photo directory.
        final String mlsKey = details.getCurrentListing().getUniqueId().getMlsKey();
        // a rerun in this JVM finds the run before's photo in the journal (the database helper
        // outlives a test): the listing starts with none
        final MyPhotosJournal journal = new MyPhotosJournal(main);
        for (String old : journal.getPhotoPathsForId(mlsKey)) {
            // Each earlier path is removed, so the list later holds only this run's photo for the
            // listing.
            journal.removePhoto(old);
        }
        details.findViewById(R.id.listingDetailOptionsPhoto).performClick();
        final ShadowActivity.IntentForResult shot = shadowOf(details).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        // The capture intent carries the output file as a Uri in EXTRA_OUTPUT, and its path is
        // where the camera must write.
        final File photo = new File(((Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        assertEquals(MyPhotosUtil.getPhotoDirectory(mlsKey, main.getPackageName()), photo.getParentFile());
        // the camera writes the photo there and answers OK
        Files.write(photo.toPath(), new byte[] {1, 2, 3});
        // The result carries no data intent, so the app must rely on the output path it chose
        // itself.
        shadowOf(details).receiveResult(shot.intent, Activity.RESULT_OK, null);
        // The MLS id is read before the screen is destroyed, for the header check below.
        final String mls = details.getCurrentListing().getMlsId();
        // The details screen is fully torn down, as closing it would do.
        screen.pause().stop().destroy();

        // The drawer counts photos on disk when it refreshes (a start's COMPLETE, the map's ready
        // event), not when the details screen closes: the user finds My Photos at the next start.
        final MyPhotosFragment photos = drawer(AppHost.start(null), NavActionEnum.MY_PHOTOS, MyPhotosFragment.class);
        // The list mixes listing headers and photo entries.
        final ListView list = (ListView) photos.getView().findViewById(R.id.my_photos_list);
        // rowOf(...) > 0 both finds the photo and ensures a row sits before it.
        AppHost.waitFor("photo row", 10000, () -> rowOf(list, photo.getAbsolutePath()) > 0);
        final int row = rowOf(list, photo.getAbsolutePath());
        // The row just before the photo holds its listing's MLS id. For example, a photo at row 1
        // has the id at row 0.
        assertEquals(mls, list.getAdapter().getItem(row - 1));

        // a swipe across the row removes it; the undo popup's button brings it back
        swipe(list, row);
        assertEquals(-1, rowOf(list, photo.getAbsolutePath()));
        // The shadow application tracks the most recent popup window shown.
        final PopupWindow undo = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(undo.isShowing());
        // The first Button in the popup's content is taken as undo.
        button((ViewGroup) undo.getContentView()).performClick();
        // Undo puts the photo back at the same position, and its file is still on disk.
        assertEquals(row, rowOf(list, photo.getAbsolutePath()));
        assertTrue(photo.exists());
    }

    @Test
    @Config(shadows = AppHost.PostedWebView.class)
    public void agentEditsAListingAndTheSuccessPageEndsTheEditor() throws Exception {
        final MainActivity main = AppHost.start(null);
        final DoAppApplication app = (DoAppApplication) main.getApplication();
        // The agent login page is located through AppHost.page once it is showing.
        AppHost.waitFor("agent page", 10000, () -> AppHost.page(main, LoginAgentFragment.class) != null);
        final LoginAgentFragment login = AppHost.page(main, LoginAgentFragment.class);
        ((EditText) login.getView().findViewById(R.id.username)).setText("alice");
        ((EditText) login.getView().findViewById(R.id.password)).setText("alice1");
        final Spinner boards = (Spinner) login.getView().findViewById(R.id.mlsboard);
        // There is no break, so if several boards match, the last match is selected.
        for (int i = 0; i < boards.getAdapter().getCount(); i++) {
            if (String.valueOf(boards.getAdapter().getItem(i)).contains("Madison Dane MLS")) {
                boards.setSelection(i);
            }
        }
        login.getView().findViewById(R.id.agent_login_submit).performClick();
        // Login is a server round trip, so the session state is polled.
        AppHost.waitFor("agent logged in", 15000, () -> app.getState().getSessionManager().isAgentLoggedIn());
        // the agent's licence first (and the share-the-app screen, which the agent leaves)
        AppHost.waitFor("licence", 15000, () -> main.getCurrentFragment() instanceof EulaFragment);
        // Discards the start MainActivity queued (the share screen the comment above mentions),
        // leaving its queue empty.
        shadowOf(main).getNextStartedActivity();
        // Agreeing to the licence goes through the menu handler, as the action bar would.
        main.getCurrentFragment().onOptionsItemSelected(new RoboMenuItem(R.id.eula_agree_button));

        // 887 Mineral Point Rd is alice's listing: its actions carry EDIT_LISTING_DATA
        final ListingDetailsFragmentActivity details = AppHost.details(main, "Mineral Point").get();
        final View edit = details.findViewById(R.id.listingDetailOptionsEditListing);
        // The edit button appears only for listings the agent can edit, after the listing loads.
        AppHost.waitFor("edit button", 15000, () -> edit.getVisibility() == View.VISIBLE);
        edit.performClick();
        // The editor is started for a result, so its intent is taken from the results queue.
        final Intent open = shadowOf(details).getNextStartedActivityForResult().intent;
        final String url = "http://localhost:" + AppHost.PORT + "/ws/edit-listing/MD1001";
        // The edit URL is built on the local server and the listing's id.
        assertEquals(url, open.getStringExtra(EditListingActivity.EXTRA_EDIT_LISTING_URL));

        // The editor is built from the exact intent the details screen sent.
        final EditListingActivity editor = Robolectric.buildActivity(EditListingActivity.class, open).setup().get();
        // the editor posts the agent's request to the action's URL, and the server answers with its form
        assertEquals(url, AppHost.PostedWebView.url);
        // AppHost.post replays the recorded body against the server. The answer must contain the
        // form's price field.
        assertTrue(AppHost.post(url, AppHost.PostedWebView.body).contains("name=\"price\""));
        // the agent lowers the price and saves: the form's post reaches the success page
        assertTrue(AppHost.post(url + "/saved", "agent=AG100&price=549000&status=Active").contains("$549000"));
        final WebView web = (WebView) editor.findViewById(R.id.webView);
        // The WebView's client is told the saved page finished loading, as a real load would
        // report it.
        shadowOf(web).getWebViewClient().onPageFinished(web, url + "/saved");
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.editListingCloseButton));
        assertTrue(editor.isFinishing());
        // Closing after the saved page must finish the editor with RC_SUCCESS.
        assertEquals(EditListingActivity.RC_SUCCESS, shadowOf(editor).getResultCode());
        // back on the details, the agent is thanked and the listing is fetched again
        shadowOf(details).receiveResult(open, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        final AlertDialog thanks = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(details.getString(R.string.edit_listing_success_dialog_message), shadowOf(thanks).getMessage());
        // Polls until the refetched listing carries the new price of 549000 and the thanks dialog
        // has been dismissed.
        AppHost.waitFor("listing refreshed", 15000, () -> details.getCurrentListing().getPrice() == 549000 && !thanks.isShowing());
    }

    // ---------------------------------------------------------------- helpers

    /** Drags a finger across most of the list's width over the row, as a user swipes. */
    private static void swipe(ListView list, int position) {
        // getChildAt counts from the first visible row, so the list position is offset by
        // getFirstVisiblePosition(). The row must be on screen.
        final View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // Touches at the row's vertical middle.
        final float y = row.getTop() + row.getHeight() / 2f;
        // Starts at 10% of the list's width.
        final float from = list.getWidth() * 0.1f;
        // All events share one down time on the uptime clock, as a single gesture does.
        final long t = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        // Eight moves in 10% steps, 10 ms apart. For a width of 1000 they run from 200 to 900, and
        // the up event lands at 900 after 100 ms.
        for (int k = 1; k <= 8; k++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * k, MotionEvent.ACTION_MOVE, from + list.getWidth() * 0.1f * k, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, from + list.getWidth() * 0.8f, y, 0));
        // Idling lets the list's posted removal and the undo popup run before the caller checks
        // them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first Button among the group's direct children only, without searching deeper.
     */
    private static Button button(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof Button) {
                return (Button) group.getChildAt(i);
            }
        }
        throw new AssertionError("no undo button");
    }

    /** The position of the photo's row in the list, -1 when not there. */
    private static int rowOf(ListView list, String path) {
        // Only MyPhotosJournalEntry items are compared, so listing header rows are skipped.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            final Object item = list.getAdapter().getItem(i);
            if (item instanceof MyPhotosJournalEntry && path.equals(((MyPhotosJournalEntry) item).getPath())) {
                return i;
            }
        }
        return -1;
    }

    /** Presses the button of the latest dialog, which has that title. */
    private static void answer(String title, int button) {
        // The newest dialog must exist and carry the title, so a wrong prompt fails with that
        // title in the message.
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(title, dialog);
        assertEquals(title, String.valueOf(shadowOf(dialog).getTitle()));
        dialog.getButton(button).performClick();
        // Idling lets the button's handler run, which may show the next dialog or start an
        // activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts with the link, goes on to search as a user would, and waits for the term's search. */
    private static void searches(MainActivity main, String link, final String term) throws Exception {
        final SearchManager sm = ((DoAppApplication) main.getApplication()).getState().getSearchManager();
        // The intent's data must still be the link the app was started with.
        assertEquals(link, String.valueOf(main.getIntent().getData()));
        AppHost.toSearch(main);
        // Polls for up to 40 s until the last search carries the term.
        AppHost.waitFor("search for " + term, 40000, () -> sm.getLastSearchData() != null && term.equals(sm.getLastSearchData().getTerm()));
    }

    /** Taps the settings row of the preference as a user would. */
    private static void tap(SettingsFragment settings, String key) {
        // The preference screen's rows come from its ListView's adapter.
        final ListView list = settings.getListView();
        final ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            final Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // performItemClick with a freshly built row view goes through the list's
                // item-click path, as a tap on the row would.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached when no row has the key, which also happens for a hidden preference.
        throw new AssertionError(key + " not on the settings screen");
    }

    /** Taps the text setting's row, types the text into its dialog and presses OK. */
    private static void enter(SettingsFragment settings, String key, String text) {
        tap(settings, key);
        ((EditTextPreference) settings.findPreference(key)).getEditText().setText(text);
        // OK on the newest dialog commits the text to the preference.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the drawer row of the action and waits for its fragment. */
    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T drawer(final MainActivity main, NavActionEnum action, final Class<T> type) throws Exception {
        // A start's late default content can replace the new screen under load: tap again then.
        for (int tries = 1; ; tries++) {
            click(main, action);
            try {
                AppHost.waitFor(action.name(), 8000, () -> type.isInstance(main.getCurrentFragment()));
                // The fragment's type was checked by the wait just before this cast.
                return (T) main.getCurrentFragment();
            } catch (AssertionError late) {
                if (tries == 3) {
                    throw late;
                }
            }
        }
    }

    /** Opens the drawer, clicks the row of the action, and lets the drawer close. */
    private static void click(final MainActivity main, NavActionEnum action) throws Exception {
        final ListView list = (ListView) main.findViewById(R.id.drawer_list_view);
        final NavDrawerAdapter adapter = (NavDrawerAdapter) list.getAdapter();
        // There is no break, so the last row with the action wins, and -1 means it is absent.
        int position = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).getNavigationAction() == action) {
                position = i;
            }
        }
        assertTrue(action + " in the drawer", position >= 0);
        final DrawerLayout layout = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // Opened without animation, so the row can be clicked at once.
        layout.openDrawer(main.findViewById(R.id.menu), false);
        // The current fragment is kept so the wait below can tell when a new one replaced it.
        final Fragment before = main.getCurrentFragment();
        // A fresh row view from the adapter is clicked, firing the row's own listener.
        adapter.getView(position, null, list).performClick();
        // The row posts its action through the app's background bus thread; under load it lands
        // late, and a drawer closed before it queues its screen shows nothing new. Wait for it.
        AppHost.waitFor(action + " handled", 15000, () -> main.getNextFragment() != null
                || shadowOf(main).peekNextStartedActivity() != null || main.getCurrentFragment() != before);
        // Views are not drawn here, so the drawer's slide never runs: it ends at once, as it would.
        layout.closeDrawer(main.findViewById(R.id.menu), false);
        // Idling after closing lets the queued screen change take effect before the caller checks
        // it.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
