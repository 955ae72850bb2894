/*
 * Collects static helpers used across the app: map bounds from a mileage radius, bus log lines
 * built from the call stack and the event as JSON, dp-to-pixel and colour conversions, SHA-1 and
 * MD5 hex digests, terms-agreement and network checks, stream reading, AsyncTask launching and
 * Bundle building. The only shared state is the cached version name, version code and package
 * name, which cachePhoneProperties fills from a Context. Every other method works only on its
 * arguments and platform calls.
 */
package com.obdaro.android.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.TypedValue;

import com.obdaro.android.DoAppApplication;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

public class Utils {

    public final static String IS_APPS_FIRST_RUN_PREF_KEY = "IS_APPS_FIRST_RUN_PREFERENCE_KEY";
    /**
     * Key under which setHasAgreedToTerms stores true in the calling activity's own preferences;
     * hasAgreedToTerms reads it with a default of false.
     */
    public final static String AGREED_TO_TERMS_PREF_KEY = "AGREED_TO_TERMS_PREF_KEY";

    private static final String TAG = Utils.class.getSimpleName();

    /**
     * Filled only by cachePhoneProperties; until it runs, getAppVersion and getPackageName return
     * null and getAppVersionCode returns -1, the same value used when the package lookup fails.
     */
    private static String APP_VERSION = null;
    private static int APP_VERSION_CODE = -1;
    private static String PACKAGE_NAME = null;

    private static final float MILES_PER_DEGREE_LAT_MAX = 69.407f; // At north pole
    private static final float MILES_PER_DEGREE_LAT_MIN = 68.703f; // At equator
    /**
     * The single factor getDegreesLatitude divides by; for example 6.9 miles gives 0.1 degree.
     */
    private static final float MILES_PER_DEGREE_LAT = 69.0f;

    /**
     * All members are static, so the private constructor keeps the class from being instantiated.
     */
    private Utils() {
    }

    /**
     * Each constant holds a store URL prefix, returned by getMarketUrl, that ends in a query
     * parameter awaiting a value appended by the caller.
     */
    public enum Distribution {
        GOOGLE("market://details?id="),
        AMAZON("http://www.amazon.com/gp/mas/dl/android?p=");

        private String marketUrl;
        private Distribution(String iMarketUrl){
            marketUrl = iMarketUrl;
        }

        public String getMarketUrl() {
            return marketUrl;
        }

        /**
         * Matches exact, case-sensitive constant names, so a lowercase or unknown name falls back
         * to GOOGLE; a null iName throws NullPointerException at the equals call.
         */
        public static Distribution fromName(String iName) {
            final Distribution[] distributions = Distribution.values();
            for (Distribution distribution : distributions) {
                if(iName.equals(distribution.name())) {
                    return distribution;
                }
            }
            return GOOGLE;
        }
    }

    public static float getDegreesLatitude(float miles) {
        return miles / MILES_PER_DEGREE_LAT;
    }

    /**
     * Uses 69 miles per degree for both latitude and longitude.
     */
    public static LatLngBounds createLatLngBounds(LatLng center, float miles) {
        // The same degree offset is applied to both axes, so a 69-mile radius around (40, -75)
        // gives SW (39, -76) and NE (41, -74).
        float degreesLat = getDegreesLatitude(miles);
        LatLng sw = new LatLng(center.latitude - degreesLat, center.longitude - degreesLat);
        LatLng ne = new LatLng(center.latitude + degreesLat, center.longitude + degreesLat);
        return new LatLngBounds(sw, ne);
    }

    /**
     * Generate a bus message that might include the code path to where the bus was posted from.  Only dev and super
     * apps include the source path and the event as json.
     * @param iEvent The object that is posted to the bus
     * @return A string that should be added to the bus logs
     */
    public static String getBusLogLine(DoAppApplication iApplication, Object iEvent) {
        final String noSrcMsg = "<unknown source>";
        final String unparsedJsonMsg = "<unparsed json>";

        // If this is NOT an internal dev build get out
        if ( !( iApplication.isDevApp() || iApplication.isSuperApp() ) ) {
            // Builds that are neither dev nor super skip the stack walk and serialisation,
            // returning placeholders such as "MyEvent <unparsed json> > <unknown source>".
            return iEvent.getClass().getSimpleName() + " " + unparsedJsonMsg + " > " + noSrcMsg;
        }

        String srcPath = noSrcMsg;
        String jsonMsg = unparsedJsonMsg; // Get this from the iEvent

        // Populate the src path
        try {
            String sep = "";
            // Reset to empty so the path is built by appending; if the walk throws midway, the
            // part appended so far is kept.
            srcPath = "";
            // Get execution stack trace
            StackTraceElement[] stacks = Thread.currentThread().getStackTrace();
            // traverse stacks in reverse order, keep only application frames,
            // skipping getBusLogLine and postToBus.
            for ( int i = stacks.length - 1; i >= 0; i-- ) {
                String className = stacks[ i ].getClassName();
                String methodName = stacks[ i ].getMethodName();

                // Only frames whose class name contains the app package are kept, each reduced to
                // SimpleClass.method; walking from the last frame puts the outermost caller first,
                // e.g. "MainActivity.onCreate > Loader.load".
                if ( className.contains("com.obdaro.android") &&
                        !( "getBusLogLine".equals( methodName ) ||
                                "postToBus".equals( methodName ) ) ) {
                    srcPath += sep + className.substring( className.lastIndexOf( '.' ) + 1 ) + "." + stacks[ i ].getMethodName();
                    sep = " > ";
                }
            }
        } catch (Exception ignored) { }

        // Populate the json
        try {
            // If serialisation throws, the placeholder stays, so an event that cannot be written
            // as JSON still yields a line.
            jsonMsg = DataUtils.getObjectMapper().writeValueAsString( iEvent );
        } catch (Exception ignored) { }

        return iEvent.getClass().getSimpleName() + " " + jsonMsg + " > " + srcPath;
    }

    /**
     * Transform the given dp to Pixel with reference to the context in which this method
     * called
     *
     * @param dp      value in Density Independent Pixel
     * @param context context to be used
     * @return pixel value corresponding to the given DP
     */
    public static final float dpToPx(float dp, Context context) {
        // A null context yields 0 rather than throwing; otherwise dp is scaled by the display
        // density, e.g. 10 dp at density 2.0 gives 20 px.
        if (context != null) {
            Resources resources = context.getResources();
            DisplayMetrics metrics = resources.getDisplayMetrics();
            float px = android.util.TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
            return px;
        } else {
            return 0f;
        }
    }

    public static String base64(String s) {
        String encoded = "";
        try {
            // Bytes in the platform default charset are Base64-encoded without line breaks, then
            // URL-encoded so '+', '/' and '=' become percent escapes, e.g. "a" becomes "YQ==" and
            // then "YQ%3D%3D"; if encoding throws, the empty string is returned.
            encoded = URLEncoder.encode(Base64.encodeToString((s.getBytes()), Base64.NO_WRAP), "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return encoded;
    }

    public static String toHex(double color0to1) {
        // toHexString adds no zero padding, so 0.0 gives "0" and 0.05 (12.75 rounds to 13) gives
        // "d".
        return Integer.toHexString(toOctet(color0to1));
    }

    public static int toOctet(double color0to1) {
        // Maps 0..1 onto 0..255 by rounding, e.g. 0.5 gives 128 since 127.5 rounds up; values
        // outside 0..1 pass through unclamped, so 1.2 gives 306.
        return (int) Math.round(color0to1 * 255);
    }

    public static int rgba(double r, double g, double b, double a) {
        // The arguments arrive as r, g, b, a, but Color.argb takes alpha first, hence the
        // reordering.
        return Color.argb(Utils.toOctet(a),
                          Utils.toOctet(r),
                          Utils.toOctet(g),
                          Utils.toOctet(b));
    }

    public static int rgb(double r, double g, double b) {
        return Color.rgb(Utils.toOctet(r),
                         Utils.toOctet(g),
                         Utils.toOctet(b));
    }

    /**
     * Generates a sha1 hash of the given string
     */
    public static String sha1(String s) {
        String sha1 = null;
        StringBuffer sb = new StringBuffer();

        MessageDigest sha;
        try {
            // If SHA-1 or the UTF-8 charset is unavailable, the method returns null instead of
            // throwing.
            sha = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e1) {
            return sha1;
        }

        try {
            sha.update(s.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return sha1;
        }

        byte[] digest = sha.digest();
        for (byte ch : digest) {
            // Masking with 0xFF turns negative bytes into 0..255, and a zero is prepended to
            // values under 16 so each byte gives exactly two hex digits, 40 characters for the
            // 20-byte digest.
            String h = Integer.toHexString(ch & 0xFF);
            if (h.length() < 2) {
                sb.append("0");
            }
            sb.append(h);
        }

        sha1 = sb.toString();
        return sha1;
    }

    /**
     * Generates a md5 hash of the given string
     */
    public static String md5(final String s) {
        String md5 = null;
        if (null == s) {
            return null;
        }

        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.reset();
            // Uses the platform default charset, whereas sha1 encodes its input as UTF-8.
            digest.update(s.getBytes());
            byte[] a = digest.digest();

            // Signum 1 reads the digest as a positive number; a digest starting with byte 0x0a
            // gives 31 hex digits and the loop below prepends one '0'.
            md5 = (new BigInteger(1, a)).toString(16);

            // BigInteger drops leading zeros; pad back to 32 characters
            while (md5.length() < 32) {
                md5 = "0" + md5;
            }
        } catch (NoSuchAlgorithmException e) {
            Log.d(TAG, "No MD5 algorithm");
            return null;
        }

        return md5;
    }

    public static boolean hasAgreedToTerms(Activity activity) {
        // getPreferences is scoped to the activity's class, so the flag is only seen when read
        // through the same activity class that set it.
        SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
        return preferences.getBoolean(AGREED_TO_TERMS_PREF_KEY, false);
    }

    public static void setHasAgreedToTerms(Activity activity) {
        SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean(AGREED_TO_TERMS_PREF_KEY, true);
        // commit writes synchronously, so the flag is stored before this method returns.
        edit.commit();
    }

    public static String getCarrier() {
        return Build.BRAND;
    }

    public static boolean isWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network, as when offline, makes both isWifi and isMobile false; so does a
        // connection of any other type.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isMobile(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * Converts the given {@link InputStream} to a {@link String}.
     *
     * @param is {@link InputStream} to be converted to {@link String}.
     * @return {@link String} representation of the given {@link InputStream}.
     * @throws IOException
     */
    public static String readStringFromStream(InputStream is) throws IOException {
        String s = "";

        // A null stream yields an empty string instead of an error.
        if (is != null) {
            Writer writer = new StringWriter();

            char[] buffer = new char[1024];
            try {
                // Decodes as UTF-8 in 1024-character chunks; the finally closes the given stream
                // even when a read throws.
                Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } finally {
                is.close();
            }

            s = writer.toString();
        }
        return s;
    }

    /**
     * Must run before the getters below are relied on; each setter catches its own failure, so one
     * lookup failing does not stop the others.
     */
    public static void cachePhoneProperties(Context ctx) {
        setAppVersion(ctx);
        setAppVersionCode(ctx);
        setPackageName(ctx);
    }

    private static void setAppVersion(Context ctx) {
        try {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            APP_VERSION = pInfo.versionName;
        } catch (Exception e) {
            // Any failure, such as the package lookup throwing, stores "Unknown" rather than
            // leaving null.
            APP_VERSION = "Unknown";
        }
    }

    private static void setAppVersionCode(Context ctx) {
        try {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            APP_VERSION_CODE = pInfo.versionCode;
        } catch (Exception e) {
            APP_VERSION_CODE = -1;
        }
    }

    private static void setPackageName(Context ctx) {
        try {
            PACKAGE_NAME = ctx.getPackageName();
        } catch (Exception e) {
            PACKAGE_NAME = "com.obdaro.android";
        }
    }

    public static String getAppVersion() {
        return APP_VERSION;
    }

    public static int getAppVersionCode() {
        return APP_VERSION_CODE;
    }

    public static String getPackageName() {
        return PACKAGE_NAME;
    }

    public static String getPhoneModel() {
        return Build.MODEL;
    }

    /**
     * Execute an async task with respect to platform version
     *
     * @param task   Task to be executed
     * @param params Input parameters for the task
     * @return {@link AsyncTask} that is currently running
     */
    @SuppressLint("NewApi")
    public static <T> AsyncTask<T, ?, ?> execute(AsyncTask<T, ?, ?> task,
                                                 T... params) {
        // executeOnExecutor with THREAD_POOL_EXECUTOR lets tasks run concurrently instead of
        // through the serial queue plain execute uses on newer releases; it does not exist before
        // Honeycomb, hence the branch and the NewApi suppression.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    params);
        } else {
            return task.execute(params);
        }
    }

    /**
     * Create Arguments bundle from the given Pairs
     */
    @SuppressWarnings("unchecked")
    public static Bundle createArguments(Pair<String, ?>... argPairs) {
        Bundle args = new Bundle();
        for (Pair<String, ?> pair : argPairs) {
            // Tests run in order, so Boolean, Integer and String get typed puts before the
            // Serializable branch that all three would also match; a null value or any other type
            // is skipped silently.
            if (pair.second instanceof Boolean) {
                args.putBoolean(pair.first, (Boolean) pair.second);
            } else if (pair.second instanceof Integer) {
                args.putInt(pair.first, (Integer) pair.second);
            } else if (pair.second instanceof String) {
                args.putString(pair.first, (String) pair.second);
            } else if (pair.second instanceof Serializable) {
                args.putSerializable(pair.first, (Serializable) pair.second);
            }
        }
        return args;
    }

    /**
     * Gives true if the given {@link String} is a valid email address.
     */
    public static boolean isValidEmailAddress(String email) {
        if (email == null || email.length() == 0)
            return false;
        final Pattern pattern = Pattern.compile("^([a-zA-Z0-9_.-])+@([a-zA-Z0-9_.-])+\\.([a-zA-Z])+([a-zA-Z])+");
        return pattern.matcher(email).matches();
    }
}
