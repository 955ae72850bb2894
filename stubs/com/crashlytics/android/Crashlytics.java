// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics), the crash-report service the app
// reports to. No registry serves it and its service can't be reached from here, so this keeps the
// user, installation id and keys the app sets and writes reports to android.util.Log instead.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Crashlytics {

    private static final String TAG = "Crashlytics";
    private static final Crashlytics INSTANCE = new Crashlytics();

    private static final Map<String, String> keys = new LinkedHashMap<>();
    private static String userName;
    private static String installationId;
    private static String packageName;

    public static void start(Context context) {
        packageName = context.getPackageName();
        Log.i(TAG, "crash reports of " + packageName + " go to the log");
    }

    public static Crashlytics getInstance() {
        return INSTANCE;
    }

    public static void setUserName(String name) {
        userName = name;
    }

    public static void setApplicationInstallationIdentifier(String identifier) {
        installationId = identifier;
    }

    public static void setString(String key, String value) {
        synchronized (keys) {
            keys.put(key, value);
        }
    }

    public static void setInt(String key, int value) {
        setString(key, String.valueOf(value));
    }

    public static void setDouble(String key, double value) {
        setString(key, String.valueOf(value));
    }

    /** Writes a non-fatal report: the throwable with the user, installation and keys set so far. */
    public static void logException(Throwable throwable) {
        Log.e(TAG, "non-fatal in " + packageName + " " + describe(), throwable);
    }

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }

    /** Crashes the app on purpose, as the debug "force crash" setting asks. */
    public void crash() {
        throw new RuntimeException("Crash forced through Crashlytics " + describe());
    }

    private static String describe() {
        synchronized (keys) {
            return "[user=" + userName + ", installation=" + installationId + ", keys=" + keys + "]";
        }
    }
}
