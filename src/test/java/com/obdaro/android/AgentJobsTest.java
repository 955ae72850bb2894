/*
 * Drives the app end to end under Robolectric against a local stub server: agent branding, the
 * agent's contact sheet, the agent directory, a logged-in agent's contacts, listing sharing, the
 * e-mail blast offer, chat, chat notifications and contact carts. Each test enters through
 * start(), or through brandedTo() or agentStart(), which first write branding preferences or also
 * log in. Tests then reach screens with the drawer and menu helpers and poll with AppHost.waitFor,
 * since server answers land after the triggering call returns. Robolectric only queues the Intents
 * an activity starts, so the tests drain that queue and build the target activities themselves.
 */
package com.obdaro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.widget.EditText;
import android.widget.TextView;

import com.obdaro.android.data.receivers.InstallReceiver;
import com.obdaro.android.publishers.SubbrandingManager;
import com.obdaro.android.ui.ContactAgentFragment;
import com.obdaro.android.db.table.subbranded_agents.ListingAgent;
import com.obdaro.android.ui.AgentDirectorySearchFragment;
import com.obdaro.android.ui.ContactAgentHtmlFragment;
import com.obdaro.android.ui.MainActivity;
import com.obdaro.android.ui.NavActionEnum;
import com.obdaro.android.ui.NavDrawerAdapter;
import com.obdaro.android.ui.WebLoaderFragment;
import com.obdaro.android.ui.NavDrawerActivity;
import com.obdaro.android.ui.SubbrandAppFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Agent branding, contacting the agent, the directory, contacts, sharing and chat. */
@RunWith(RobolectricTestRunner.class)
public class AgentJobsTest {

    @Rule
    public final TestRule end = AppHost.END;

    /** Launcher → MainActivity, waited for until start-up has set the default content. */
    private MainActivity start() throws Exception {
        // The server goes up before the launch so that the start-up requests have something to
        // answer them.
        AppHost.startServer(AppHost.PORT);
        // The launcher activity is started with no Intent, and follow() gives back the
        // MainActivity it leads to, which every later helper works on.
        final MainActivity main = AppHost.follow(AppHost.launch(null));
        final DoAppApplication app = (DoAppApplication) main.getApplication();
        // Both parts are checked because later helpers call getCurrentFragment() and need it
        // non-null. Start-up gets the largest limit of the waits in this class.
        AppHost.waitFor("start-up", 30000, () -> app.getState().isInitialized() && main.getCurrentFragment() != null);
        return main;
    }

    /** Clicks a drawer view, then lets the drawer finish closing so the queued screen comes in. */
    private void clickInDrawer(MainActivity main, int id) throws Exception {
        // The click only queues the next screen in the activity; drawerClosed() is what makes it
        // current.
        main.findViewById(id).performClick();
        drawerClosed(main);
    }

    /** Robolectric draws nothing, so the close animation never ends: end it as the toggle hears it. */
    private void drawerClosed(MainActivity main) throws Exception {
        // The activity keeps the screen it will show next in the private field mNextFragment.
        // Waiting for that field to be non-null shows the click was handled before the close is
        // simulated; closing earlier would find nothing to swap in.
        final java.lang.reflect.Field next = com.obdaro.android.ui.BaseActivity.class.getDeclaredField("mNextFragment");
        next.setAccessible(true);
        AppHost.waitFor("queued screen", 5000, () -> next.get(main) != null);
        // The close is sent to the activity's own toggle listener with the drawer's R.id.menu
        // view, the same call the drawer would make when its close animation ends.
        java.lang.reflect.Field toggle = NavDrawerActivity.class.getDeclaredField("mDrawerToggleListener");
        toggle.setAccessible(true);
        ((DrawerLayout.DrawerListener) toggle.get(main)).onDrawerClosed(main.findViewById(R.id.menu));
        // Idling the main looper runs the fragment work posted by the close, so the new screen is
        // in place when the helper returns.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Taps the drawer row of that action, as the drawer list shows it. */
    private void clickDrawerItem(MainActivity main, NavActionEnum action) throws Exception {
        // Rows are matched by getNavigationAction() rather than by position, because the rows
        // ahead of an action depend on the app's state; drawerCount() is the one helper that
        // relies on a fixed row.
        android.widget.ListView list = (android.widget.ListView) main.findViewById(R.id.drawer_list_view);
        NavDrawerAdapter adapter = (NavDrawerAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Null items are skipped, so rows that carry no item are never compared.
            if (adapter.getItem(i) != null && adapter.getItem(i).getNavigationAction() == action) {
                // A fresh row view from getView is clicked, so the click goes through the row's
                // own handler rather than the ListView's item click.
                adapter.getView(i, null, list).performClick();
                drawerClosed(main);
                return;
            }
        }
        // Running out of rows fails the test with the action's name instead of letting the click
        // be skipped without notice.
        throw new AssertionError("no drawer item " + action);
    }

    /** The SearchView the directory screen put in its menu. */
    private android.support.v7.widget.SearchView searchView(MainActivity main, int itemId) throws Exception {
        // The fragment keeps its SearchView in the private field search, which only exists once
        // its menu has been built; callers therefore invalidate the options menu and idle first.
        // Field.get throws if the current fragment is not the directory screen.
        java.lang.reflect.Field search = AgentDirectorySearchFragment.class.getDeclaredField("search");
        search.setAccessible(true);
        return (android.support.v7.widget.SearchView) search.get(main.getCurrentFragment());
    }

    /** The agents a directory list shows (its other rows are section headers). */
    private static java.util.List<String> agentsIn(android.widget.ListView list) {
        // Each agent shows up as first and last name with one space between them. Callers compare
        // the list's toString(), for example "[A B]" when exactly one agent is shown.
        java.util.List<String> names = new java.util.ArrayList<>();
        // An adapter that is not set yet gives an empty list, so the waits can poll before the
        // list loads.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof ListingAgent) {
                ListingAgent a = (ListingAgent) list.getAdapter().getItem(i);
                names.add(a.getName() + " " + a.getLastName());
            }
        }
        return names;
    }

    /**
     * Returns the position of the first agent row, skipping header rows, or -1 when the list shows
     * no agent. Callers use it only after a wait has shown at least one agent.
     */
    private static int agentRow(android.widget.ListView list) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof ListingAgent) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The branding name in the drawer header is empty while the app is unbranded, which
     * brandedTo() uses as its sign that branding has not been applied yet.
     */
    private String drawerName(MainActivity main) {
        return ((TextView) main.findViewById(R.id.drawer_subbranding_info_name)).getText().toString();
    }

    @Test
    public void brandTheAppToAnAgent() throws Exception {
        // An install referrer's utm_campaign brands the app at the next start.
        Intent install = new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra(InstallReceiver.EXTRA_REFERRER, "utm_source=x&utm_campaign=AG200&utm_medium=y");
        // The referrer broadcast is delivered by hand before the launch, so the utm_campaign value
        // AG200 is in place when start-up reads it.
        new InstallReceiver().onReceive(RuntimeEnvironment.getApplication(), install);
        final MainActivity main = start();
        final SubbrandingManager sbm = ((DoAppApplication) main.getApplication()).getState().getSubbrandingManager();
        // Only the first name is matched, because the header text may also carry other parts of
        // the agent's name.
        AppHost.waitFor("referrer branding", 10000, () -> drawerName(main).contains("Ben"));

        // By hand: the drawer header after unbranding → SubbrandAppFragment, a code typed in.
        sbm.unsetAgent();
        // After the agent is unset, doSubbranding() applies the unbranded state, and the drawer
        // header loses the agent's name.
        sbm.doSubbranding();
        AppHost.waitFor("unbranded drawer", 5000, () -> !drawerName(main).contains("Ben"));
        // While the app is unbranded, the same header leads to SubbrandAppFragment; in
        // contactTheAgent, where the app is branded, it leads to the contact sheet.
        clickInDrawer(main, R.id.drawer_subbranding_layout);
        AppHost.waitFor("branding screen", 5000, () -> main.getCurrentFragment() instanceof SubbrandAppFragment);
        ((EditText) main.findViewById(R.id.subbrand_app_subbranding_key)).setText("NOPE");
        // The server refuses the unknown code, and the alert it triggers repeats the code, which
        // is what the wait looks for.
        main.findViewById(R.id.subbrand_app_submit).performClick();
        AppHost.waitFor("server's message", 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("NOPE"));

        ((EditText) main.findViewById(R.id.subbrand_app_subbranding_key)).setText("AG300");
        // A code the server knows brands the app. The stored code and the header's subtitle are
        // then checked against that agent's data.
        main.findViewById(R.id.subbrand_app_submit).performClick();
        AppHost.waitFor("agent card", 10000, () -> drawerName(main).contains("Chris"));
        assertEquals("AG300", sbm.getAgentCode());
        assertTrue(((TextView) main.findViewById(R.id.drawer_subbranding_info_subtitle)).getText().toString().contains("608-555-0"));
    }

    /** A chooser's own Intent, or the Intent itself. */
    private static Intent inner(Intent started) {
        // For an Intent made by Intent.createChooser the target is kept in EXTRA_INTENT and
        // returned; any other Intent has no such extra and is returned as it is.
        Intent target = started.getParcelableExtra(Intent.EXTRA_INTENT);
        return target != null ? target : started;
    }

    private MainActivity brandedTo(String code) throws Exception {
        // The code is written with commit(), which saves at once, into the preferences
        // SubbrandingManager reads, before start() launches the app.
        RuntimeEnvironment.getApplication().getSharedPreferences("PREFS_SUBBRANDING", Context.MODE_PRIVATE).edit()
                .putString(SubbrandingManager.PREFS_AGENT_CODE, code).commit();
        final MainActivity main = start();
        // isSubbranded() alone would not show that the drawer has been drawn, so the wait also
        // asks for a non-empty header name.
        AppHost.waitFor("branded drawer", 10000, () -> ((DoAppApplication) main.getApplication()).getState()
                .getSubbrandingManager().isSubbranded() && drawerName(main).length() > 0);
        return main;
    }

    @Test
    public void contactTheAgent() throws Exception {
        final MainActivity main = brandedTo("AG100");
        clickInDrawer(main, R.id.drawer_subbranding_layout);
        AppHost.waitFor("contact sheet", 5000, () -> main.getCurrentFragment() instanceof ContactAgentFragment);
        assertEquals("Alice Moreno", ((TextView) main.findViewById(R.id.contactName)).getText().toString());

        // The mobile row starts a chooser whose target is an sms: Intent. Its first initial Intent
        // dials the same number.
        main.findViewById(R.id.mobilePhoneLayout).performClick();
        Intent phone = shadowOf(main).getNextStartedActivity();
        assertEquals("sms:6085550201", inner(phone).getData().toString());
        Intent call = ((Intent) phone.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]);
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:6085550201", call.getData().toString());

        main.findViewById(R.id.emailLayout).performClick();
        // The e-mail row also goes through a chooser, so inner() reads its SENDTO target and the
        // first EXTRA_EMAIL address.
        Intent mail = inner(shadowOf(main).getNextStartedActivity());
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("alice@lakeside.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        assertEquals("Visit website", ((TextView) main.findViewById(R.id.webLayoutTextView)).getText().toString());
        assertEquals("View on LinkedIn", ((TextView) main.findViewById(R.id.linkedInLayoutTextView)).getText().toString());
        // The web row starts an ACTION_VIEW Intent directly, with no chooser, so the Intent is
        // read without inner().
        main.findViewById(R.id.webLayout).performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://lakeside.example/alice", web.getData().toString());
    }

    @Test
    public void agentDirectory() throws Exception {
        // Unbranded start: the directory is reached from its drawer row rather than from the
        // header.
        final MainActivity main = start();
        clickDrawerItem(main, NavActionEnum.DIRECTORY);
        AppHost.waitFor("directory", 5000, () -> main.getCurrentFragment() instanceof AgentDirectorySearchFragment);
        // Rebuilding the menu and idling the looper makes the fragment create its SearchView and
        // store it in the field that searchView() reads.
        main.supportInvalidateOptionsMenu();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        final android.widget.ListView list = (android.widget.ListView) main.findViewById(R.id.agent_list);

        // Passing true submits the query, which makes the directory search the server.
        searchView(main, R.id.menu_search_directory).setQuery("moreno", true);
        // The whole list is compared as a string, so the wait also fails if more than one agent
        // matches.
        AppHost.waitFor("agents listed", 10000, () -> "[Alice Moreno]".equals(agentsIn(list).toString()));
        // Robolectric's performItemClick needs no row view; the position is that of the first
        // agent row, and the id is 0.
        list.performItemClick(null, agentRow(list), 0);
        // This agent opens the HTML profile, which the fragment loads with loadDataWithBaseURL.
        // The wait checks that the loaded HTML names the agent.
        AppHost.waitFor("HTML profile", 10000, () -> main.getCurrentFragment() instanceof ContactAgentHtmlFragment
                && shadowOf((android.webkit.WebView) main.findViewById(R.id.contact_agent_webview)).getLastLoadDataWithBaseURL() != null
                && shadowOf((android.webkit.WebView) main.findViewById(R.id.contact_agent_webview))
                        .getLastLoadDataWithBaseURL().data.contains("Alice Moreno"));

        clickDrawerItem(main, NavActionEnum.DIRECTORY);
        AppHost.waitFor("directory again", 5000, () -> main.getCurrentFragment() instanceof AgentDirectorySearchFragment);
        main.supportInvalidateOptionsMenu();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The list is looked up inside the new fragment's view, so the list of the earlier
        // directory screen is not picked up by mistake.
        final android.widget.ListView again = (android.widget.ListView) main.getCurrentFragment().getView().findViewById(R.id.agent_list);
        searchView(main, R.id.menu_search_directory).setQuery("chris", true);
        AppHost.waitFor("agents listed", 10000, () -> "[Chris Lee]".equals(agentsIn(again).toString()));
        // This agent opens an outside page in WebLoaderFragment instead of the HTML profile. The
        // URL that was loaded is then compared with the agent's site.
        again.performItemClick(null, agentRow(again), 0);
        AppHost.waitFor("external page", 10000, () -> main.getCurrentFragment() instanceof WebLoaderFragment);
        assertEquals("https://westside.example/chris", shadowOf(AppHost.webViewIn(main.getCurrentFragment().getView())).getLastLoadedUrl());
    }

    // ---------------------------------------------------------------- jobs 4-8

    /** Start branded to AG100, logged in on the login pager's agent page as alice/alice1. */
    private MainActivity agentStart() throws Exception {
        // Same seeding as brandedTo(), with the code fixed to AG100, the agent whose server data
        // the later tests expect.
        RuntimeEnvironment.getApplication().getSharedPreferences("PREFS_SUBBRANDING", Context.MODE_PRIVATE).edit()
                .putString(SubbrandingManager.PREFS_AGENT_CODE, "AG100").commit();
        final MainActivity main = start();
        final DoAppApplication app = (DoAppApplication) main.getApplication();
        final com.obdaro.android.publishers.SessionManager session = app.getState().getSessionManager();
        // The login steps are skipped when the session already reports an agent logged in.
        if (!session.isAgentLoggedIn()) {
            AppHost.waitFor("login pager", 10000, () -> AppHost.find(main, com.obdaro.android.ui.LoginAgentFragment.class) != null);
            android.support.v4.app.Fragment login = AppHost.find(main, com.obdaro.android.ui.LoginAgentFragment.class);
            ((EditText) login.getView().findViewById(R.id.username)).setText("alice");
            ((EditText) login.getView().findViewById(R.id.password)).setText("alice1");
            // The board is chosen by its label. The loop does not stop at a match, so if several
            // entries match, the last one is selected.
            android.widget.Spinner boards = (android.widget.Spinner) login.getView().findViewById(R.id.mlsboard);
            for (int i = 0; i < boards.getAdapter().getCount(); i++) {
                if (String.valueOf(boards.getAdapter().getItem(i)).contains("Madison Dane MLS")) {
                    boards.setSelection(i);
                }
            }
            login.getView().findViewById(R.id.agent_login_submit).performClick();
            AppHost.waitFor("agent logged in", 10000, session::isAgentLoggedIn);
            // A successful agent login leads to the licence screen, which must be accepted before
            // the other screens can be reached.
            AppHost.waitFor("licence", 10000, () -> main.getCurrentFragment() instanceof com.obdaro.android.ui.EulaFragment);
        }
        if (main.getCurrentFragment() instanceof com.obdaro.android.ui.EulaFragment) {
            // The agree action is handed straight to the fragment's onOptionsItemSelected with a
            // RoboMenuItem, so no menu has to be built for it.
            main.getCurrentFragment().onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.eula_agree_button));
            AppHost.waitFor("past the licence", 10000, () -> !(main.getCurrentFragment() instanceof com.obdaro.android.ui.EulaFragment));
        }
        // Settling afterwards lets late start-up events finish before the test goes on, so they do
        // not change screens in the middle of it.
        settle(1000);
        return main;
    }

    /** Turns the main looper for a while, so the start's late events land before the test goes on. */
    private static void settle(long ms) throws Exception {
        // The looper is idled every 20 ms until the time is up; for example, 1000 ms gives about
        // 50 turns. Work posted from background threads is run on each turn.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Search screen → "Madison" applied → the list's first listing → its details. */
    private com.obdaro.android.ui.ListingDetailsFragmentActivity openDetails(final MainActivity main) throws Exception {
        final DoAppApplication app = (DoAppApplication) main.getApplication();
        AppHost.waitFor("search screen", 10000, () -> main.getCurrentFragment() instanceof com.obdaro.android.ui.SearchDummyFragment);
        // The previous result is kept so the wait can ask for a different object, compared by
        // identity, and not accept a result left over from start-up.
        final Object before = app.getState().getSearchManager().getLastSearchResult();
        ((android.widget.TextView) main.getCurrentFragment().getView().findViewById(R.id.search_box)).setText("Madison");
        main.getCurrentFragment().getView().findViewById(R.id.filters_action_button).performClick();
        // The search has the largest limit in the class. It also has to fill the listings manager,
        // so an empty result keeps the wait going.
        AppHost.waitFor("search", 40000, () -> app.getState().getSearchManager().getLastSearchResult() != null
                && app.getState().getSearchManager().getLastSearchResult() != before
                && !app.getState().getListingsManager().getListings().isEmpty());
        final com.obdaro.android.ui.SearchListFragment list = AppHost.find(main, com.obdaro.android.ui.SearchListFragment.class);
        AppHost.waitFor("listed", 10000, () -> list.getListView().getAdapter() != null && list.getListView().getAdapter().getCount() > 0);
        // Header rows are skipped until the first Listing. The loop assumes there is one, which
        // the wait above guarantees.
        int row = 0;
        while (!(list.getListView().getAdapter().getItem(row) instanceof com.obdaro.android.db.table.listings.Listing)) {
            row++;
        }
        list.getListView().performItemClick(null, row, 0);
        // The lambda can only assign into a final array, and this holder lets the second wait use
        // the activity the first wait found.
        final com.obdaro.android.ui.ListingDetailsFragmentActivity[] details = {null};
        AppHost.waitFor("details", 10000, () -> (details[0] = details(main)) != null);
        // The share option is checked as the sign that the details screen has finished loading.
        AppHost.waitFor("details shown", 10000, () -> details[0].findViewById(R.id.listingDetailOptionsShare).getVisibility() == android.view.View.VISIBLE);
        return details[0];
    }

    /** The details screen the app started, past others it started (the e-mail blast offer). */
    private static com.obdaro.android.ui.ListingDetailsFragmentActivity details(MainActivity main) throws Exception {
        Intent next;
        // Draining the queue also throws away the other Intents the app started, such as the blast
        // offer. A null return lets waitFor try again once more Intents arrive.
        while ((next = shadowOf(main).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().endsWith(".ListingDetailsFragmentActivity")) {
                // Robolectric does not start the activity itself, so it is built from the app's
                // own Intent and run through setup().
                return org.robolectric.Robolectric.buildActivity(com.obdaro.android.ui.ListingDetailsFragmentActivity.class, next).setup().get();
            }
        }
        return null;
    }

    @Test
    public void shareAListing() throws Exception {
        final MainActivity main = agentStart();
        // A device with an SMS app and a mail app; neither Facebook nor Twitter installed.
        org.robolectric.shadows.ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms");
        // The mail app is registered for ACTION_SEND with type text/rfc822, so the package manager
        // finds it when the app looks for a mail app.
        android.content.pm.ResolveInfo mail = new android.content.pm.ResolveInfo();
        mail.activityInfo = new android.content.pm.ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "com.example.mail.Compose";
        mail.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        mail.activityInfo.applicationInfo.packageName = "com.example.mail";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/rfc822"), mail);

        com.obdaro.android.ui.ListingDetailsFragmentActivity details = openDetails(main);
        details.findViewById(R.id.listingDetailOptionsShare).performClick();
        // The chooser's initial Intents and its target are gathered into one list, so every share
        // entry can be looked up in the same way.
        Intent chooser = shadowOf(details).getNextStartedActivity();
        java.util.List<Intent> entries = new java.util.ArrayList<>();
        for (android.os.Parcelable p : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
            entries.add((Intent) p);
        }
        entries.add(inner(chooser));
        // Shared texts must contain the stub server's listing page address on AppHost.PORT.
        String url = "http://localhost:" + AppHost.PORT + "/web/listing/";
        java.util.Map<String, Intent> by = new java.util.HashMap<>();
        for (Intent e : entries) {
            // The key is the component's short class name, or else the package. For
            // com.example.mail.Compose in package com.example.mail, the short name is ".Compose".
            // Entries that open SingleFragmentActivity all share one component, so they are keyed
            // by their EXTRA_FRAGMENT_CLASS instead, and substring(1) strips the leading dot from
            // ".ui.SingleFragmentActivity". A repeated key keeps the later entry.
            String key = e.getComponent() != null ? e.getComponent().getShortClassName() : e.getPackage();
            by.put("ui.SingleFragmentActivity".equals(key.substring(1)) ? e.getStringExtra("EXTRA_FRAGMENT_CLASS") : key, e);
        }
        // The SMS entry has no component, so it is keyed by its package.
        assertEquals(Intent.ACTION_SEND, by.get("com.example.sms").getAction());
        assertTrue(by.get("com.example.sms").getStringExtra(Intent.EXTRA_TEXT).contains(url));
        assertTrue(by.get(".Compose").getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(url));
        assertTrue(by.containsKey(com.obdaro.android.ui.ChatFragment.class.getCanonicalName()));
        assertTrue(by.containsKey(AgentDirectorySearchFragment.class.getCanonicalName()));

        // Twitter is not installed: its web page; Facebook is not installed: the store.
        android.app.Activity tweet = org.robolectric.Robolectric.buildActivity(com.obdaro.android.ui.ViewUriActivity.class,
                by.get(".ui.ViewUriActivity")).setup().get();
        // Built from its share entry, ViewUriActivity starts a VIEW Intent for the web page. That
        // page's query carries the listing address.
        Intent view = shadowOf(tweet).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getData().toString().startsWith("https://twitter.com/intent/tweet?text="));
        assertTrue(view.getData().toString().contains(url));
        android.app.Activity install = org.robolectric.Robolectric.buildActivity(com.obdaro.android.ui.InstallThirdPartyActivity.class,
                by.get(".ui.InstallThirdPartyActivity")).setup().get();
        assertEquals("market://details?id=com.facebook.katana", shadowOf(install).getNextStartedActivity().getData().toString());
    }

    /** Runs the current screen's menu item, as a tap on it would. */
    private static void menu(MainActivity main, int id) {
        // Rebuilding and idling puts the current fragment's items into the menu.
        // performIdentifierAction returns false when no item has the id, and the assert turns that
        // into a failure.
        main.supportInvalidateOptionsMenu();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(shadowOf(main).getOptionsMenu().performIdentifierAction(id, 0));
    }

    @Test
    public void myContacts() throws Exception {
        final MainActivity main = agentStart();
        clickDrawerItem(main, NavActionEnum.MY_CONTACTS);
        AppHost.waitFor("contacts", 5000, () -> main.getCurrentFragment() instanceof AgentDirectorySearchFragment);
        final android.widget.ListView list = (android.widget.ListView) main.getCurrentFragment().getView().findViewById(R.id.agent_list);
        // containsAll is used so contacts that are already there, including ones earlier tests
        // added, do not break the wait.
        AppHost.waitFor("the server's contacts", 10000, () -> agentsIn(list).containsAll(java.util.Arrays.asList("Dana Fox", "Eli Grant")));

        // Add: the fields and hints come from the server's GET; saved with ADD, then listed.
        final String last = "Hart" + (System.nanoTime() % 100000);
        // The last name gets nanoTime mod 100000 appended, for example Hart4271, so it is unlikely
        // to match a contact already on the server.
        menu(main, R.id.menu_add_contact);
        // The form's extra fields are built from the server's answer. The wait asks for the field
        // tagged "3" so the test does not type before those fields exist.
        AppHost.waitFor("add screen", 5000, () -> main.getCurrentFragment() instanceof com.obdaro.android.ui.ContactAddEditFragment
                && main.findViewById(R.id.contactDynamicLayout) != null && main.getCurrentFragment().getView().findViewWithTag("3") != null);
        android.view.View form = main.getCurrentFragment().getView();
        // The hint of field "3" comes from the server, which shows the dynamic fields were filled
        // in from its answer.
        assertEquals("name@example.com", String.valueOf(((EditText) form.findViewWithTag("3")).getHint()));
        ((EditText) form.findViewById(R.id.contactFirstName)).setText("Gia");
        ((EditText) form.findViewById(R.id.contactLastName)).setText(last);
        ((EditText) form.findViewWithTag("3")).setText("gia@example.com");
        menu(main, R.id.menu_save_contact);
        // The save is confirmed by the success toast text taken from the app's own resources.
        AppHost.waitFor("added", 10000, () -> main.getString(R.string.edit_contact_save_success).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        // Back to the list (the activity's current fragment is not updated by the back stack's pop).
        AppHost.waitFor("listed", 10000, () -> AppHost.find(main, com.obdaro.android.ui.ContactAddEditFragment.class) == null
                && AppHost.find(main, AgentDirectorySearchFragment.class) != null);
        // The list is taken from the fragment found in the fragment manager, not from
        // getCurrentFragment().
        final android.widget.ListView relisted = (android.widget.ListView) AppHost.find(main, AgentDirectorySearchFragment.class).getView().findViewById(R.id.agent_list);
        AppHost.waitFor("new contact listed", 10000, () -> agentsIn(relisted).contains("Gia " + last));

        // Edit Dana Fox from her card: saved with EDIT.
        int row = 0;
        // Rows are stepped through until an agent row with last name Fox turns up, skipping
        // headers and other contacts.
        while (!(relisted.getAdapter().getItem(row) instanceof ListingAgent)
                || !"Fox".equals(((ListingAgent) relisted.getAdapter().getItem(row)).getLastName())) {
            row++;
        }
        relisted.performItemClick(null, row, 0);
        AppHost.waitFor("contact card", 10000, () -> AppHost.find(main, ContactAgentHtmlFragment.class) != null
                && shadowOf(AppHost.webViewIn(AppHost.find(main, ContactAgentHtmlFragment.class).getView())).getLastLoadDataWithBaseURL() != null);
        final ContactAgentHtmlFragment card = AppHost.find(main, ContactAgentHtmlFragment.class);
        // The card is HTML loaded with loadDataWithBaseURL, so the contact's name is checked in
        // that data.
        assertTrue(shadowOf(AppHost.webViewIn(card.getView())).getLastLoadDataWithBaseURL().data.contains("Dana Fox"));
        menu(main, R.id.menu_edit_contact);
        // Field "7" is created only after the contact's details arrive, so the wait asks for that
        // field.
        AppHost.waitFor("edit screen", 10000, () -> AppHost.find(main, com.obdaro.android.ui.ContactAddEditFragment.class) != null
                && AppHost.find(main, com.obdaro.android.ui.ContactAddEditFragment.class).getView().findViewWithTag("7") != null);
        EditText notes = (EditText) AppHost.find(main, com.obdaro.android.ui.ContactAddEditFragment.class).getView().findViewWithTag("7");
        // The field is already filled, which shows the edit screen loaded the contact's stored
        // values before the change below.
        assertTrue(notes.getText().toString().contains("beds"));
        notes.setText("3 beds, near the lake, a dock");
        // Resetting the toasts means the success toast from the add above cannot satisfy the wait
        // for this save.
        org.robolectric.shadows.ShadowToast.reset();
        menu(main, R.id.menu_save_contact);
        AppHost.waitFor("saved", 10000, () -> main.getString(R.string.edit_contact_save_success).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));

        // Edit again while the contact service can't be reached: an error, and the card again.
        AppHost.waitFor("the card again", 10000, () -> AppHost.find(main, com.obdaro.android.ui.ContactAddEditFragment.class) == null);
        // This is done only after the card is back, so the save above still used the reachable
        // service.
        contactServiceUnreachable(main);
        // With the service unreachable, the edit request fails: the generic error alert appears,
        // and the edit screen is not kept.
        menu(main, R.id.menu_edit_contact);
        AppHost.waitFor("the error", 10000, () -> alertSays(main.getString(R.string.generic_error_message))
                && AppHost.find(main, com.obdaro.android.ui.ContactAddEditFragment.class) == null);
    }

    /** Points the app's contact service at a port where nothing listens, so its requests fail on the way. */
    private static void contactServiceUnreachable(MainActivity main) {
        // The service URL is written into the preferences the app reads it from, pointing at a
        // port one above AppHost.PORT. Mode 0 is MODE_PRIVATE.
        main.getSharedPreferences("PREFS_EXT_LIST", 0).edit()
                .putString("CONTACT_MODIFY_WEB_SERVICE_URL", "http://localhost:" + (AppHost.PORT + 1) + "/").commit();
    }

    /** Whether the latest alert shows this message. */
    private static boolean alertSays(String message) {
        // Returns false when no alert has been shown. The message must match exactly, not just
        // contain the text.
        return ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** Whether the server offers alice the e-mail blast at a login now (its record of her last answer). */
    private static boolean blastOffered() throws Exception {
        // A LOGIN request as the test agent returns the server's current offer flag. Jackson's
        // path() yields a missing node for any absent step, and asBoolean() on it is false. A
        // non-JSON answer, which serverPost wraps as text, also ends as false.
        return serverPost("/ws/login", "{\"metaData\":{\"action\":\"LOGIN\"},\"actionInfo\":{\"type\":\"AGENT\","
                + "\"user_name\":\"alice\",\"password\":\"alice1\"}}")
                .path("user").path("data").path("branding").path("do_share_blast").asBoolean();
    }

    /** The e-mail blast offer the app started, or (already answered in an earlier test) the same Intent. */
    private static com.obdaro.android.ui.ShareAppActivity blastOffer(MainActivity main) {
        // The Intent is built ahead of time for the case where no offer was queued. That way the
        // offer screen can still be built, for example when an earlier test already answered the
        // offer.
        Intent next;
        Intent offer = new Intent(main, com.obdaro.android.ui.ShareAppActivity.class);
        // Every queued Intent is drained, and the last ShareAppActivity Intent wins, so an older
        // offer left in the queue is not used.
        while ((next = shadowOf(main).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().endsWith(".ShareAppActivity")) {
                offer = next;
            }
        }
        return org.robolectric.Robolectric.buildActivity(com.obdaro.android.ui.ShareAppActivity.class, offer).setup().get();
    }

    /** Back on the offer, then the reminder dialog's item. */
    private static void answerOffer(com.obdaro.android.ui.ShareAppActivity offer, int item) {
        // Pressing back on the offer brings up the reminder dialog, and the position passed in
        // picks its answer. Idling lets the answer's handler run, and the screen must be finishing
        // afterwards.
        offer.onBackPressed();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getListView().performItemClick(null, item, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(offer.isFinishing());
    }

    @Test
    public void shareMyAppByEmailBlast() throws Exception {
        final MainActivity main = agentStart();
        // The offer comes over the main screen, which Android pauses and stops.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        // The main screen is paused and stopped before the offer is built, matching the state
        // Android leaves it in under the offer.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnStop(main);
        com.obdaro.android.ui.ShareAppActivity offer = blastOffer(main);
        // Decline (1), then postpone (0): the server keeps each answer.
        answerOffer(offer, 1);
        // Declining clears the server's flag. The wait reads it back with a new login request.
        AppHost.waitFor("declined on the server", 10000, () -> !blastOffered());
        // A postponed offer is offered again, so the flag returns to true.
        answerOffer(blastOffer(main), 0);
        AppHost.waitFor("postponed on the server", 10000, AgentJobsTest::blastOffered);

        // Share: the contacts to pick from, two picked, Send → the e-mail with the server's body.
        offer = blastOffer(main);
        // Submitting queues the contact picker. It is a SingleFragmentActivity, built from that
        // Intent just below.
        offer.findViewById(R.id.shareSubmit).performClick();
        Intent pick = shadowOf(offer).getNextStartedActivity();
        final com.obdaro.android.ui.SingleFragmentActivity picker = org.robolectric.Robolectric
                .buildActivity(com.obdaro.android.ui.SingleFragmentActivity.class, pick).setup().get();
        final android.widget.ListView list = (android.widget.ListView) picker.findViewById(R.id.agent_list);
        AppHost.waitFor("contacts to pick", 10000, () -> agentsIn(list).containsAll(java.util.Arrays.asList("Dana Fox", "Eli Grant")));
        // The row view from getView is passed to the click here, unlike the clicks elsewhere with
        // a null view, so the picker has a row view to mark as picked.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            if (row instanceof ListingAgent && ("Fox".equals(((ListingAgent) row).getLastName()) || "Grant".equals(((ListingAgent) row).getLastName()))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
            }
        }
        // The picker's menu is rebuilt after the picks, so Send acts on the contacts picked at
        // that point.
        picker.supportInvalidateOptionsMenu();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(shadowOf(picker).getOptionsMenu().performIdentifierAction(R.id.menu_item_send, 0));
        Intent mail = inner(shadowOf(picker).getNextStartedActivity());
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The picked addresses go into BCC in list order.
        assertEquals("[dana@example.com, eli@example.com]", java.util.Arrays.toString(mail.getStringArrayExtra(Intent.EXTRA_BCC)));
        // The body comes from the server and contains the branding code AG100.
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("enter my code AG100"));
        // Sending also marks the offer completed on the server, so a login no longer offers it.
        AppHost.waitFor("completed on the server", 10000, () -> !blastOffered());
    }

    /** Calls a method of the page's bridge object off the main thread, as the WebView's bridge does. */
    private static void bridge(Object bridge, String method, String value) throws Exception {
        // getMethod finds only public methods. The call runs on a new thread, which is joined, so
        // the bridge code runs off the main thread as JavaScript calls do; its UI changes
        // therefore only show up once the main looper runs. An InvocationTargetException raised in
        // the bridge is rethrown on the test thread.
        java.lang.reflect.Method m = bridge.getClass().getMethod(method, String.class);
        m.setAccessible(true);
        Exception[] failed = {null};
        Thread js = new Thread(() -> {
            try {
                m.invoke(bridge, value);
            } catch (Exception e) {
                failed[0] = e;
            }
        });
        js.start();
        js.join();
        if (failed[0] != null) {
            throw failed[0];
        }
    }

    @Test
    @org.robolectric.annotation.Config(shadows = AppHost.PostedWebView.class)
    public void chatHomeAssist() throws Exception {
        final MainActivity main = agentStart();
        // The static URL is cleared, so the wait below only accepts a post made in this test.
        AppHost.PostedWebView.url = null;
        clickDrawerItem(main, NavActionEnum.HOME_ASSIST);
        AppHost.waitFor("chat posted", 10000, () -> AppHost.find(main, com.obdaro.android.ui.ChatFragment.class) != null && AppHost.PostedWebView.url != null);
        assertEquals("http://localhost:" + AppHost.PORT + "/ws/chat", AppHost.PostedWebView.url);
        // The body is passed as the assert's message, so a failure prints what was posted.
        assertTrue(AppHost.PostedWebView.body, AppHost.PostedWebView.body.contains("\"HOME_ASSIST_VIEW\""));

        // The page's bridge: chat bar, titles, nav button.
        final android.view.View chat = AppHost.find(main, com.obdaro.android.ui.ChatFragment.class).getView();
        android.webkit.WebView web = AppHost.webViewIn(chat);
        // The page talks to the app through the JavaScript interface registered as "state"; the
        // calls below go to that object.
        Object state = shadowOf(web).getJavascriptInterface("state");
        bridge(state, "setChatBar", "false");
        AppHost.waitFor("chat bar hidden", 5000, () -> chat.findViewById(R.id.chat_message_layout).getVisibility() == android.view.View.GONE);
        bridge(state, "setChatBar", "true");
        AppHost.waitFor("chat bar shown", 5000, () -> chat.findViewById(R.id.chat_message_layout).getVisibility() == android.view.View.VISIBLE);
        bridge(state, "setNavTitle", "Alice Moreno");
        bridge(state, "setSubNavTitle", "Your agent");
        AppHost.waitFor("titles", 5000, () -> "Alice Moreno".equals(String.valueOf(main.getSupportActionBar().getTitle()))
                && "Your agent".equals(String.valueOf(main.getSupportActionBar().getSubtitle())));
        // Pat has opened a chat with alice: the server's page for the app's request, its bridge calls run as the
        // browser would, names the nav button, which shows the exit item.
        serverPost("/ws/chat", "{\"userData\":{\"userId\":\"U1\"},\"metaData\":{}}");
        // The pattern picks out calls of the form state.name('arg') from the page. For example,
        // state.setNavTitle('X') calls setNavTitle with "X". An argument that contains a quote is
        // not matched.
        java.util.regex.Matcher call = java.util.regex.Pattern.compile("state\\.(\\w+)\\('([^']*)'\\)")
                .matcher(AppHost.post(AppHost.PostedWebView.url, AppHost.PostedWebView.body));
        while (call.find()) {
            bridge(state, call.group(1), call.group(2));
        }
        // The bridge's UI changes are posted to the main thread, so the looper is turned before
        // the menu is rebuilt.
        settle(300);
        main.supportInvalidateOptionsMenu();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.exit).isVisible());

        // A listing link in the page opens that listing.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "chat://listing-display/MD1001/RES"));
        // The app's handling of the link queues an activity start. The last ChatListingActivity
        // Intent in the queue is kept.
        Intent next;
        Intent open = null;
        while ((next = shadowOf(main).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().endsWith(".ChatListingActivity")) {
                open = next;
            }
        }
        // The listing key from the link's path arrives as the getMlsKey() of the KeySearchData in
        // the MLS_ID extra.
        assertEquals("MD1001", ((com.obdaro.android.db.table.favorites.KeySearchData) open
                .getSerializableExtra(com.obdaro.android.ui.DefaultListingDetailsActivity.MLS_ID)).getMlsKey());
        // The listing screen is built from that Intent, and its details WebView is then expected
        // to load data from the server.
        final android.app.Activity listing = org.robolectric.Robolectric.buildActivity(com.obdaro.android.ui.ChatListingActivity.class, open).setup().get();
        final android.webkit.WebView info = (android.webkit.WebView) listing.findViewById(R.id.listingDetailWebView);
        AppHost.waitFor("the listing shown", 10000, () -> shadowOf(info).getLastLoadDataWithBaseURL() != null
                && shadowOf(info).getLastLoadDataWithBaseURL().data.contains("Mineral Point"));
    }

    /** Posts a JSON body to the server, as the other side of a chat would, and reads its answer (a page as text). */
    private static org.codehaus.jackson.JsonNode serverPost(String path, String json) throws Exception {
        // An answer starting with "{" is parsed as JSON. Any other answer, such as a chat page, is
        // wrapped as a TextNode, so callers can still chain path() on it and get missing nodes.
        String answer = AppHost.post("http://localhost:" + AppHost.PORT + path, json);
        return answer.startsWith("{") ? new org.codehaus.jackson.map.ObjectMapper().readTree(answer)
                : new org.codehaus.jackson.node.TextNode(answer);
    }

    /** The drawer's unread badge on its Home assist row (the adapter's row 1). */
    private static String drawerCount(MainActivity main) {
        // Returns null when the drawer has fewer than two rows or row 1 is not Home assist, and
        // also when the badge is hidden. Otherwise it returns the badge text.
        android.widget.ListView list = (android.widget.ListView) main.findViewById(R.id.drawer_list_view);
        NavDrawerAdapter adapter = (NavDrawerAdapter) list.getAdapter();
        if (adapter.getCount() < 2 || adapter.getItem(1).getNavigationAction() != NavActionEnum.HOME_ASSIST) {
            return null;
        }
        TextView count = (TextView) adapter.getView(1, null, list).findViewById(R.id.menu_item_count);
        return count.getVisibility() == android.view.View.VISIBLE ? count.getText().toString() : null;
    }

    /** Whether Android counts this app's process as in front. */
    private static void appInFront(boolean front) {
        // A single entry for this package, pid and uid replaces the process list that
        // ActivityManager reports. FOREGROUND or CACHED importance is what code asking that list
        // about this process will see.
        android.app.ActivityManager.RunningAppProcessInfo me = new android.app.ActivityManager.RunningAppProcessInfo(
                RuntimeEnvironment.getApplication().getPackageName(), android.os.Process.myPid(), null);
        me.uid = android.os.Process.myUid();
        me.importance = front ? android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((android.app.ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(java.util.Collections.singletonList(me));
    }

    @Test
    public void chatNotifications() throws Exception {
        final MainActivity main = agentStart();
        // The start asked Android for the notification service, as the ext list enables it.
        Intent service = null;
        // Started services are drained from the application's queue, and the last
        // NotificationService Intent is kept to run the service with below.
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (next.getComponent().getClassName().equals(com.obdaro.android.services.NotificationService.class.getName())) {
                service = next;
            }
        }
        assertTrue(service != null);

        // Pat opens the chat with alice and writes to her.
        serverPost("/ws/chat", "{\"userData\":{\"userId\":\"U1\"},\"metaData\":{}}");
        // The message goes to the thread the server knows by U1 and AG100, so it counts as unread
        // for the app's user.
        serverPost("/ws/chat/send", "{\"thread\":\"U1|AG100\",\"from\":\"user\",\"text\":\"Is the dock included?\"}");
        // The unread count is read back from the server, so the assertions below compare against
        // the server's own number, not a fixed one.
        final int unread = serverPost("/ws/chat/unread", "{\"userData\":{\"userId\":\"100\"}}").path("unread_count").asInt();
        assertTrue(unread > 0);

        // The service runs as Android runs it; in front, the drawer shows the count, no notification.
        appInFront(true);
        // The service is created and given one start command with flags 0 and start id 1, the way
        // Android would deliver the Intent.
        final org.robolectric.android.controller.ServiceController<com.obdaro.android.services.NotificationService> run =
                org.robolectric.Robolectric.buildService(com.obdaro.android.services.NotificationService.class, service).create().startCommand(0, 1);
        final org.robolectric.shadows.ShadowNotificationManager notifications = shadowOf((android.app.NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
        // The finally block destroys the service even when a wait or assert fails.
        try {
            AppHost.waitFor("unread count in the drawer", 10000, () -> String.valueOf(unread).equals(drawerCount(main)));
            // No notification while the app is in front.
            assertEquals(0, notifications.size());

            // In the background, another message: a notification with its sender and text.
            androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
            // Pausing and stopping the main screen, plus marking the process as cached, puts the
            // app in the background for the next run.
            androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnStop(main);
            appInFront(false);
            serverPost("/ws/chat/send", "{\"thread\":\"U1|AG100\",\"from\":\"user\",\"text\":\"And the boat lift?\"}");
            // A second start command, with start id 2, makes the service check again and find the
            // new message.
            run.startCommand(0, 2);
            AppHost.waitFor("notification", 10000, () -> notifications.size() == 1);
            android.app.Notification shown = notifications.getAllNotifications().get(0);
            assertEquals("Pat Doe", String.valueOf(shown.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)));
            assertEquals("And the boat lift?", String.valueOf(shown.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)));
            // The notification's number counts the new message on top of the earlier unread count.
            assertEquals(unread + 1, shown.number);
        } finally {
            run.destroy();
        }
    }

    /** My contacts → the card of the contact with that last name. */
    private ContactAgentHtmlFragment contactCard(MainActivity main, String lastName) throws Exception {
        // Same steps as the contacts part of myContacts: open the list, wait for the contact, open
        // the card. The card is returned once its HTML has loaded.
        clickDrawerItem(main, NavActionEnum.MY_CONTACTS);
        AppHost.waitFor("contacts", 5000, () -> main.getCurrentFragment() instanceof AgentDirectorySearchFragment);
        final android.widget.ListView list = (android.widget.ListView) main.getCurrentFragment().getView().findViewById(R.id.agent_list);
        // The wait checks the last name of each listed agent, via endsWith, so the first name does
        // not matter.
        AppHost.waitFor("the server's contacts", 10000, () -> agentsIn(list).stream().anyMatch(n -> n.endsWith(" " + lastName)));
        int row = 0;
        // A contact with that last name is assumed to be listed, which the wait above guarantees.
        while (!(list.getAdapter().getItem(row) instanceof ListingAgent)
                || !lastName.equals(((ListingAgent) list.getAdapter().getItem(row)).getLastName())) {
            row++;
        }
        list.performItemClick(null, row, 0);
        AppHost.waitFor("contact card", 10000, () -> AppHost.find(main, ContactAgentHtmlFragment.class) != null
                && shadowOf(AppHost.webViewIn(AppHost.find(main, ContactAgentHtmlFragment.class).getView())).getLastLoadDataWithBaseURL() != null);
        return AppHost.find(main, ContactAgentHtmlFragment.class);
    }

    @Test
    public void contactLinkSearch() throws Exception {
        final MainActivity main = agentStart();
        final ContactAgentHtmlFragment card = contactCard(main, "Fox");
        String page = shadowOf(AppHost.webViewIn(card.getView())).getLastLoadDataWithBaseURL().data;
        // The favourites search link is taken from the card's HTML up to the attribute's closing
        // quote.
        java.util.regex.Matcher link = java.util.regex.Pattern.compile("search://search-display/favorites[^\"]*").matcher(page);
        assertTrue(link.find());
        android.webkit.WebView web = AppHost.webViewIn(card.getView());
        // In the HTML attribute & is escaped as &amp;, so it is turned back before the URL is
        // handed to the WebView client. The client must report that it handled the URL.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group().replace("&amp;", "&")));
        // The search list shows Dana's favourite (MD1002), and only it.
        AppHost.waitFor("her favourites listed", 10000, () -> {
            // The search list may not exist yet, or may have no adapter yet, so both are checked
            // on every poll.
            com.obdaro.android.ui.SearchListFragment list = AppHost.find(main, com.obdaro.android.ui.SearchListFragment.class);
            java.util.List<String> shown = new java.util.ArrayList<>();
            for (int i = 0; list != null && list.getListView().getAdapter() != null && i < list.getListView().getAdapter().getCount(); i++) {
                Object row = list.getListView().getAdapter().getItem(i);
                if (row instanceof com.obdaro.android.db.table.listings.Listing) {
                    shown.add(((com.obdaro.android.db.table.listings.Listing) row).getUniqueId().getMlsKey());
                }
            }
            // The whole key list is compared, so any extra listing fails the wait.
            return "[MD1002]".equals(shown.toString());
        });
    }

    @Test
    public void addAListingToAContactsCart() throws Exception {
        // The stub server's EXT map is set for this test only; the finally block clears it so
        // later tests start without the entry.
        server.StubServer.EXT.put("IS_MATRIX_CLIENT", 1);
        try {
            final MainActivity main = agentStart();
            com.obdaro.android.ui.ListingDetailsFragmentActivity details = openDetails(main);
            details.findViewById(R.id.listingDetailOptionsShare).performClick();
            // The contacts entry of the share chooser is found by the fragment class it opens.
            Intent contacts = null;
            for (android.os.Parcelable p : shadowOf(details).getNextStartedActivity().getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
                if (AgentDirectorySearchFragment.class.getCanonicalName().equals(((Intent) p).getStringExtra("EXTRA_FRAGMENT_CLASS"))) {
                    contacts = (Intent) p;
                }
            }
            // My contacts → Dana Fox: the e-mail chooser offers her cart. The picker comes over the
            // details, which came over the main screen: Android pauses and stops both.
            for (android.app.Activity under : new android.app.Activity[] { main, details }) {
                // Both screens under the picker are paused and stopped, in order, before the
                // picker is built.
                androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(under);
                androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnStop(under);
            }
            final com.obdaro.android.ui.SingleFragmentActivity picker = org.robolectric.Robolectric
                    .buildActivity(com.obdaro.android.ui.SingleFragmentActivity.class, contacts).setup().get();
            final android.widget.ListView list = (android.widget.ListView) picker.findViewById(R.id.agent_list);
            AppHost.waitFor("contacts", 10000, () -> agentsIn(list).contains("Dana Fox"));
            int row = 0;
            while (!(list.getAdapter().getItem(row) instanceof ListingAgent)
                    || !"Fox".equals(((ListingAgent) list.getAdapter().getItem(row)).getLastName())) {
                row++;
            }
            // Picking the contact with the row's view queues an e-mail chooser. Its initial
            // Intents include the cart entry.
            list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
            Intent cart = null;
            for (android.os.Parcelable p : shadowOf(picker).getNextStartedActivity().getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
                if (com.obdaro.android.ui.ContactAddEditFragment.class.getCanonicalName().equals(((Intent) p).getStringExtra("EXTRA_FRAGMENT_CLASS"))) {
                    cart = (Intent) p;
                }
            }
            // The cart entry carries the contact's id from the server.
            assertEquals("C1", cart.getStringExtra(com.obdaro.android.ui.ContactAddEditFragment.ARG_CONTACT_ID));
            org.robolectric.shadows.ShadowToast.reset();
            // A copy of the Intent is used, so the later putExtra on cart does not change the one
            // this screen was built from.
            final android.app.Activity adding = org.robolectric.Robolectric
                    .buildActivity(com.obdaro.android.ui.SingleFragmentActivity.class, new Intent(cart)).setup().get();
            // A successful add shows the cart toast and finishes the screen.
            AppHost.waitFor("added to the cart", 10000, () -> main.getString(R.string.edit_contact_add_to_cart_success)
                    .equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()) && adding.isFinishing());
            // A refused add shows the server's reason, and the screen stays until the alert is closed.
            cart.putExtra(com.obdaro.android.ui.ContactAddEditFragment.ARG_LISTING_UNIQUE_ID, "NONE");
            // Resetting the dialogs means an alert left over from earlier cannot satisfy the wait
            // for the refusal.
            ShadowAlertDialog.reset();
            final android.app.Activity refused = org.robolectric.Robolectric
                    .buildActivity(com.obdaro.android.ui.SingleFragmentActivity.class, new Intent(cart)).setup().get();
            // For the unknown listing id, the server answers with a reason, and the alert shows it
            // word for word.
            AppHost.waitFor("the refusal", 10000, () -> alertSays("No such contact or listing."));
            assertFalse(refused.isFinishing());
            // Pressing the alert's positive button and idling the looper is what finishes the
            // screen.
            ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            assertTrue(refused.isFinishing());
            // An add whose request fails on the way is reported as an error too.
            contactServiceUnreachable(main);
            // This third screen is built from cart itself, still carrying the refused listing id,
            // but its request now fails before it reaches any server.
            org.robolectric.Robolectric.buildActivity(com.obdaro.android.ui.SingleFragmentActivity.class, cart).setup();
            AppHost.waitFor("the failure", 10000, () -> alertSays(main.getString(R.string.generic_error_message)));
        } finally {
            // Clearing EXT here also runs when a wait or assert above fails.
            server.StubServer.EXT.clear();
        }
    }
}
