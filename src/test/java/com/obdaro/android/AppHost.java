package com.obdaro.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.obdaro.android.ui.MLSPickerActivity;

import org.robolectric.Robolectric;

import java.io.File;
import java.net.BindException;
import java.util.concurrent.Callable;

import server.StubServer;

/**
 * One way for tests and the start command to run the app: the replacement web server on the port
 * the app's strings name, the launcher Intent on MLSPickerActivity, each activity that the app
 * starts, and the main looper turned while the app's own threads work.
 */
public final class AppHost {

    public static final int PORT = 8765;

    private AppHost() {
    }

    /** Starts the server once per JVM; an earlier test class's server keeps serving the port. */
    public static void startServer(int port) throws Exception {
        try {
            new StubServer(port, new File("stubs/server")).start();
        } catch (BindException alreadyServing) {
            // started by an earlier sandbox of this JVM
        }
    }

    /** Starts the launcher activity as Android does, with intent data when given. */
    public static Activity launch(String data) {
        // DoAppApplication ends the process on any uncaught exception; here that would end the
        // JVM of every test after it, so the exception is printed and the JVM goes on.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(org.robolectric.RuntimeEnvironment.getApplication(), MLSPickerActivity.class);
        if (data != null) {
            launcher.setData(android.net.Uri.parse(data));
        }
        return Robolectric.buildActivity(MLSPickerActivity.class, launcher).setup().get();
    }

    /** Runs the activity that {@code from} started last, as Android would; null when none. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Turns the main looper until the condition holds, or fails after the timeout. */
    public static void waitFor(String what, long timeoutMillis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** The centre of a search's bounds: latitude, longitude. */
    public static double[] centre(com.obdaro.android.data.LatLng[] bounds) {
        double lat = 0;
        double lng = 0;
        for (com.obdaro.android.data.LatLng corner : bounds) {
            lat += corner.getLatitude() / bounds.length;
            lng += corner.getLongitude() / bounds.length;
        }
        return new double[] {lat, lng};
    }

    /** Posts the body to the URL, as a browser or the other side of a chat would, and reads the answer. */
    public static String post(String url, String body) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(body.getBytes("UTF-8"));
        return new String(c.getInputStream().readAllBytes(), "UTF-8");
    }

    /** Robolectric's WebView loads no page: this one keeps what the app posts to it. */
    @org.robolectric.annotation.Implements(android.webkit.WebView.class)
    public static class PostedWebView extends org.robolectric.shadows.ShadowWebView {
        static String url;
        static String body;

        @org.robolectric.annotation.Implementation
        protected void postUrl(String url, byte[] postData) {
            PostedWebView.url = url;
            PostedWebView.body = new String(postData, java.nio.charset.StandardCharsets.UTF_8);
        }
    }
}
