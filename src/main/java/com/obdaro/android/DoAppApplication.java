/*
 * Sets up the process-wide services every screen relies on, then answers configuration questions
 * for the rest of the app. onCreate runs a fixed order: it starts two looper threads and waits for
 * their handlers, creates the event bus, picks a cache directory, builds AppState, configures the
 * image loader, and starts crash reporting. Whether this is a dev build is read once from the
 * signing certificate and cached in the static IS_DEV, which the static crash-reporting helpers
 * also read. Distribution, link id and debug login URL all come from manifest meta-data.
 */
package com.obdaro.android;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.crashlytics.android.Crashlytics;
import com.obdaro.android.data.search.AppMetaData;
import com.obdaro.android.ui.MLSPickerActivity;
import com.obdaro.android.util.Log;
import com.obdaro.android.util.Utils;
import com.nostra13.universalimageloader.cache.disc.impl.TotalSizeLimitedDiscCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.CountDownLatch;

import javax.security.auth.x500.X500Principal;

public class DoAppApplication extends Application {
    private static final String TAG = DoAppApplication.class.getSimpleName();
    /**
     * Three states: null means the signature has not been checked yet. checkDevSignature replaces
     * null with true or false, and the static helpers below unbox it, so they must run only after
     * that check.
     */
    private static Boolean IS_DEV = null;

    public static final String CRASH_RECOVERY_FLAG = "CRASH_RECOVERY";

    private static final String META_DATA_LINK_ID_KEY = "DOAPP_LINK_ID";
    private static final String META_DATA_DISTRIBUTION_KEY = "DOAPP_DISTRIBUTION";
    public static final String SUPER_APP_LINK_ID = "255fb970d84a0cbcca778c94eee6541e";

    /**
     * bgHandler and animationHandler each run on their own looper thread started in initHandlers,
     * while uiHandler is bound to the thread that calls onCreate.
     */
    private Handler bgHandler;
    private Handler uiHandler;
    private Handler animationHandler;
    private AppState state;
    private Bus bus;
    private File cacheDir;

    private static final String PREFKEY_DEBUG_USERNAME = "PREFKEY_DEBUG_USERNAME";
    private static final String PREFKEY_DEBUG_PASSWORD = "PREFKEY_DEBUG_PASSWORD";

    public static final String PREFS_SESSION = "PREFS_SESSION";
    public static final String PREFS_APP = "PREFS_APP";
    public static final String PREFS_FEEDBACK = "PREFS_FEEDBACK";
    public static final String PREFS_SEARCH = "PREFS_SEARCH";
    public static final String PREFS_LISTINGS = "PREFS_LISTINGS";
    public static final String PREFS_SUBBRANDING = "PREFS_SUBBRANDING";
    public static final String PREFS_EXT_LIST = "PREFS_EXT_LIST";

    @Override
    @SuppressLint("NewApi")
    public void onCreate(){
        // Runs first and blocks until both background handlers exist, so getBgHandler and
        // getAnimationHandler return non-null once onCreate has finished.
        initHandlers();
        // ThreadEnforcer.ANY lets this bus be posted to from any thread, unlike buses guarded by a
        // handler-bound enforcer.
        bus = new Bus(ThreadEnforcer.ANY);

        // use the internal cache directory, falling back to the external one
        cacheDir = super.getCacheDir();
        // Falls back to external storage only when the internal cache directory is null and
        // external media is mounted. Otherwise cacheDir can stay null, and getCacheDir returns
        // that null.
        if (cacheDir == null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            cacheDir = getExternalCacheDir();
        }

        state = new AppState(this);

        initImageLoader();

        // This call goes through isDevApp, which fills IS_DEV from the signature. That is why it
        // must come before the unboxing check on the next line.
        initializeCrashHandler();

        // The restart handler is installed only for non-dev builds, so dev builds keep the
        // platform's default crash behaviour.
        if (!IS_DEV) {
            final Thread.UncaughtExceptionHandler defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
            Thread.UncaughtExceptionHandler _unCaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable ex) {
                    Log.e("UncaughtExceptionHandler", thread.getName() + ": " + ex.getMessage(), ex);
                    // Schedules MLSPickerActivity to launch right away, with CRASH_RECOVERY_FLAG
                    // set, so the app reopens after the process exits. FLAG_CANCEL_CURRENT
                    // replaces any pending intent left from an earlier crash.
                    Intent intent = new Intent(getApplicationContext(), MLSPickerActivity.class);
                    intent.putExtra(CRASH_RECOVERY_FLAG, true);
                    PendingIntent pending = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                    AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    //noinspection ResourceType
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis(), pending);
                    // The exception is reported before System.exit because nothing runs after the
                    // process exits.
                    logCrashHandlerException(ex);
                    System.exit(2);
                    defaultUEH.uncaughtException(thread, ex);
                }
            };
            Thread.setDefaultUncaughtExceptionHandler(_unCaughtExceptionHandler);
        }

        Log.init(this);

        // turn on devtools for the webviews (dev and super app only)
        if (isDevApp() || isSuperApp()) {
            // WebView debugging requires API 19 (KITKAT) or later.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        super.onCreate();
    }

    /**
     * Returns an empty string, not null, when no debug username has been stored.
     */
    public String getDebugAppUsername() {
        SharedPreferences preferences = getBaseContext().getSharedPreferences(PREFS_APP, 0);
        return preferences.getString(PREFKEY_DEBUG_USERNAME, "");
    }

    public String getDebugAppPassword() {
        SharedPreferences preferences = getBaseContext().getSharedPreferences(PREFS_APP, 0);
        return preferences.getString(PREFKEY_DEBUG_PASSWORD, "");
    }

    public void setDebugAppUsername(String username) {
        SharedPreferences preferences = getBaseContext().getSharedPreferences(PREFS_APP, 0);
        SharedPreferences.Editor prefsEditor = preferences.edit();
        prefsEditor.putString(PREFKEY_DEBUG_USERNAME, username);
        // commit writes synchronously, so the value is on disk before this setter returns.
        prefsEditor.commit();
    }

    public void setDebugAppPassword(String password) {
        SharedPreferences preferences = getBaseContext().getSharedPreferences(PREFS_APP, 0);
        SharedPreferences.Editor prefsEditor = preferences.edit();
        prefsEditor.putString(PREFKEY_DEBUG_PASSWORD, password);
        prefsEditor.commit();
    }

    public String getDebugAppLoginUrl() {
        return getManifestMetaData("DEBUG_APP_LOGIN_URL");
    }

    /**
     * Dev builds never start Crashlytics. Every static helper below skips its calls under the same
     * IS_DEV rule.
     */
    private void initializeCrashHandler() {
        if (!isDevApp()) {
            Crashlytics.start(this);
            setCrashHandlerMetadata(getState().getMetaData());
        }
    }

    /**
     * Null or empty names are reported as "Unknown User", so the crash report never carries a
     * blank user.
     */
    public static void setCrashHandlerUsername(String username) {
        final String defaultValue = "Unknown User";
        if (!IS_DEV) {
            if (username != null && !username.equals("")) {
                Crashlytics.setUserName(username);
            } else {
                Crashlytics.setUserName(defaultValue);
            }
        }
    }

    /**
     * Copies device, app, agent and location fields from AppMetaData into crash-report keys. It is
     * also called at startup with AppState's metadata, so AppState must be built first.
     */
    public static void setCrashHandlerMetadata(AppMetaData md) {
        if (!IS_DEV) {
            Crashlytics.setApplicationInstallationIdentifier(md.getUniqueDeviceId());
            Crashlytics.setString("uniqueDeviceId", md.getUniqueDeviceId());
            Crashlytics.setString("appId", md.getAppId());
            Crashlytics.setString("appVersion", md.getAppVersion());
            Crashlytics.setInt("appVersionCode", md.getAppVersionCode());
            Crashlytics.setString("osVersion", md.getOsVersion());
            Crashlytics.setString("device", md.getDeviceType());
            Crashlytics.setString("model", md.getDeviceModel());
            Crashlytics.setString("brandedToId", md.getAgentId());
            Crashlytics.setString("brandedTo", md.getAgentCode());
            Crashlytics.setString("language", md.getLanguage());
            Crashlytics.setDouble("latitude", md.getLatitude());
            Crashlytics.setDouble("longitude", md.getLongitude());
        }
    }

    public static void logCrashHandlerException(Throwable ex) {
        if (!IS_DEV) {
            Crashlytics.logException(ex);
        }
    }

    /**
     * RGB_565 uses 2 bytes per pixel instead of 4, and power-of-two sampling shrinks large images
     * by factors of 2. The disc cache is capped at 25 * 1024 * 1024 = 26,214,400 bytes and 100
     * files. Five threads decode at once, and only one size of each image is kept in memory.
     */
    private void initImageLoader(){
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(new DisplayImageOptions.Builder()
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                        .cacheOnDisc(true)
                        .displayer(new FadeInBitmapDisplayer(500))
                        .build())
                .threadPoolSize(5)
                .denyCacheImageMultipleSizesInMemory()
                .discCache(new TotalSizeLimitedDiscCache(StorageUtils.getCacheDirectory(this), 25 * 1024 * 1024))
                .discCacheSize(25 * 1024 * 1024)
                .discCacheFileCount(100)
                .build();
        ImageLoader.getInstance().init(config);
    }

    private void initHandlers(){
        uiHandler = new Handler();
        // A count of 2 means one countDown from each looper thread. await returns only after both
        // handlers have been assigned.
        final CountDownLatch initBgHandler = new CountDownLatch(2);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Looper.prepare must run before new Handler() on a non-main thread, otherwise the
                // Handler constructor throws. Looper.loop then blocks this thread and processes
                // messages for as long as the looper runs.
                Looper.prepare();
                bgHandler = new Handler();
                initBgHandler.countDown();
                Looper.loop();
            }
        }).start();

        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                animationHandler = new Handler();
                initBgHandler.countDown();
                Looper.loop();
            }
        }).start();

        try {
            initBgHandler.await();
        } catch (InterruptedException e) {
            Log.e(TAG, "Give up, could not initialize background threads.");
        }
    }

    @Override
    public void onLowMemory (){
        super.onLowMemory();
        // Clears only the in-memory bitmap cache. Images on disc stay cached.
        ImageLoader uil = ImageLoader.getInstance();
        uil.clearMemoryCache();
        System.gc();
        Log.e(TAG, "App is low on memory, attempting to correct the issue.");
    }

    @Override
    public void onTerminate() {
        // getState can be null here if onCreate never reached the AppState construction.
        if (getState() != null) {
            getState().uninitialize();
        }
        // Only the background looper is stopped here. The animation looper thread is left running.
        if (bgHandler != null) {
            bgHandler.getLooper().quit();
        }
        super.onTerminate();
    }

    public AppState getState(){
        return state;
    }

    public Bus getBus(){
        return bus;
    }

    @Override
    public File getCacheDir(){
        return cacheDir;
    }

    public Handler getUiHandler(){
        return uiHandler;
    }

    public Handler getBgHandler(){
        return bgHandler;
    }

    public Handler getAnimationHandler() {
        return animationHandler;
    }

    public Utils.Distribution getDistributionFromManifest() {
        return Utils.Distribution.fromName(getManifestMetaData(META_DATA_DISTRIBUTION_KEY));
    }

    public String getLinkIdFromManifest() {
        return getManifestMetaData(META_DATA_LINK_ID_KEY);
    }

    /**
     * The signature is checked on the first call only, and later calls return the cached IS_DEV.
     */
    public boolean isDevApp() {
        return IS_DEV == null ? checkDevSignature() : IS_DEV;
    }

    /**
     * A build counts as the super app when its manifest link id equals SUPER_APP_LINK_ID. A
     * missing link id is null, which makes equals return false.
     */
    public boolean isSuperApp(){
        return DoAppApplication.SUPER_APP_LINK_ID.equals(getLinkIdFromManifest());
    }

    /**
     * With no argument, the URL uses this app's own package. Otherwise only the first argument is
     * used and any extra ones are ignored. The market URL prefix comes from the distribution held
     * by AppState.
     */
    public String getMarketUrl(String ... packageName) {
        String pkg = getPackageName();
        if (packageName.length != 0) {
            pkg = packageName[0];
        }
        return getState().getDistribution().getMarketUrl() + pkg;
    }

    /**
     * For "com.obdaro.android.realestate.abc.xyz", the rest is "abc.xyz" and "xyz" is returned. It
     * returns null for other packages or for fewer than two segments after the root.
     */
    public String getExternalSubbrandingClientId() {
        String fullPackage = getPackageName();
        String clientId = null;
        final String rootPkg = "com.obdaro.android.realestate";
        if (fullPackage.startsWith(rootPkg)) {
            String clientPkg = fullPackage.substring(rootPkg.length());
            // Removes the dot left over after cutting the root prefix, so split does not produce
            // an empty first segment.
            if (clientPkg.startsWith(".")) {
                clientPkg = clientPkg.substring(1);
            }
            String[] parts = clientPkg.split("\\.");
            if (parts.length >= 2) {
                clientId = parts[1];
            }
        }
        return clientId;
    }

    private boolean checkDevSignature() {
        try {
            // A build counts as dev when its first signing certificate's subject equals the
            // standard Android debug-keystore name.
            X500Principal debugDn = new X500Principal("CN=Android Debug,O=Android,C=US");
            PackageInfo pkgInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            Signature raw = pkgInfo.signatures[0];

            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(raw.toByteArray()));
            IS_DEV = cert.getSubjectX500Principal().equals(debugDn);

        } catch (Exception e) {
            Log.e(TAG, "Failed to acquire app signature");
            IS_DEV = false;
        }
        return IS_DEV;
    }

    /**
     * Returns null when the key is absent, when the manifest has no meta-data, or when the lookup
     * throws. Callers such as getDistributionFromManifest pass that null straight on.
     */
    private String getManifestMetaData(String key) {
        String appId = null;
        String packageName = getPackageName();
        PackageManager pm = getPackageManager();
        try {
            ApplicationInfo ai = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            Bundle md = ai.metaData;
            if (md != null) {
                appId = md.getString(key);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to get meta data from manifest: " + key, e);
        }
        return appId;
    }
}
