/*
 * Runs account jobs end to end. Each test starts the app from the launcher against a local stub
 * server, waits for the login pager, and then logs in, registers, logs out or works with
 * favourites and saved searches through views, the drawer and dialogs. Server replies arrive
 * asynchronously, so each step ends in AppHost.waitFor polling a condition under a time limit, and
 * settle() lets late events land before the next step. The server started once by serve() and the
 * application object are shared by all tests, so state left by one test is seen by the next.
 */
package com.obdaro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.obdaro.android.publishers.SessionManager;
import com.obdaro.android.ui.CreateDoAppAccountFragment;
import com.obdaro.android.ui.LoginAgentFragment;
import com.obdaro.android.ui.LoginConsumerFragment;
import com.obdaro.android.ui.TermsFragment;
import com.obdaro.android.ui.ListingDetailsFragmentActivity;
import com.obdaro.android.ui.LoginDummyFragment;
import com.obdaro.android.ui.SearchDummyFragment;
import com.obdaro.android.ui.MainActivity;
import com.obdaro.android.ui.NavActionEnum;
import com.obdaro.android.ui.NavDrawerMenuItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Accounts, login, EULA, favourites and saved searches, each run from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Every test runs inside AppHost's END rule; the stub server keeps what earlier tests
     * registered, which is why new addresses and names get a nanoTime suffix.
     */
    @Rule
    public final TestRule end = AppHost.END;

    @Test
    public void consumerLogin() throws Exception {
        // start() waits until the consumer page is found, so the lookup right after it finds that
        // page.
        MainActivity main = start();
        LoginConsumerFragment login = AppHost.find(main, LoginConsumerFragment.class);
        SessionManager session = app(main).getState().getSessionManager();

        type(login, R.id.username, "pat@example.com");
        // An empty password is refused with the app's password alert, and the session stays logged
        // out.
        type(login, R.id.password, "");
        login.getView().findViewById(R.id.consumer_login_login).performClick();
        awaitAlert(main.getString(R.string.login_error_password));
        assertFalse(session.isLoggedIn());

        // Clears the recorded alert, so the next wait can only match an alert raised by the second
        // try.
        ShadowAlertDialog.reset();
        type(login, R.id.password, "wrong");
        login.getView().findViewById(R.id.consumer_login_login).performClick();
        // Matched as a literal string rather than a resource, so any change to this wording breaks
        // the test.
        awaitAlert("Wrong e-mail or password.");

        type(login, R.id.password, "pat1");
        login.getView().findViewById(R.id.consumer_login_login).performClick();
        // Done only when the session is a consumer one and the drawer has been rebuilt with
        // Logout; the asserts after it then check that Login is gone and the pager has been left.
        AppHost.waitFor("logged in", 10000, () -> session.isConsumerLoggedIn()
                && drawer(main).contains(NavActionEnum.LOGOUT));
        assertFalse(drawer(main).contains(NavActionEnum.LOGIN));
        assertFalse(main.getCurrentFragment() instanceof LoginDummyFragment);
        // Lets events still queued from the login land before the test ends.
        settle();
    }

    @Test
    public void register() throws Exception {
        MainActivity main = start();
        LoginConsumerFragment login = AppHost.find(main, LoginConsumerFragment.class);

        // The forgot-password link is an ACTION_VIEW intent for the stub server's page;
        // Robolectric records it and opens nothing.
        login.getView().findViewById(R.id.consumer_login_forgot_password_link).performClick();
        Intent forgot = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, forgot.getAction());
        assertEquals("http://localhost:" + AppHost.PORT + "/web/forgot-password", forgot.getDataString());

        login.getView().findViewById(R.id.consumer_login_create_account).performClick();
        AppHost.waitFor("register screen", 10000, () -> main.getCurrentFragment() instanceof CreateDoAppAccountFragment);
        Fragment form = main.getCurrentFragment();
        type(form, R.id.fullname, "Pat Again");
        type(form, R.id.username, "pat@example.com");
        type(form, R.id.password, "x");
        form.getView().findViewById(R.id.consumer_registration_submit).performClick();
        // An address the server already has is refused with a toast naming it, and the form stays
        // current for the next try.
        AppHost.waitFor("duplicate user", 10000, () ->
                "An account for pat@example.com already exists.".equals(ShadowToast.getTextOfLatestToast()));

        // The nanoTime suffix makes an address the shared server hasn't seen, so this registration
        // succeeds on every run.
        String email = "new" + System.nanoTime() + "@example.com";
        type(form, R.id.username, email);
        type(form, R.id.password, "new1");
        form.getView().findViewById(R.id.consumer_registration_submit).performClick();
        // After registering, the app goes back to the login pager with the new address in the
        // consumer page's username field; find() can return null while the pager rebuilds, hence
        // the null check before text().
        AppHost.waitFor("back on the login pager", 10000, () -> main.getCurrentFragment() instanceof LoginDummyFragment
                && AppHost.find(main, LoginConsumerFragment.class) != null
                && email.equals(text(AppHost.find(main, LoginConsumerFragment.class), R.id.username)));
        // The form is opened again only to follow its terms link to the terms screen.
        AppHost.find(main, LoginConsumerFragment.class).getView().findViewById(R.id.consumer_login_create_account).performClick();
        AppHost.waitFor("register screen again", 10000, () -> main.getCurrentFragment() instanceof CreateDoAppAccountFragment);
        main.getCurrentFragment().getView().findViewById(R.id.consumer_registration_terms).performClick();
        AppHost.waitFor("terms", 10000, () -> main.getCurrentFragment() instanceof TermsFragment);

        // the new account logs in
        AppHost.tapDrawer(main, NavActionEnum.LOGIN);
        // From the terms screen, the drawer's Login brings the pager back, where login() proves
        // the new account works.
        AppHost.waitFor("login pager", 10000, () -> main.getCurrentFragment() instanceof LoginDummyFragment);
        login(main, email, "new1");
    }

    @Test
    public void agentLogin() throws Exception {
        MainActivity main = start();
        // The agent page may not exist yet when start() returns, so it is waited for.
        AppHost.waitFor("agent page", 10000, () -> AppHost.find(main, LoginAgentFragment.class) != null);
        LoginAgentFragment login = AppHost.find(main, LoginAgentFragment.class);
        SessionManager session = app(main).getState().getSessionManager();
        Spinner boards = (Spinner) login.getView().findViewById(R.id.mlsboard);
        // For this client the board spinner shows; agentPin checks another client where the
        // spinner is gone and a PIN field shows.
        assertEquals(View.VISIBLE, boards.getVisibility());

        // ben's account needs a PIN: the server asks for it
        type(login, R.id.username, "ben");
        type(login, R.id.password, "ben1");
        // board() finds the row by the board's name, so the test doesn't depend on the spinner's
        // row order.
        boards.setSelection(board(boards, "Dane County Board"));
        login.getView().findViewById(R.id.agent_login_submit).performClick();
        awaitAlert("Enter your PIN.");
        // The PIN request leaves the session logged out.
        assertFalse(session.isLoggedIn());

        type(login, R.id.username, "alice");
        type(login, R.id.password, "alice1");
        boards.setSelection(board(boards, "Madison Dane MLS"));
        login.getView().findViewById(R.id.agent_login_submit).performClick();
        // An agent login is known by the drawer gaining My listings, with My contacts alongside
        // it.
        AppHost.waitFor("agent logged in", 10000, () -> session.isAgentLoggedIn()
                && drawer(main).contains(NavActionEnum.MY_LISTINGS));
        assertTrue(drawer(main).contains(NavActionEnum.MY_CONTACTS));
        // The board picked last decides the auth server key that the session keeps.
        assertEquals("MDS", session.getRetsAuthServerKey());
        settle();
    }

    @Test
    public void logout() throws Exception {
        MainActivity main = start();
        SessionManager session = app(main).getState().getSessionManager();
        login(main, "pat@example.com", "pat1");
        // The favourite is added straight through the manager, not through the details screen;
        // favourites() covers that path.
        app(main).getState().getFavoritesManager().addFavoriteToDb(java.util.Collections.singletonList("MD1001"));
        AppHost.waitFor("a favourite", 10000, () -> app(main).getState().getFavoritesManager().getFavorites().size() == 1);

        AppHost.tapDrawer(main, NavActionEnum.LOGOUT);
        // Logout lands on the search screen, and the drawer swaps Logout back for Login.
        AppHost.waitFor("logged out", 10000, () -> !session.isLoggedIn()
                && main.getCurrentFragment() instanceof SearchDummyFragment
                && drawer(main).contains(NavActionEnum.LOGIN));
        assertFalse(drawer(main).contains(NavActionEnum.LOGOUT));
        // A fresh FavoriteJournal reads the stored favourites through the filters manager; they
        // must come back empty, so logout clears what was stored on the device.
        AppHost.waitFor("favourites cleared", 10000, () -> new com.obdaro.android.db.table.favorites.FavoriteJournal(main)
                .getFavorites(app(main).getState().getFiltersManager()).isEmpty());
        settle();
    }

    @Test
    public void favourites() throws Exception {
        MainActivity main = start();
        login(main, "pat@example.com", "pat1");
        // firstListing runs a search and returns its first result, which the heart taps below act
        // on.
        com.obdaro.android.db.table.listings.Listing listing = firstListing(main);
        com.obdaro.android.publishers.FavoritesManager favourites = app(main).getState().getFavoritesManager();

        // details() opens the listing as its own activity; it stays open until back() closes it,
        // so each open is paired with a back.
        ActivityController<ListingDetailsFragmentActivity> details = details(main, listing);
        heart(details.get()).performClick();
        // The heart changes both the manager's record and its own selected state, and the wait
        // needs both.
        AppHost.waitFor("added on the server", 10000, () -> favourites.isFavorite(listing) && heart(details.get()).isSelected());
        back(details);
        AppHost.tapDrawer(main, NavActionEnum.FAVORITES);
        // Favorites replaces the listings manager's list, so after one add its ids must be exactly
        // that listing's.
        AppHost.waitFor("in Favorites", 10000, () -> mlsIds(main).equals(java.util.Collections.singletonList(listing.getMlsId())));

        // A second open shows the heart already selected, taken from the manager's record.
        ActivityController<ListingDetailsFragmentActivity> again = details(main, listing);
        assertTrue(heart(again.get()).isSelected());
        heart(again.get()).performClick();
        AppHost.waitFor("removed on the server", 10000, () -> !favourites.isFavorite(listing) && !heart(again.get()).isSelected());
        back(again);
        AppHost.tapDrawer(main, NavActionEnum.FAVORITES);
        AppHost.waitFor("gone from Favorites", 10000, () -> mlsIds(main).isEmpty());

        AppHost.tapDrawer(main, NavActionEnum.LOGOUT);
        AppHost.waitFor("logged out", 10000, () -> !app(main).getState().getSessionManager().isLoggedIn());
        // Reset so the wait below can't match an alert left from an earlier step.
        ShadowAlertDialog.reset();
        ActivityController<ListingDetailsFragmentActivity> out = details(main, listing);
        heart(out.get()).performClick();
        // Logged out, a heart tap asks the user to log in with the unauthorized message naming
        // Favorites, and the listing is not added.
        AppHost.waitFor("asked to log in", 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message(ShadowAlertDialog.getLatestAlertDialog()).equals(
                        main.getString(R.string.unauthorized_request, main.getString(R.string.menu_item_favorites))));
        assertFalse(favourites.isFavorite(listing));
        back(out);
        settle();
    }

    @Test
    public void savedSearches() throws Exception {
        MainActivity main = start();
        login(main, "sam@example.com", "sam1");
        // firstListing's search leaves a current search on the search screen for the save item to
        // store.
        firstListing(main);
        com.obdaro.android.publishers.SearchManager searches = app(main).getState().getSearchManager();
        // The nanoTime suffix keeps saved search names apart on the shared server.
        String name = "Madison " + System.nanoTime();

        SearchDummyFragment search = (SearchDummyFragment) main.getCurrentFragment();
        // The search fragment's options menu is built by hand on a MenuBuilder and prepared, and
        // then the save item is run by its id, as a tap on it would run it.
        android.support.v7.view.menu.MenuBuilder menu = new android.support.v7.view.menu.MenuBuilder(main);
        search.onCreateOptionsMenu(menu, main.getMenuInflater());
        search.onPrepareOptionsMenu(menu);
        // Reset right before the save, so the latest alert is the save dialog.
        ShadowAlertDialog.reset();
        menu.performIdentifierAction(R.id.menu_search_save_search, 0);
        // the keyboard comes up 300 ms after the dialog, before the user has typed the name
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.save_search_dialog_name)).setText(name);
        // OK saves the named search; savedSearches() then waits for exactly one row.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        com.obdaro.android.ui.CloudSavedSearchFragment saved = savedSearches(main, 1);
        ListView list = (ListView) saved.getView().findViewById(R.id.saved_search_list);
        // The adapter builds the first row's view to read its name, whatever is laid out on
        // screen.
        assertEquals(name, ((android.widget.TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.saved_search_name)).getText().toString());

        // The last result is kept so that a new result can be told from the old one by identity.
        Object before = searches.getLastSearchResult();
        // Tapping the row runs the saved search, which must end on the search screen with
        // listings.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        AppHost.waitFor("the saved search runs", 20000, () -> main.getCurrentFragment() instanceof SearchDummyFragment
                && searches.getLastSearchResult() != null && searches.getLastSearchResult() != before
                && !app(main).getState().getListingsManager().getListings().isEmpty());

        // Saved searches is opened again, since running the search left that screen.
        saved = savedSearches(main, 1);
        ListView rows = (ListView) saved.getView().findViewById(R.id.saved_search_list);
        // The swipe takes the row out of the adapter at once and shows an undo popup; undo() taps
        // it and the row comes back.
        swipe(rows);
        assertEquals(0, rows.getAdapter().getCount());
        undo();
        assertEquals(1, rows.getAdapter().getCount());
        swipe(rows);
        // Three seconds on the looper let the undo offer pass; only after that does the test
        // expect the delete on the server.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        AppHost.waitFor("deleted on the server", 10000, () -> searches.getRemoteSavedSearches().isEmpty());
        assertEquals(0, rows.getAdapter().getCount());
        settle();
    }

    @Test
    public void autoLogin() throws Exception {
        // Westside asks for no licence; where one is asked for, a restart finds no accepted date
        // before the login and so does not log in by itself
        MainActivity main = start(WESTSIDE);
        login(main, "pat@example.com", "pat1");

        // restart() ends the activity and launches it again, so the login must come from what the
        // app kept.
        MainActivity again = restart(main);
        SessionManager session = app(again).getState().getSessionManager();
        // Done when start-up has finished, the session is a consumer one under the stored user
        // name, the search screen shows and the drawer has Logout.
        AppHost.waitFor("logged in by itself", 30000, () -> app(again).getState().isInitialized()
                && session.isConsumerLoggedIn() && "pat@example.com".equals(session.getUserNamePreference())
                && again.getCurrentFragment() instanceof SearchDummyFragment
                && drawer(again).contains(NavActionEnum.LOGOUT));
        settle();
    }

    @Test
    public void agentAutoLogin() throws Exception {
        MainActivity main = start(WESTSIDE);
        AppHost.waitFor("agent page", 10000, () -> AppHost.find(main, LoginAgentFragment.class) != null);
        LoginAgentFragment login = AppHost.find(main, LoginAgentFragment.class);
        type(login, R.id.username, "ben");
        type(login, R.id.password, "ben1");
        // This client's agent page asks for a PIN, sent along with the user name and password.
        type(login, R.id.pin, "4321");
        login.getView().findViewById(R.id.agent_login_submit).performClick();
        AppHost.waitFor("agent logged in", 10000, () -> app(main).getState().getSessionManager().isAgentLoggedIn());
        settle();

        // within the ext list's AGENT_LOGIN_PERSIST_CREDS (an hour) a restart logs ben in again
        MainActivity again = restart(main);
        // Within the persistence period, the relaunch logs the agent in with no input.
        AppHost.waitFor("logged in by itself", 30000, () -> app(again).getState().isInitialized()
                && app(again).getState().getSessionManager().isAgentLoggedIn());
        settle();

        // past it (a second here), the restart leaves him logged out
        server.StubServer.EXT.put("AGENT_LOGIN_PERSIST_CREDS", 1);
        // The 1.5 s sleep goes past the 1 s period before the restart.
        try {
            Thread.sleep(1500);
            MainActivity late = restart(again);
            // Past the period, the app starts on the login pager and stays logged out.
            AppHost.waitFor("start-up", 30000, () -> app(late).getState().isInitialized()
                    && late.getCurrentFragment() instanceof LoginDummyFragment);
            settle();
            assertFalse(app(late).getState().getSessionManager().isLoggedIn());
        } finally {
            // Cleared in finally so that later tests get the server's own value again.
            server.StubServer.EXT.clear();
        }
    }

    @Test
    public void eula() throws Exception {
        MainActivity main = start();
        // This agent account has to accept the licence after logging in.
        agentLogin(main, "alice", "alice1", "Madison Dane MLS");
        AppHost.waitFor("the licence", 10000, () -> main.getCurrentFragment() instanceof com.obdaro.android.ui.EulaFragment);
        SessionManager session = app(main).getState().getSessionManager();
        assertEquals(null, session.getEulaAcceptedDate());

        // AppHost.agree accepts the licence on screen.
        AppHost.agree(main);
        // the date is kept only once the server has answered the LOGIN_TERM_AGREE_SERVICE request
        AppHost.waitFor("agreed and on to the app", 10000, () -> session.getEulaAcceptedDate() != null
                && main.getCurrentFragment() instanceof SearchDummyFragment);
        settle();

        // As autoLogin's comment says, a client that asks for the licence isn't logged in again by
        // itself, so the restart ends on the login pager.
        MainActivity again = restart(main);
        AppHost.waitFor("start-up", 30000, () -> app(again).getState().isInitialized()
                && again.getCurrentFragment() instanceof LoginDummyFragment);
        settle();
        // Logging in again goes straight to the search screen, because the date was kept.
        agentLogin(again, "alice", "alice1", "Madison Dane MLS");
        AppHost.waitFor("on to the app, no licence", 10000, () -> again.getCurrentFragment() instanceof SearchDummyFragment);
        settle();
        assertFalse(again.getCurrentFragment() instanceof com.obdaro.android.ui.EulaFragment);
    }

    @Test
    public void remoteSavedSearches() throws Exception {
        MainActivity main = start();
        agentLogin(main, "alice", "alice1", "Madison Dane MLS");
        AppHost.waitFor("the licence", 10000, () -> main.getCurrentFragment() instanceof com.obdaro.android.ui.EulaFragment);
        AppHost.agree(main);
        AppHost.waitFor("on to the app", 10000, () -> main.getCurrentFragment() instanceof SearchDummyFragment);
        settle();
        com.obdaro.android.publishers.SearchManager searches = app(main).getState().getSearchManager();

        // For an agent, Saved searches is a pager with two pages.
        AppHost.tapDrawer(main, NavActionEnum.SAVED_SEARCHES);
        // The pager is searched for in the whole window tree because it is nested in a fragment;
        // its adapter must report two pages.
        AppHost.waitFor("two tabs", 10000, () -> pager(main.getWindow().getDecorView()) != null
                && pager(main.getWindow().getDecorView()).getAdapter().getCount() == 2);
        android.support.v4.view.ViewPager pager = pager(main.getWindow().getDecorView());
        assertEquals("MLS searches", pager.getAdapter().getPageTitle(1).toString());
        // false skips the page animation, so the second page is shown without waiting for a
        // scroll.
        pager.setCurrentItem(1, false);
        // The agent's page is ready once its adapter is set and holds the two searches from the
        // server.
        AppHost.waitFor("the agent's searches", 10000, () -> {
            com.obdaro.android.ui.SavedSearchRetsFragment f = AppHost.find(main, com.obdaro.android.ui.SavedSearchRetsFragment.class);
            return f != null && f.getListAdapter() != null && f.getListAdapter().getCount() == 2;
        });
        ListView list = AppHost.find(main, com.obdaro.android.ui.SavedSearchRetsFragment.class).getListView();
        // The first row is built from the adapter, both to read its name and to pass to the click.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("East side homes under 600k",
                ((android.widget.TextView) row.findViewById(R.id.saved_search_name)).getText().toString());

        // On a device the drawer's slide ends (idle) while this screen shows; Robolectric leaves it
        // settling, and its idle then comes after the tap, on the new search screen, whose
        // filter panel would reset the filters and search again in place of the saved search
        android.support.v4.widget.DrawerLayout drawer = (android.support.v4.widget.DrawerLayout) main.findViewById(R.id.drawer_layout);
        drawer.closeDrawer(main.findViewById(R.id.menu));
        shadowOf(android.os.Looper.getMainLooper()).idle();

        Object before = searches.getLastSearchResult();
        list.performItemClick(row, 0, 0);
        // The listings this saved search is expected to return; they are compared as sets, so the
        // order of results doesn't count.
        java.util.List<String> ss1 = java.util.Arrays.asList("MD1001", "MD1011", "MD1015");
        AppHost.waitFor("the saved search's listings", 20000, () -> main.getCurrentFragment() instanceof SearchDummyFragment
                && searches.getLastSearchResult() != null && searches.getLastSearchResult() != before
                && new java.util.TreeSet<>(mlsIds(main)).equals(new java.util.TreeSet<>(ss1)));
        settle();
        // After settling, the set is checked again, so a later search can't have replaced it
        // unnoticed.
        assertEquals(new java.util.TreeSet<>(ss1), new java.util.TreeSet<>(mlsIds(main)));
        // The last search must be the saved one, by type and by term, and not a fresh filter
        // search.
        assertEquals(com.obdaro.android.data.search.listings.SearchData.Type.SAVED_SEARCHES, searches.getLastSearchData().getType());
        assertEquals("SS1", searches.getLastSearchData().getTerm());
    }

    @Test
    public void agentPin() throws Exception {
        MainActivity main = start(WESTSIDE);
        AppHost.waitFor("agent page", 10000, () -> AppHost.find(main, LoginAgentFragment.class) != null);
        LoginAgentFragment login = AppHost.find(main, LoginAgentFragment.class);
        SessionManager session = app(main).getState().getSessionManager();
        // This client has a PIN field and no board spinner.
        assertEquals(View.VISIBLE, login.getView().findViewById(R.id.pin).getVisibility());
        assertEquals(View.GONE, login.getView().findViewById(R.id.mlsboard).getVisibility());

        type(login, R.id.username, "ben");
        type(login, R.id.password, "ben1");
        type(login, R.id.pin, "1234");
        login.getView().findViewById(R.id.agent_login_submit).performClick();
        // A wrong PIN is refused with an alert, and the session stays logged out.
        awaitAlert("Wrong PIN.");
        assertFalse(session.isLoggedIn());

        type(login, R.id.pin, "4321");
        login.getView().findViewById(R.id.agent_login_submit).performClick();
        AppHost.waitFor("agent logged in", 10000, () -> session.isAgentLoggedIn()
                && drawer(main).contains(NavActionEnum.MY_LISTINGS));
        // The stored user name is the agent's login name.
        assertEquals("ben", session.getUserNamePreference());
        settle();
    }

    @Test
    public void fingerprintLogin() throws Exception {
        // the device has a sensor with an enrolled finger, and the app may use it
        android.app.Application device = org.robolectric.RuntimeEnvironment.getApplication();
        // The feature, a sensor with one enrolled finger and the permission are all set before
        // start(), so the login page finds them when it builds its fingerprint row.
        shadowOf(device.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_FINGERPRINT, true);
        org.robolectric.shadows.ShadowFingerprintManager sensor = org.robolectric.shadow.api.Shadow.extract(
                device.getSystemService(android.hardware.fingerprint.FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        shadowOf(device).grantPermissions(android.Manifest.permission.USE_FINGERPRINT);
        MainActivity main = start();
        SessionManager session = app(main).getState().getSessionManager();
        View row = AppHost.find(main, LoginConsumerFragment.class).getView().findViewById(R.id.fingerprint_ll);
        assertEquals(View.VISIBLE, row.getVisibility());
        // The box ticked before login makes the login store the fingerprint preference, checked
        // after it.
        row.findViewById(R.id.fingerprint_cb).performClick();
        login(main, "pat@example.com", "pat1");
        assertTrue(session.getFingerprintPref());

        // logged out, the login screen offers the stored login to the finger; this host has no
        // AndroidKeyStore, so the scan can't start and the app's own retry message shows
        AppHost.tapDrawer(main, NavActionEnum.LOGOUT);
        AppHost.waitFor("logged out", 10000, () -> !session.isLoggedIn() && drawer(main).contains(NavActionEnum.LOGIN));
        AppHost.tapDrawer(main, NavActionEnum.LOGIN);
        AppHost.waitFor("fingerprint prompt", 10000, () -> org.robolectric.shadows.ShadowDialog.getLatestDialog()
                instanceof android.support.v7.app.AlertDialog);
        android.app.Dialog prompt = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals("Error. Try again.", ((android.widget.TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        assertFalse(session.isLoggedIn());
    }

    @Test
    public void facebookLogin() throws Exception {
        MainActivity main = start();
        AppHost.find(main, LoginConsumerFragment.class).getView().findViewById(R.id.consumer_login_facebook_login).performClick();
        // The idle lets the SDK's session open and start its own screen before the started
        // activity is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // the SDK's session opens and hands over to the SDK's own login screen, which talks to
        // Facebook: this machine can't, so the job ends here
        assertEquals("com.facebook.LoginActivity", shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(com.facebook.SessionState.OPENING, com.facebook.Session.getActiveSession().getState());
    }

    /** The spinner row that shows the board's name. */
    private static int board(Spinner boards, String name) {
        // The first row whose string form contains the name wins; if none does, the test fails at
        // once.
        for (int i = 0; i < boards.getAdapter().getCount(); i++) {
            if (String.valueOf(boards.getAdapter().getItem(i)).contains(name)) {
                return i;
            }
        }
        throw new AssertionError("no board " + name + " in the spinner");
    }

    // ---------------------------------------------------------------- helpers

    /** The client Westside Homes (one agent login type, no licence), as the super app picks it. */
    private static final String WESTSIDE = "demo0002client0000000000000000002";

    /** From the launcher to the login pager, logged out, as on a first run. */
    private static MainActivity start() throws Exception {
        return start(null);
    }

    /** The same for the client with the link id, when one is given. */
    private static MainActivity start(String linkId) throws Exception {
        // The server comes first, since start-up talks to it.
        serve();
        // Clears alerts from earlier tests, so awaitAlert and later checks see only this test's
        // alerts.
        ShadowAlertDialog.reset();
        // A given link id is set on the application state before the launch so that start-up picks
        // that client; null leaves the state's own choice.
        if (linkId != null) {
            ((DoAppApplication) org.robolectric.RuntimeEnvironment.getApplication()).getState().setRuntimeLinkId(linkId);
        }
        MainActivity main = AppHost.follow(AppHost.launch(null));
        DoAppApplication app = app(main);
        // Start-up is done once the state is initialised and the login pager is current; the
        // consumer page is then awaited too, since login() and the tests look it up at once.
        AppHost.waitFor("start-up", 30000, () -> app.getState().isInitialized()
                && main.getCurrentFragment() instanceof LoginDummyFragment);
        AppHost.waitFor("login pages", 10000, () -> AppHost.find(main, LoginConsumerFragment.class) != null);
        return main;
    }

    /** Logs in on the login pager's consumer page. */
    private static void login(MainActivity main, String user, String password) throws Exception {
        // The caller must be logged out and on the login pager.
        LoginConsumerFragment login = AppHost.find(main, LoginConsumerFragment.class);
        SessionManager session = app(main).getState().getSessionManager();
        type(login, R.id.username, user);
        type(login, R.id.password, password);
        login.getView().findViewById(R.id.consumer_login_login).performClick();
        // The same wait as consumerLogin, followed by settle() so later steps start from a quiet
        // looper.
        AppHost.waitFor("logged in", 10000, () -> session.isConsumerLoggedIn()
                && drawer(main).contains(NavActionEnum.LOGOUT));
        settle();
    }

    /** Logs in on the login pager's agent page, with the board picked. */
    private static void agentLogin(MainActivity main, String user, String password, String board) throws Exception {
        // Unlike the test of the same name, this helper doesn't settle: callers wait for the next
        // screen themselves.
        AppHost.waitFor("agent page", 10000, () -> AppHost.find(main, LoginAgentFragment.class) != null);
        LoginAgentFragment login = AppHost.find(main, LoginAgentFragment.class);
        Spinner boards = (Spinner) login.getView().findViewById(R.id.mlsboard);
        type(login, R.id.username, user);
        type(login, R.id.password, password);
        boards.setSelection(board(boards, board));
        login.getView().findViewById(R.id.agent_login_submit).performClick();
        AppHost.waitFor("agent logged in", 10000, () -> app(main).getState().getSessionManager().isAgentLoggedIn());
    }

    /** The app started again from the launcher, the way it starts after its process ended. */
    private static MainActivity restart(MainActivity main) throws Exception {
        // ended as Android ends a finished screen, before the launcher resets the app's state
        main.finish();
        // Instrumentation drives pause, stop and destroy after finish(); the idle then runs what
        // they posted before the new launch.
        android.app.Instrumentation device = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        device.callActivityOnPause(main);
        device.callActivityOnStop(main);
        device.callActivityOnDestroy(main);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The same launch as start(), but without its waits: callers wait for what they expect.
        return AppHost.follow(AppHost.launch(null));
    }

    /** The saved searches' pager on screen; null when none. */
    private static android.support.v4.view.ViewPager pager(View view) {
        // Depth-first search; only a ViewPager whose adapter is the saved-search adapter counts,
        // so any other pager in the tree is passed over.
        if (view instanceof android.support.v4.view.ViewPager && ((android.support.v4.view.ViewPager) view).getAdapter()
                instanceof com.obdaro.android.ui.SavedSearchViewPagerAdapter) {
            return (android.support.v4.view.ViewPager) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.support.v4.view.ViewPager found = pager(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Lets the looper turn a while, so late events of the step before land. */
    private static void settle() throws Exception {
        // The condition turns true only after 2 s of wall time, so waitFor polls for that long;
        // the 5 s limit is above what it needs.
        long end = System.currentTimeMillis() + 2000;
        AppHost.waitFor("settled", 5000, () -> System.currentTimeMillis() > end);
    }

    /** The search screen's first listing, after a search for Madison from the search panel. */
    private static com.obdaro.android.db.table.listings.Listing firstListing(MainActivity main) throws Exception {
        // Waits for the search screen with its filters button, types the place into the chip box
        // and taps the button to run the search.
        AppHost.waitFor("search screen", 10000, () -> main.getCurrentFragment() instanceof SearchDummyFragment
                && main.findViewById(R.id.filters_action_button) != null);
        ((com.obdaro.android.util.thirdparty.chips.ChipTextView) main.findViewById(R.id.search_box)).setText("Madison");
        main.findViewById(R.id.filters_action_button).performClick();
        AppHost.waitFor("listings", 20000, () -> !app(main).getState().getListingsManager().getListings().isEmpty());
        return app(main).getState().getListingsManager().getListings().get(0);
    }

    /** Opens the listing's details, as a tap on its row does. */
    private static ActivityController<ListingDetailsFragmentActivity> details(MainActivity main,
            com.obdaro.android.db.table.listings.Listing listing) throws Exception {
        // The details screen is requested with a navigation event on the bus, as a row tap does;
        // Robolectric only records the started intent, so the activity is built from it here.
        main.postToBus(new com.obdaro.android.data.events.NavigationActionEvent(NavActionEnum.LISTING_DETAILS,
                new android.util.Pair<String, java.io.Serializable>(ListingDetailsFragmentActivity.MLS_ID, listing.getUniqueId())));
        AppHost.waitFor("details started", 10000, () -> shadowOf(main).peekNextStartedActivity() != null);
        ActivityController<ListingDetailsFragmentActivity> details = org.robolectric.Robolectric.buildActivity(
                ListingDetailsFragmentActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        // Done once a visible details fragment holds the heart view.
        AppHost.waitFor("details shown", 10000, () -> heart(details.get()) != null);
        return details;
    }

    /** Back from an activity opened on top of the main one: it finishes and goes. */
    private static void back(ActivityController<?> controller) {
        // onBackPressed finishes the activity; the controller then drives pause, stop and destroy,
        // and the idle lets the main activity react before the next step.
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Null until a details fragment is attached, has its view and is visible; details() waits on
     * this.
     */
    private static View heart(ListingDetailsFragmentActivity details) {
        for (Fragment f : details.getSupportFragmentManager().getFragments()) {
            if (f instanceof com.obdaro.android.ui.ListingDetailsFragment && f.getView() != null && f.isVisible()) {
                return f.getView().findViewById(R.id.listingDetailFavoriteImage);
            }
        }
        return null;
    }

    /**
     * The MLS ids of the listings manager's current list, in its order; callers compare them as
     * lists or as sets.
     */
    private static List<String> mlsIds(MainActivity main) {
        List<String> ids = new ArrayList<>();
        for (com.obdaro.android.db.table.listings.Listing l : app(main).getState().getListingsManager().getListings()) {
            ids.add(l.getMlsId());
        }
        return ids;
    }

    /** Opens Saved searches from the drawer and waits for its rows. */
    private static com.obdaro.android.ui.CloudSavedSearchFragment savedSearches(MainActivity main, int rows) throws Exception {
        AppHost.tapDrawer(main, NavActionEnum.SAVED_SEARCHES);
        // Waits for exactly the given row count, so a count left over from before the tap doesn't
        // pass.
        AppHost.waitFor("saved searches", 10000, () -> {
            com.obdaro.android.ui.CloudSavedSearchFragment f = AppHost.find(main, com.obdaro.android.ui.CloudSavedSearchFragment.class);
            return f != null && ((ListView) f.getView().findViewById(R.id.saved_search_list)).getAdapter().getCount() == rows;
        });
        // The idle lays out the rows, so swipe() finds a child view.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return AppHost.find(main, com.obdaro.android.ui.CloudSavedSearchFragment.class);
    }

    /** A finger drawn across the list's first row, most of its width. */
    private static void swipe(ListView list) {
        // The row must be laid out; the gesture runs at its middle height from x = 5 to 50% and
        // then 90% of the width, at 0, 50, 100 and 150 ms after t.
        View row = list.getChildAt(0);
        assertNotNull("a laid-out row", row);
        float y = row.getTop() + row.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 5, y, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, list.getWidth() * 0.5f, y, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_MOVE, list.getWidth() * 0.9f, y, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 150, android.view.MotionEvent.ACTION_UP, list.getWidth() * 0.9f, y, 0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The undo popup's button. */
    private static void undo() {
        // The undo bar is the application's latest popup window, and its last child is the button
        // that gets tapped.
        android.widget.PopupWindow popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue("undo shown", popup.isShowing());
        android.view.ViewGroup bar = (android.view.ViewGroup) popup.getContentView();
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Static, so it lasts for the whole JVM: once it is set, serve() does nothing.
     */
    private static boolean serving;

    /**
     * This JVM's own server: other JVMs on this machine (other checkouts' tests) may hold the port
     * for a while, and their server's data and code may differ; after 30 s take whichever serves.
     */
    private static void serve() throws Exception {
        // Start attempts go on until one binds or 30 s pass; a BindException means the port is
        // held, and the loop tries again after 500 ms.
        long end = System.currentTimeMillis() + 30000;
        while (!serving && System.currentTimeMillis() < end) {
            try {
                new server.StubServer(AppHost.PORT, new java.io.File("stubs/server")).start();
                serving = true;
            } catch (java.net.BindException busy) {
                Thread.sleep(500);
            }
        }
        // Set even when time ran out, so the tests use whichever server holds the port and no
        // later test waits again.
        serving = true;
    }

    private static DoAppApplication app(MainActivity main) {
        return (DoAppApplication) main.getApplication();
    }

    /**
     * Sets the text straight on the field with no change of focus, unlike HomeActivityTest's
     * type().
     */
    private static void type(Fragment f, int id, String text) {
        ((EditText) f.getView().findViewById(id)).setText(text);
    }

    /** Waits for an alert with the message (the loading indicator is an alert too). */
    private static void awaitAlert(String text) throws Exception {
        // Only the newest alert is compared, so the wait goes on while a loading alert is the
        // latest.
        AppHost.waitFor("alert " + text, 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && text.equals(message(ShadowAlertDialog.getLatestAlertDialog())));
    }

    private static String text(Fragment f, int id) {
        return ((EditText) f.getView().findViewById(id)).getText().toString();
    }

    private static String message(AlertDialog dialog) {
        // String.valueOf turns the CharSequence into a String, and a missing message into "null",
        // which matches no expected text.
        return String.valueOf(org.robolectric.Shadows.shadowOf(dialog).getMessage());
    }

    private static List<NavActionEnum> drawer(MainActivity main) {
        // Reads every adapter item, whether shown on screen or not, as the navigation action of a
        // NavDrawerMenuItem.
        ListView list = (ListView) main.findViewById(R.id.drawer_list_view);
        List<NavActionEnum> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add(((NavDrawerMenuItem) list.getAdapter().getItem(i)).getNavigationAction());
        }
        return items;
    }
}
