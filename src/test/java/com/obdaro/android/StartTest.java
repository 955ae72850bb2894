/*
 * Robolectric tests of the app's start: AppHost starts the replacement server on AppHost.PORT,
 * launches the launcher activity and follows it to MainActivity, then waits on the app state until
 * start-up ends. The first test takes the default path through the login pager to a first map
 * search. The second marks the app as the super app through its manifest meta-data, logs in
 * through the debug dialog, and checks that picking a client restarts the app as that client.
 */
package com.obdaro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.obdaro.android.ui.LoginDummyFragment;
import com.obdaro.android.ui.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app's start from its launcher, against the replacement server, to its default content. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Shared AppHost rule, applied by JUnit around each test method.
     */
    @Rule
    public final TestRule end = AppHost.END;

    @Test
    public void launcherReachesTheLoginPagerAndTheFirstSearchShowsListings() throws Exception {
        AppHost.startServer(AppHost.PORT);
        Activity picker = AppHost.launch(null);
        final MainActivity main = AppHost.follow(picker);
        assertNotNull("MLSPickerActivity starts MainActivity", main);

        final DoAppApplication app = (DoAppApplication) main.getApplication();
        // Start-up runs asynchronously, so the test waits up to 30 s for both the initialized
        // state and the login pager fragment before it reads the ext list.
        AppHost.waitFor("start-up", 30000, () -> app.getState().isInitialized()
                && main.getCurrentFragment() instanceof LoginDummyFragment);
        // The business name comes from the ext list served by the replacement server.
        assertEquals("Lakeside Realty", app.getState().getExtList().getString(com.obdaro.android.data.ExtListEnum.APP_BUSINESS_NAME));

        // "No, thanks": the map's first search, around the ext list's default location, shows listings.
        AppHost.toSearch(main);
        AppHost.firstSearch(main);
        // The search completes in the background; the test passes only once the listings manager
        // holds at least one listing.
        AppHost.waitFor("listings shown", 10000, () -> !app.getState().getListingsManager().getListings().isEmpty());
    }

    @Test
    public void superAppLogsInListsItsClientsAndStartsThePickedOne() throws Exception {
        AppHost.startServer(AppHost.PORT);
        // The DOAPP_LINK_ID meta-data is written into the shadowed package info before the launch,
        // so the launch below runs as the super app and opens the login dialog that the next lines
        // fill in.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
                .applicationInfo.metaData.putString("DOAPP_LINK_ID", DoAppApplication.SUPER_APP_LINK_ID);
        Activity picker = AppHost.launch(null);

        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) login.findViewById(R.id.debug_app_username)).setText("dev_user");
        ((EditText) login.findViewById(R.id.debug_app_password)).setText("DEV_PASSWORD_PLACEHOLDER");
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        final RecyclerView clients = (RecyclerView) picker.findViewById(R.id.my_recycler_view);
        // Rows appear only after the login answer arrives, so the test waits for more than one
        // row. The loop then picks the row whose text1 reads Westside Homes, and the last such row
        // if several match.
        AppHost.waitFor("the client list", 10000, () -> clients.getAdapter() != null && clients.getChildCount() > 1);
        android.view.View westside = null;
        for (int i = 0; i < clients.getChildCount(); i++) {
            TextView name = (TextView) clients.getChildAt(i).findViewById(android.R.id.text1);
            if (name != null && "Westside Homes".contentEquals(name.getText())) {
                westside = clients.getChildAt(i);
            }
        }
        assertNotNull("the user's clients are listed", westside);
        westside.performClick();

        MainActivity main = AppHost.follow(picker);
        assertNotNull("picking a client restarts the app", main);
        DoAppApplication app = (DoAppApplication) main.getApplication();
        // The restarted app takes the picked client's link id, and it is checked before that
        // client's start-up finishes.
        assertEquals("demo0002client0000000000000000002", app.getState().getLinkId());
        AppHost.waitFor("the client's start-up", 30000, () -> app.getState().isInitialized());
        assertTrue(app.getState().getExtList().getString(com.obdaro.android.data.ExtListEnum.APP_BUSINESS_NAME).contains("Westside"));
    }
}
