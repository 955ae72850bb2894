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
import com.obdaro.android.ui.MainActivity;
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
        AppHost.waitFor("drawer click", 5000, () -> true);
        // Robolectric draws nothing, so the close animation never ends: end it as the toggle hears it.
        java.lang.reflect.Field toggle = NavDrawerActivity.class.getDeclaredField("mDrawerToggleListener");
        toggle.setAccessible(true);
        ((DrawerLayout.DrawerListener) toggle.get(main)).onDrawerClosed(main.findViewById(R.id.menu));
        shadowOf(android.os.Looper.getMainLooper()).idle();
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
}
