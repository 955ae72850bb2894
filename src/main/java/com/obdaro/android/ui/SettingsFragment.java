/*
 * Shows the app's settings screen from an XML preference resource and adds or removes a debug
 * category depending on the stored debug flag. Debug-mode events from the bus rebuild or trim the
 * screen at runtime, and after a rebuild the debug button handlers are attached again. Every
 * shared-preference change is logged as JSON and republished on the bus as a settings event. Both
 * the preference listener and the bus subscription are set up in onAttach and undone in onDetach.
 */
package com.obdaro.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.obdaro.android.DoAppApplication;
import com.obdaro.android.R;
import com.obdaro.android.data.Settings;
import com.obdaro.android.data.events.DebugModeChangedEvent;
import com.obdaro.android.data.events.LogoutRequestEvent;
import com.obdaro.android.data.events.SettingsChangedEvent;
import com.obdaro.android.data.events.SubbrandingEvent;
import com.obdaro.android.util.DataUtils;
import com.obdaro.android.util.Log;
import com.obdaro.android.util.ShareUtil;
import com.squareup.otto.Subscribe;

import java.io.IOException;

public class SettingsFragment extends PreferenceListFragment implements
		SharedPreferences.OnSharedPreferenceChangeListener, PreferenceListFragment.OnPreferenceAttachedListener {
	private static final String TAG = SettingsFragment.class.getSimpleName();

	/**
	 * Bus handler for debug-mode toggles; it hands the work to the UI handler so the preference
	 * screen is only changed on the main thread.
	 */
	@Subscribe
	public void onDebugModeChangedEvent(DebugModeChangedEvent event) {
        Log.e(TAG, "Received onDebugModeChangedEvent()");

		final boolean debugMode = event.getDebugMode();
		getApp().getUiHandler().post(new Runnable() {
			@Override
			public void run() {
				// Events that arrive while the fragment is not resumed change nothing here.
				if (isResumed()) {
					if (debugMode) {
						showDebugSettings();
						// showDebugSettings inflates fresh preference objects, so the click
						// handlers set on the earlier ones are gone and must be attached again.
						attachDebugListeners();
					} else {
						hideDebugSettings();
					}
					// Forces the list to redraw after preferences were added or removed.
					getListView().invalidate();
				}
			}
		});
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Always inflates the full screen, debug category included; hideDebugSettings removes that
		// category again when debug mode is off.
		addPreferencesFromResource(R.xml.settings);
		DoAppApplication appContext = (DoAppApplication)getApp().getApplicationContext();
        boolean debugMode = Settings.getDebugPref(appContext);
		if (debugMode) {
			showDebugSettings();
		} else {
			hideDebugSettings();
		}
		// Runs in both modes; when the debug category was removed, each lookup below returns null
		// and that button is skipped.
		attachDebugListeners();
	}

	private void attachDebugListeners() {
		PreferenceManager pm = getPreferenceManager();
		// Each debug button is looked up by key, and the null checks keep the method working when
		// the debug category is absent.
		Preference resetButton = pm.findPreference("debugResetLogs");
		if (resetButton != null) {
			resetButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Clears the log file and confirms it with a short toast.
					Log.reset();
					Toast.makeText(getApp().getApplicationContext(), "Log File Reset", Toast.LENGTH_SHORT).show();
					return true;
				}
			});
		}

		// Debug log email button
		final Preference emailButton = pm.findPreference("debugEmailLogs");
		if (emailButton != null) {
			emailButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Email message with log file and state data as attachments
					Intent intent = ShareUtil
							.createEmailIntent(
									getActivity(),
									R.string.settings_debug_email_logs,
									new String[] { getString(R.string.debug_log_email) },
									"App Debug Report: " + getApp().getApplicationContext().getPackageName(),
									getApp().getState().getMetaData().print(),
									Log.getLogFile().getAbsoluteFile(), null);
					// Opens an email chooser whose body is the printed state metadata and whose
					// attachment is the current log file.
					startActivity(intent);

					return true;
				}

			});

		}

		// Unbrand button
		final Preference unbrandButton = pm.findPreference("debugUnbrandApp");
		if (unbrandButton != null) {
			unbrandButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Clears the branding agent first, then tells the UI branding is gone, then
					// forces a logout so the session restarts unbranded.
					getApp().getState().getSubbrandingManager().unsetAgent();
					postToBusForUi(new SubbrandingEvent(false, "Branding Removed"));
					postToBus(LogoutRequestEvent.createForceLogoutRequest());
					Toast.makeText(getApp().getApplicationContext(), "Branding Removed", Toast.LENGTH_SHORT).show();
					return true;
				}
			});
		}

		// Force Crash button
		final Preference crashAppButton = pm.findPreference("debugForceCrash");
		if(crashAppButton != null) {
			crashAppButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Toast.makeText(getApp().getApplicationContext(), "BOOM! Headshot...", Toast.LENGTH_SHORT).show();

					// Deliberately crashes the app through Crashlytics, used to test crash
					// reporting.
					Crashlytics.getInstance().crash();
					return true;
				}
			});
		}

	}




	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Wraps the changed preferences and key in one event for the bus.
		Object o = new SettingsChangedEvent(sharedPreferences, key);
		try {
			// The JSON form is only for the log line; if serialization throws, a shorter message
			// is logged and the event is still posted.
			Log.d("BUS", "Posting " + o.getClass().getSimpleName() + ": " + DataUtils.getObjectMapper().writeValueAsString(o));
		} catch (IOException e) {
			Log.d("BUS", "Posting " + o.getClass().getSimpleName() + ": JSON Failed - " + e.getMessage());
		}
		postToBus(o);
	}

	@Override
	public void onPreferenceAttached(PreferenceScreen root, int xmlId) {
	}

	@Override
	public void onAttach(Activity activity) {
		// Registers with the default shared preferences and with the bus; onDetach undoes both
		// before calling super.
		super.onAttach(activity);
		Context context = getApp().getApplicationContext();
		getPreferenceManager();
		PreferenceManager.getDefaultSharedPreferences(context)
				.registerOnSharedPreferenceChangeListener(this);
		Log.e("BUS", "Registering " + SettingsFragment.class.getSimpleName());
		register(this);
	}

	@Override
	public void onDetach() {
		// Unregisters from the bus first so no events reach the fragment while it is detaching.
		unregister(this);
		Context context = getApp().getApplicationContext();
		getPreferenceManager();
		PreferenceManager.getDefaultSharedPreferences(context)
				.unregisterOnSharedPreferenceChangeListener(this);
		super.onDetach();
	}

	private void showDebugSettings() {
		PreferenceScreen prefScreen = getPreferenceScreen();
		// Clears the screen and reloads the whole XML, which brings back the debug category that
		// hideDebugSettings may have removed.
		prefScreen.removeAll();
        addPreferencesFromResource(R.xml.settings);
	}

	private void hideDebugSettings() {
		PreferenceScreen prefScreen = getPreferenceScreen();

		// Returns null once the category has been removed, so calling this twice does nothing the
		// second time.
		PreferenceGroup debugPref = (PreferenceGroup)findPreference("category_debug");

		if (prefScreen != null && debugPref != null) {
			prefScreen.removePreference(debugPref);
		}
	}
}
