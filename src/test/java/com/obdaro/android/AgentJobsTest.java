package com.obdaro.android;

import static org.junit.Assert.assertEquals;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Issue 12: agent branding, contacting the agent, the directory, contacts, sharing and chat. */
@RunWith(RobolectricTestRunner.class)
public class AgentJobsTest {

    /** Launcher → MainActivity, waited for until start-up has set the default content. */
    private MainActivity start() throws Exception {
        AppHost.startServer(AppHost.PORT);
        final MainActivity main = AppHost.follow(AppHost.launch(null));
        final DoAppApplication app = (DoAppApplication) main.getApplication();
        AppHost.waitFor("start-up", 30000, () -> app.getState().isInitialized() && main.getCurrentFragment() != null);
        return main;
    }

    /** Clicks a drawer view, then lets the drawer finish closing so the queued screen comes in. */
    private void clickInDrawer(MainActivity main, int id) throws Exception {
        main.findViewById(id).performClick();
        drawerClosed(main);
    }

    /** Robolectric draws nothing, so the close animation never ends: end it as the toggle hears it. */
    private void drawerClosed(MainActivity main) throws Exception {
        final java.lang.reflect.Field next = com.obdaro.android.ui.BaseActivity.class.getDeclaredField("mNextFragment");
        next.setAccessible(true);
        AppHost.waitFor("queued screen", 5000, () -> next.get(main) != null);
        java.lang.reflect.Field toggle = NavDrawerActivity.class.getDeclaredField("mDrawerToggleListener");
        toggle.setAccessible(true);
        ((DrawerLayout.DrawerListener) toggle.get(main)).onDrawerClosed(main.findViewById(R.id.menu));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Taps the drawer row of that action, as the drawer list shows it. */
    private void clickDrawerItem(MainActivity main, NavActionEnum action) throws Exception {
        android.widget.ListView list = (android.widget.ListView) main.findViewById(R.id.drawer_list_view);
        NavDrawerAdapter adapter = (NavDrawerAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) != null && adapter.getItem(i).getNavigationAction() == action) {
                adapter.getView(i, null, list).performClick();
                drawerClosed(main);
                return;
            }
        }
        throw new AssertionError("no drawer item " + action);
    }

    /** The SearchView the directory screen put in its menu. */
    private android.support.v7.widget.SearchView searchView(MainActivity main, int itemId) throws Exception {
        java.lang.reflect.Field search = AgentDirectorySearchFragment.class.getDeclaredField("search");
        search.setAccessible(true);
        return (android.support.v7.widget.SearchView) search.get(main.getCurrentFragment());
    }

    private static android.webkit.WebView webViewIn(android.view.View v) {
        if (v instanceof android.webkit.WebView) {
            return (android.webkit.WebView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.webkit.WebView w = webViewIn(((android.view.ViewGroup) v).getChildAt(i));
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }

    /** The agents a directory list shows (its other rows are section headers). */
    private static java.util.List<String> agentsIn(android.widget.ListView list) {
        java.util.List<String> names = new java.util.ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof ListingAgent) {
                ListingAgent a = (ListingAgent) list.getAdapter().getItem(i);
                names.add(a.getName() + " " + a.getLastName());
            }
        }
        return names;
    }

    private static int agentRow(android.widget.ListView list) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof ListingAgent) {
                return i;
            }
        }
        return -1;
    }

    private String drawerName(MainActivity main) {
        return ((TextView) main.findViewById(R.id.drawer_subbranding_info_name)).getText().toString();
    }

    @Test
    public void brandTheAppToAnAgent() throws Exception {
        // An install referrer's utm_campaign brands the app at the next start.
        Intent install = new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra(InstallReceiver.EXTRA_REFERRER, "utm_source=x&utm_campaign=AG200&utm_medium=y");
        new InstallReceiver().onReceive(RuntimeEnvironment.getApplication(), install);
        final MainActivity main = start();
        final SubbrandingManager sbm = ((DoAppApplication) main.getApplication()).getState().getSubbrandingManager();
        AppHost.waitFor("referrer branding", 10000, () -> drawerName(main).contains("Ben"));

        // By hand: the drawer header after unbranding → SubbrandAppFragment, a code typed in.
        sbm.unsetAgent();
        sbm.doSubbranding();
        AppHost.waitFor("unbranded drawer", 5000, () -> !drawerName(main).contains("Ben"));
        clickInDrawer(main, R.id.drawer_subbranding_layout);
        AppHost.waitFor("branding screen", 5000, () -> main.getCurrentFragment() instanceof SubbrandAppFragment);
        ((EditText) main.findViewById(R.id.subbrand_app_subbranding_key)).setText("NOPE");
        main.findViewById(R.id.subbrand_app_submit).performClick();
        AppHost.waitFor("server's message", 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("NOPE"));

        ((EditText) main.findViewById(R.id.subbrand_app_subbranding_key)).setText("AG300");
        main.findViewById(R.id.subbrand_app_submit).performClick();
        AppHost.waitFor("agent card", 10000, () -> drawerName(main).contains("Chris"));
        assertEquals("AG300", sbm.getAgentCode());
        assertTrue(((TextView) main.findViewById(R.id.drawer_subbranding_info_subtitle)).getText().toString().contains("608-555-0"));
    }

    /** A chooser's own Intent, or the Intent itself. */
    private static Intent inner(Intent started) {
        Intent target = started.getParcelableExtra(Intent.EXTRA_INTENT);
        return target != null ? target : started;
    }

    private MainActivity brandedTo(String code) throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("PREFS_SUBBRANDING", Context.MODE_PRIVATE).edit()
                .putString(SubbrandingManager.PREFS_AGENT_CODE, code).commit();
        final MainActivity main = start();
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

        main.findViewById(R.id.mobilePhoneLayout).performClick();
        Intent phone = shadowOf(main).getNextStartedActivity();
        assertEquals("sms:6085550201", inner(phone).getData().toString());
        Intent call = ((Intent) phone.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]);
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:6085550201", call.getData().toString());

        main.findViewById(R.id.emailLayout).performClick();
        Intent mail = inner(shadowOf(main).getNextStartedActivity());
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("alice@lakeside.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        main.findViewById(R.id.webLayout).performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://lakeside.example/alice", web.getData().toString());
    }

    @Test
    public void agentDirectory() throws Exception {
        final MainActivity main = start();
        clickDrawerItem(main, NavActionEnum.DIRECTORY);
        AppHost.waitFor("directory", 5000, () -> main.getCurrentFragment() instanceof AgentDirectorySearchFragment);
        main.supportInvalidateOptionsMenu();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        final android.widget.ListView list = (android.widget.ListView) main.findViewById(R.id.agent_list);

        searchView(main, R.id.menu_search_directory).setQuery("moreno", true);
        AppHost.waitFor("agents listed", 10000, () -> "[Alice Moreno]".equals(agentsIn(list).toString()));
        list.performItemClick(null, agentRow(list), 0);
        AppHost.waitFor("HTML profile", 10000, () -> main.getCurrentFragment() instanceof ContactAgentHtmlFragment
                && shadowOf((android.webkit.WebView) main.findViewById(R.id.contact_agent_webview)).getLastLoadDataWithBaseURL() != null
                && shadowOf((android.webkit.WebView) main.findViewById(R.id.contact_agent_webview))
                        .getLastLoadDataWithBaseURL().data.contains("Alice Moreno"));

        clickDrawerItem(main, NavActionEnum.DIRECTORY);
        AppHost.waitFor("directory again", 5000, () -> main.getCurrentFragment() instanceof AgentDirectorySearchFragment);
        main.supportInvalidateOptionsMenu();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        final android.widget.ListView again = (android.widget.ListView) main.getCurrentFragment().getView().findViewById(R.id.agent_list);
        searchView(main, R.id.menu_search_directory).setQuery("chris", true);
        AppHost.waitFor("agents listed", 10000, () -> "[Chris Lee]".equals(agentsIn(again).toString()));
        again.performItemClick(null, agentRow(again), 0);
        AppHost.waitFor("external page", 10000, () -> main.getCurrentFragment() instanceof WebLoaderFragment);
        assertEquals("https://westside.example/chris", shadowOf(webViewIn(main.getCurrentFragment().getView())).getLastLoadedUrl());
    }
}
