/*
 * Reads and writes app preferences in the default SharedPreferences, returning a fixed default for
 * any key with no stored value and logging every value read or written at debug level.
 * Notification and debug switches are plain booleans. The out-of-app notification setting is
 * stored as an index into SliderPreference.values and turned into that entry's numeric interval.
 * The debug latitude and longitude are stored as text and parsed by getFloat. The four public key
 * constants have no accessors here.
 */
package com.obdaro.android.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obdaro.android.util.Log;
import com.obdaro.android.util.thirdparty.SliderPreference;

public class Settings {

	private static final String TAG = Settings.class.getSimpleName();

	public static final String KEY_DEBUG_CRASH_APP = "debugForceCrash";
	public static final String KEY_DEBUG_EMAIL_LOGS = "debugEmailLogs";
	public static final String KEY_DEBUG_RESET_LOGS = "debugResetLogs";
	public static final String KEY_DEBUG_UNBRAND_APP = "debugUnbrandApp";

	private static final String KEY_NOTIFICATIONS = "notifications";
	private static final boolean KEY_NOTIFICATIONS_DEF = true;

	private static final String KEY_NOTIFICATIONS_OUT_OF_APP = "notificationsOutOfApp";
	/**
	 * A position in SliderPreference.values, not an interval itself.
	 */
	private static final int KEY_NOTIFICATIONS_OUT_OF_APP_DEF = 4; //see SliderPreference

	private static final String KEY_NOTIFICATIONS_SOUND = "notificationsSound";
	private static final boolean KEY_NOTIFICATIONS_SOUND_DEF = true;

	private static final String KEY_NOTIFICATIONS_VIBRATE = "notificationsVibrate";
	private static final boolean KEY_NOTIFICATIONS_VIBRATE_DEF = true;

	private static final String KEY_DEBUG_MODE = "debug";
	private static final boolean KEY_DEBUG_MODE_DEF = false;

	private static final String KEY_DEBUG_LOCATION = "debugLocation";
	private static final boolean KEY_DEBUG_LOCATION_DEF = false;

	private static final String KEY_DEBUG_LATITUDE = "debugLatitude";
	private static final Float KEY_DEBUG_LATITUDE_DEF = 0F;

	private static final String KEY_DEBUG_LONGITUDE = "debugLongitude";
	private static final Float KEY_DEBUG_LONGITUDE_DEF = 0F;

	private static final String KEY_DEBUG_COLLECT_LOGS = "debugCollectLogs";
	private static final boolean KEY_DEBUG_COLLECT_LOGS_DEF = false;

	private static final String KEY_DEBUG_REMOVE_ADS = "debugRemoveAds";
	private static final boolean KEY_DEBUG_REMOVE_ADS_DEF = false;

	public static boolean getNotificationsPref(Context context) {
		Boolean pref = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_NOTIFICATIONS,
				KEY_NOTIFICATIONS_DEF);
		Log.d(TAG, "getNotificationsPref = " + pref);
		return pref;
	}

	public static long getNotificationsOutOfAppPref(Context context) {
		int pref = PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_NOTIFICATIONS_OUT_OF_APP,
				KEY_NOTIFICATIONS_OUT_OF_APP_DEF);
		// The stored int selects an array entry whose second element is the interval; with nothing
		// stored, entry 4 is read, and a stored position outside the array throws
		// ArrayIndexOutOfBoundsException.
		long interval = SliderPreference.values[pref].second.longValue();
		Log.d(TAG, "getNotificationsOutOfAppPref = " + pref + " (" + interval + ")");
		return interval;
	}

	public static boolean getNotificationsSoundPref(Context context) {
		boolean pref = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_NOTIFICATIONS_SOUND,
				KEY_NOTIFICATIONS_SOUND_DEF);
		Log.d(TAG, "getNotificationsSoundPref = " + pref);
		return pref;
	}

	public static boolean getNotificationsVibratePref(Context context) {
		Boolean pref = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_NOTIFICATIONS_VIBRATE,
				KEY_NOTIFICATIONS_VIBRATE_DEF);
		Log.d(TAG, "getNotificationsVibratePref = " + pref);
		return pref;
	}

	public static boolean getDebugPref(Context context) {
		Boolean pref = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_DEBUG_MODE, KEY_DEBUG_MODE_DEF);
		Log.d(TAG, "getDebugPref = " + pref);
		return pref;
	}

	public static boolean getDebugLocationPref(Context context) {
		boolean pref = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_DEBUG_LOCATION, KEY_DEBUG_LOCATION_DEF);
		Log.d(TAG, "getDebugLocationPref = " + pref);
		return pref;
	}

	public static Float getDebugLatitudePref(Context context) {
		Float pref = getFloat(context, KEY_DEBUG_LATITUDE, KEY_DEBUG_LATITUDE_DEF);
		Log.d(TAG, "getDebugLatitudePref = " + pref);
		return pref;
	}

	public static Float getDebugLongitudePref(Context context) {
		Float pref = getFloat(context, KEY_DEBUG_LONGITUDE, KEY_DEBUG_LONGITUDE_DEF);
		Log.d(TAG, "getDebugLongitudePref = " + pref);
		return pref;
	}

	public static boolean getDebugCollectLogsPref(Context context) {
		boolean pref = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_DEBUG_COLLECT_LOGS,
				KEY_DEBUG_COLLECT_LOGS_DEF);
		Log.d(TAG, "getDebugCollectLogsPref = " + pref);
		return pref;
	}

	/**
	 * Same key and default, but read from the SharedPreferences passed in rather than the default
	 * one for a context.
	 */
	public static boolean getDebugCollectLogsPref(SharedPreferences prefs) {
		boolean pref = prefs.getBoolean(KEY_DEBUG_COLLECT_LOGS, KEY_DEBUG_COLLECT_LOGS_DEF);
		Log.d(TAG, "getDebugCollectLogsPref = " + pref);
		return pref;
	}

	public static boolean getDebugRemoveAdsPref(Context context) {
		boolean pref = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_DEBUG_REMOVE_ADS,
				KEY_DEBUG_REMOVE_ADS_DEF);
		Log.d(TAG, "getDebugRemoveAdsPref = " + pref);
		return pref;
	}

	public static void setDebugPref(Context context, boolean status) {
		Log.d(TAG, "setDebugPref = " + status);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(KEY_DEBUG_MODE, status);
		// commit writes synchronously on the calling thread; its success flag is not checked.
		editor.commit();
	}

	private static Float getFloat(Context context, String key, float def) {
		// Read with getString, so a value stored under this key as a non-string type makes
		// getString throw ClassCastException.
		String valueS = PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
		// Stays null when the key is absent, so callers get null there, not def; def is returned
		// only for unparsable text, e.g. "abc" gives def while "12.5" gives 12.5.
		Float ret = null;
		if (valueS != null) {
			try {
				ret = Float.parseFloat(valueS);
			} catch (NumberFormatException ex) {
				ret = def;
				Log.w(TAG, "Not-a-float: " + valueS, ex);
			}
		}
		return ret;
	}

}
