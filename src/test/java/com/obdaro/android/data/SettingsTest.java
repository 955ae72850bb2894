/*
 * Checks that Settings reads the out-of-app notification interval as an index into
 * SliderPreference.values, stored under notificationsOutOfApp.
 */
package com.obdaro.android.data;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import com.obdaro.android.util.thirdparty.SliderPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SettingsTest {

    @Test
    public void theOutOfAppIntervalIsTheSliderChoiceStored() {
        Context context = RuntimeEnvironment.getApplication();
        // With nothing stored, the index defaults to 4.
        assertEquals(SliderPreference.values[4].second.longValue(), Settings.getNotificationsOutOfAppPref(context));

        // commit writes synchronously, so the next read sees index 1 and returns values[1].second.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("notificationsOutOfApp", 1).commit();
        assertEquals(SliderPreference.values[1].second.longValue(), Settings.getNotificationsOutOfAppPref(context));
    }
}
