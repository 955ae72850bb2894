package com.obdaro.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.obdaro.android.ui.LoginDummyFragment;
import com.obdaro.android.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start from its launcher, against the replacement server, to its default content. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherReachesTheLoginPagerOnAFirstRun() throws Exception {
        AppHost.startServer(AppHost.PORT);
        Activity picker = AppHost.launch(null);
        final MainActivity main = AppHost.follow(picker);
        assertNotNull("MLSPickerActivity starts MainActivity", main);

        final DoAppApplication app = (DoAppApplication) main.getApplication();
        AppHost.waitFor("start-up", 30000, () -> app.getState().isInitialized()
                && main.getCurrentFragment() instanceof LoginDummyFragment);
        assertTrue(app.getState().getExtList() != null);
    }
}
