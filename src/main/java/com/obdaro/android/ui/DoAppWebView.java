/*
 * A WebView subclass that sends page events to one replaceable callback and hands special link
 * schemes to other apps. It reports a page as failed when the page does not finish within a fixed
 * time, and it exposes a small JavaScript bridge. Construction runs init, which installs an empty
 * callback, the bridge objects and a timeout-aware client, so every later event path can
 * dereference the callback. Link clicks pass through shouldOverrideUrlLoading, which maps a URL
 * prefix to an intent or defers to the callback. JSON bodies can be posted through the WebView
 * itself or through an external HTTP client, whose cookies are copied into the WebView before the
 * response HTML is loaded.
 */
package com.obdaro.android.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obdaro.android.R;
import com.obdaro.android.util.DataUtils;
import com.obdaro.android.util.Log;
import com.obdaro.android.util.ShareUtil;
import com.obdaro.android.util.Utils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

@SuppressLint("SetJavaScriptEnabled")
public class DoAppWebView extends WebView {


    /**
     * Thirty seconds; the timeout client's background task sleeps this long before deciding
     * whether the page load has stalled.
     */
    public static final long TIMEOUT_IN_MILLIS = 30000;
    private static final String TAG = DoAppWebView.class.getSimpleName();
    /**
     * Local asset URLs, which WebView resolves against the app's assets folder.
     */
    public static final String ASSET_404_URL = "file:///android_asset/404.html";
    public static final String ASSET_PROTOCOL = "file:///android_asset/";

    /**
     * List entry pairing a label with a drawable resource id; toString returns the label because
     * ArrayAdapter renders items through toString.
     */
    private static class Item {
        public final String text;
        public final int icon;
        public Item(String text, Integer icon) {
            this.text = text;
            this.icon = icon;
        }
        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * URL schemes recognised on link clicks; each constant holds the scheme text without the
     * colon, and NONE, with an empty scheme, is the fallback when no other prefix matches.
     */
    private enum WebViewProtocols {
        NONE(""),
        TEL("tel"),
        CELL("cell"),
        PHONE("phone"),
        EMAIL("email"),
        MAIL("mailto"),
        MAP("map"),
        URL("url"),
        HTTP("http"),
        HTTPS("https")
        ;
        private static final String PROTOCOL_DIVIDER = ":";
        /**
         * Search order used by getProtocol; NONE is left out, so it is only ever returned as the
         * fallback.
         */
        private static final WebViewProtocols[] VALID_VALUES = new WebViewProtocols[] {
            TEL,
            CELL,
            PHONE,
            MAIL,
            EMAIL,
            MAP,
            URL,
            HTTP,
            HTTPS
        };
        public static WebViewProtocols[] validValues() {
            return VALID_VALUES;
        }
        public static WebViewProtocols getProtocol(String url) {
            for (WebViewProtocols protocol : validValues()) {
                if (protocol.matches(url)) {
                    return protocol;
                }
            }
            return NONE;
        }
        private final String protocol;
        WebViewProtocols(String iProtocol) {
            protocol = iProtocol;
        }
        /**
         * Case-sensitive prefix test, so "TEL:123" matches nothing and ends up as NONE.
         */
        public boolean matches(String url) {
            return url.startsWith(protocol + PROTOCOL_DIVIDER);
        }
        /**
         * Strips the scheme and colon, so "tel:123" yields "123" and "map:Main St" yields "Main
         * St"; for NONE it drops only the first character, a value the click handler never uses.
         */
        public String getData(String url) {
            return url.substring(protocol.length() + PROTOCOL_DIVIDER.length());
        }

    }


    /**
     * Receiver of every forwarded page event; setCallback keeps it non-null by substituting the
     * empty implementation.
     */
    private DoAppWebViewCallback callback;

    /**
     * Chrome client that mirrors load progress into the hosting activity's progress indicator and
     * the callback, and logs page console output.
     */
    public static class DoAppWebViewChromeClient extends WebChromeClient {

        private final Activity activity;
        private final DoAppWebView webView;

        public DoAppWebViewChromeClient(Activity iActivity, DoAppWebView iWebView) {
            activity = iActivity;
            webView = iWebView;
        }

        @Override
        public void onProgressChanged(WebView view, int progress) {
            // WebView reports 0 to 100 while Activity.setProgress uses 0 to 10000, so a progress
            // of 45 becomes 4500.
            activity.setProgress(progress * 100);
            webView.callback.onProgressChanged(view, progress);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            Log.d(DoAppWebView.TAG + " JS", consoleMessage.message());
            // Returns the superclass result, false for the default WebChromeClient, so the message
            // is not marked as handled.
            return super.onConsoleMessage(consoleMessage);
        }

    }

    /**
     * Events the hosting screen receives; the clients call it after their own handling, and the
     * timeout client and the HTTP-client postUrl also raise these events for loads WebView itself
     * did not report.
     */
    public interface DoAppWebViewCallback {
        public boolean shouldOverrideUrlLoading(WebView view, String url);

        public void onPageStarted(WebView view, String url, Bitmap favicon);
        public void onPageFinished(WebView view, String url);
        public void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl);

        public void onProgressChanged(WebView view, int newProgress);

    }

    /**
     * No-op callback; returning false from shouldOverrideUrlLoading lets WebView load unhandled
     * URLs itself.
     */
    public static class DoAppWebViewCallbackEmpty implements DoAppWebViewCallback {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

        }

        @Override
        public void onPageFinished(WebView view, String url) {

        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl) {

        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {

        }

    }

    /**
     * Base client that forwards lifecycle events to the view's callback and turns special-scheme
     * link clicks into intents started from the activity.
     */
    private static class DoAppWebViewWebClient extends WebViewClient {
        private final Activity activity;

        private final DoAppWebView webView;
        /**
         * When true, http and https links open in another app instead of inside this view; set
         * only through setUseExternalBrowserForHTTP.
         */
        private Boolean useExternalBrowserForHTTPLinks = false;

        public DoAppWebViewWebClient(Activity iActivity, DoAppWebView iWebView) {
            super();
            activity = iActivity;
            webView = iWebView;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            webView.callback.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            webView.callback.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl) {
            // Logged before forwarding, so the failing URL is recorded even if the callback
            // replaces the page.
            Log.e(TAG, "Error: " + errorCode + ": " + description + "\nat Url: " + failingUrl);
            super.onReceivedError(view, errorCode, description, failingUrl);

            webView.callback.onReceivedError(view, errorCode, description, failingUrl);
        }

        public void setUseExternalBrowserForHTTP(Boolean value) {
            useExternalBrowserForHTTPLinks = value;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // getData runs for NONE as well; its result is ignored there because NONE reaches the
            // default branch.
            WebViewProtocols protocol = WebViewProtocols.getProtocol(url);
            String data = protocol.getData(url);

            // Returning true tells WebView the click was handled here and must not be loaded; the
            // default branch replaces this with the callback's answer.
            boolean result = true;
            switch (protocol) {
            case TEL:
            case CELL:
            case PHONE:
                handleCell(data);
                break;
            case EMAIL:
                // An "email:a@b" link is rewritten to "mailto:a@b" so MailTo can parse it like a
                // real mailto link.
                handleEmail("mailto:" + data);
                break;
            case MAIL:
                handleEmail(url);
                break;
            case MAP:
                // A "map:Main St" link becomes "geo:0,0?q=Main St", the geo URI form that map apps
                // treat as a search query.
                handleUrl("geo:0,0?q=" + data);
                break;
            case URL:
                handleUrl(data);
                break;
            case HTTP:
            case HTTPS:
                // With external handling the URL opens in another app and the break ends the case;
                // otherwise execution falls through into default, so the callback decides, which
                // with the empty callback lets WebView load the page.
                if (useExternalBrowserForHTTPLinks) {
                    handleUrl(url);
                    break;
                }

            default:
                result = webView.callback.shouldOverrideUrlLoading(view, url);
            }

            return result;
        }

        /**
         * Does nothing for a string MailTo rejects, leaving the click consumed with no action;
         * otherwise builds an email intent from the recipient, subject and body.
         */
        private void handleEmail(String mailtoUrl) {
            if (MailTo.isMailTo(mailtoUrl)) {
                MailTo mailTo = MailTo.parse(mailtoUrl);
                String address = mailTo.getTo();
                String subject = mailTo.getSubject();
                String body = mailTo.getBody();
                activity.startActivity(ShareUtil.createEmailIntent(activity,
                        R.string.share_email, new String[] { address }, subject, body, null, null));
            }
        }

        /**
         * A missing handler is only logged, so a link with no matching app is consumed with no
         * visible result; protected so subclasses can reuse it.
         */
        protected void handleUrl(String url) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "No activity to handle url", e);
            }
        }

        /**
         * Receives the number with its scheme already stripped, for example "123" from "tel:123",
         * and starts the intent ShareUtil builds from it.
         */
        private void handleCell(String iNumber) {
            Intent intent = ShareUtil.createPhoneIntent(activity, iNumber);
            activity.startActivity(intent);
        }

        /**
         * Builds a dialog-list adapter that shows each Item's icon to the left of its label.
         */
        @SuppressWarnings("unused")
        private ArrayAdapter<Item> createAdapter(final Item[] items) {
            return new ArrayAdapter<Item>(activity,
                android.R.layout.select_dialog_item, android.R.id.text1,
                    items) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View v = super.getView(position, convertView, parent);
                        TextView tv = (TextView) v.findViewById(android.R.id.text1);
                        tv.setCompoundDrawablesWithIntrinsicBounds(items[position].icon, 0, 0, 0);
                        // Converts 5 dp to pixels with rounding: density 2.0 gives 10.5, truncated
                        // to 10; density 1.5 gives 8.0, so 8.
                        int dp5 = (int) (5 * activity.getResources()
                                .getDisplayMetrics().density + 0.5f);
                        tv.setCompoundDrawablePadding(dp5);

                        return v;
                    }
                };
            };

    }

    /**
     * Subclass whose overrides only delegate to the base client, so it behaves the same as
     * DoAppWebViewWebClient.
     */
    public static class DoAppWebViewWebSocketClient extends DoAppWebViewWebClient {

        public DoAppWebViewWebSocketClient(Activity iActivity, DoAppWebView iWebView) {
            super(iActivity, iWebView);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

    }

    /**
     * Client installed by default; each page start launches a 30-second watchdog task, and if no
     * page finish arrives first, a timeout error is reported through the callback.
     */
    public static class DoAppWebViewWebTimeoutClient extends DoAppWebViewWebClient {
        /**
         * Pending watchdog tasks keyed by URL; the map also serves as the lock for the timeout
         * flag, because the tasks read it on a background thread.
         */
        private final HashMap<String, AsyncTask<Void, Void, Boolean>> pageLoads;
        private final Activity activity;
        private final DoAppWebView webView;
        /**
         * One flag shared by all pending watchdogs: any page finish clears it, and the next page
         * start sets it again.
         */
        private boolean timeout;

        public DoAppWebViewWebTimeoutClient(Activity iActivity, DoAppWebView iWebView) {
            super(iActivity, iWebView);
            activity = iActivity;
            webView = iWebView;
            timeout = true;
            pageLoads = new HashMap<String, AsyncTask<Void, Void, Boolean>>();
        }

        @Override
        public void onPageStarted(final WebView view, final String url, Bitmap favicon) {

            synchronized (pageLoads) {
                // Written under the map lock because background watchdogs read it.
                timeout = true;
            }
            AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected Boolean doInBackground(Void... params) {
                    try {
                        // cancel(true) from onPageFinished interrupts this sleep; the interruption
                        // is swallowed and isCancelled then reports the cancellation.
                        Thread.sleep(TIMEOUT_IN_MILLIS);
                    } catch (InterruptedException e) {
                        // Ignore interruption.
                    }
                    if (isCancelled()) {
                        return false;
                    } else {
                        synchronized (pageLoads) {
                            // Only a load still unfinished by the shared flag counts as timed out;
                            // the entry is removed so a later finish for this URL finds nothing to
                            // cancel.
                            if (timeout) {
                                pageLoads.remove(url);
                                return true;
                            }
                        }
                    }
                    return false;
                }
                @Override
                protected void onPostExecute(Boolean timeout) {
                    super.onPostExecute(timeout);
                    // Runs on the main thread; fills the progress indicator, since 10000 is full
                    // on the Activity scale, and reports error code -1 with description "timeout"
                    // for the stalled URL.
                    if (timeout) {
                        activity.setProgress(10000);
                        webView.callback
                            .onReceivedError(view, -1, "timeout", url);
                    }
                }
            };
            synchronized (pageLoads) {
                // Registered before the task runs, so a finish that arrives right after the start
                // can still find and cancel it.
                pageLoads.put(url, task);
            }
            Utils.execute(task);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            // A finish for a URL with no pending task, for example one whose start was never seen,
            // skips the cancel but still clears the flag.
            synchronized (pageLoads) {
                if (pageLoads.containsKey(url)) {
                    pageLoads.get(url).cancel(true);
                    pageLoads.remove(url);
                }
                timeout = false;
            }
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

    }

    /**
     * All three constructors end in init(true), so JavaScript and the bridge objects are always
     * enabled.
     */
    public DoAppWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(true);
    }

    public DoAppWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(true);
    }

    public DoAppWebView(Context context) {
        super(context);
        init(true);
    }

    /**
     * Used as the history URL when posted HTML is loaded and as the page shown when the external
     * post fails; null by default.
     */
    private String errorPageUrl = null;

    public void setErrorPage(String iErrorPageUrl) {
        errorPageUrl = iErrorPageUrl;
    }

    /**
     * Serialises the object with the shared ObjectMapper and encodes it as UTF-8; any failure,
     * including a serialisation error, yields an empty array, so the post still goes out with no
     * body.
     */
    private byte[] jsonToBytes(Serializable jsonData) {
        byte[]params = new byte[0];
        try {
            String jsonStr = DataUtils.getObjectMapper().writeValueAsString(jsonData);
            Log.d(TAG,"Webview JSONDATA:" + jsonStr);
            try {
                params = jsonStr.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                // Falls back to the platform default charset if UTF-8 is reported unsupported.
                params = jsonStr.getBytes();
            }
        } catch (Throwable e) {
            android.util.Log.e(TAG, "Failed to generate JSON", e);
        }
        return params;
    }

    /**
     * Post the Json Data to the url
     */
    public void postUrl(String url, Serializable jsonData) {
        Log.d(TAG,"Webview Url:" + url);
        // Delegates to WebView.postUrl, which sends the bytes as the request body and loads the
        // response in this view.
        postUrl(url, jsonToBytes(jsonData));
    }

    /**
     * Post the Json Data to the url preserve the cookies delivered back
     */
    public void postUrl(DefaultHttpClient iHttpClient, String url,
            HashMap<String, String> additionalHeaders, Serializable jsonData) {
        // Runs the post on a background task instead of through WebView, so cookies the server
        // sets can be copied into WebView's CookieManager and the response HTML loaded by hand;
        // the headers map must not be null because it is iterated.
        final HttpPost post = new HttpPost(url);
        for(String key : additionalHeaders.keySet()) {
            post.setHeader(key, additionalHeaders.get(key));
        }
        Log.d(TAG,"Webview Url:" + url);
        byte[] data = jsonToBytes(jsonData);
        post.setEntity(new ByteArrayEntity(data));
        final DefaultHttpClient httpClient = iHttpClient;
        Utils.execute(new AsyncTask<HttpPost, Integer, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Reports the start with a null favicon, because this load does not pass through
                // the WebView client.
                callback.onPageStarted(DoAppWebView.this, url, null);
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                for (Integer value : values) {
                    callback.onProgressChanged(DoAppWebView.this, value.intValue());
                }
            }

            @Override
            protected String doInBackground(HttpPost... params) {
                InputStream is = null;
                InputStreamReader isr = null;
                BufferedReader br = null;

                try {
                    HttpResponse resp = null;
                    try {
                        // An IOException leaves resp null; cookies are still copied, and the
                        // method then returns null, which makes onPostExecute take the error path.
                        resp = httpClient.execute(params[0]);
                    } catch (IOException e) {
                        Log.e(TAG, "Failed to post data", e);
                    }
                    List<Cookie> cookies = httpClient.getCookieStore().getCookies();
                    if (cookies != null) {
                        CookieManager cookieManager =CookieManager.getInstance();
                        // Session cookies are dropped before copying; each cookie from the client
                        // is then set against the post URL with its own domain, so a cookie sid
                        // with value abc becomes "sid=abc; domain=" followed by its domain.
                        cookieManager.removeSessionCookie();
                        for (Cookie cookie : cookies) {
                            String cookieString = cookie.getName() + "="
                                    + cookie.getValue() + "; domain=" + cookie.getDomain();
                            cookieManager.setCookie(params[0].getURI().toString(), cookieString);
                            CookieSyncManager.getInstance().sync();
                        }
                    }
                    if (resp != null) {
                        try {
                            // Any status other than 200 returns null and is treated like a failed
                            // request.
                            if (resp.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
                                return null;
                            }
                            long len = resp.getEntity().getContentLength();
                            is = resp.getEntity().getContent();
                            isr = new InputStreamReader(is, "UTF-8");
                            br = new BufferedReader(isr);
                            char[] buffer = new char[1024];
                            int readCount = 0;
                            long total = 0;
                            StringBuilder sb = new StringBuilder();
                            // Progress starts at 0; when the content length is known, each chunk
                            // reports total*100/len, so 1024 of 2048 gives 50, and an unknown
                            // (negative) length reports only the initial 0.
                            publishProgress(0);
                            while ((readCount = br.read(buffer)) != -1) {
                                total += readCount;
                                sb.append(buffer, 0, readCount);
                                if (len > 0) {
                                    publishProgress((int) (total * 100 / len));
                                }
                            }
                            return sb.toString();
                        } catch (Throwable t) {
                            Log.e(TAG, "Failed to pull data out of input stream", t);
                        }
                    }
                } finally {
                    // Runs on every path, including the early return for a non-200 status; null
                    // streams are skipped and close errors ignored.
                    close(is, isr, br);
                }
                return null;
            }
            @Override
            protected void onPostExecute(String data) {
                super.onPostExecute(data);
                if (data != null) {
                    // The post URL becomes the base for relative links, and errorPageUrl is passed
                    // as the history URL.
                    loadDataWithBaseURL(url, data, "text/html", "UTF-8", errorPageUrl);
                    callback.onPageFinished(DoAppWebView.this, url);
                } else {
                    // A null result covers failed requests, non-200 statuses and read errors; the
                    // error callback is raised only when an error page is configured.
                    if (errorPageUrl != null) {
                        loadUrl(errorPageUrl);
                        callback.onReceivedError(DoAppWebView.this,
                                HttpURLConnection.HTTP_INTERNAL_ERROR, "Internal Server Error", url);
                    } else {
                        loadUrl("an invalid url");
                    }
                }
            }

            private void close(Closeable... streams) {
                for (Closeable stream : streams) {
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException ex) {
                            // Ignore
                        }
                    }
                }
            };
        }, post);
    }

    private void init(boolean enableJavascript) {

        // Installs the empty callback first, because the clients set below dereference it on every
        // event.
        setCallback(null);
        // Setup javascript connections.
        if (enableJavascript) {
            WebSettings settings = getSettings();
            if (settings != null) {
                settings.setJavaScriptEnabled(true);
                settings.setSaveFormData(true);
            }
            // The bridge objects are exposed to page JavaScript as ANDROID_JS_CALLBACK and
            // androidJsObject; jsFunction and jsVariable hardcode these names in the scripts they
            // inject.
            jsCallback = new JsCallback();
            addJavascriptInterface(jsCallback, JS_CALLBACK_FUNCTION);
            jsFunctionValue = new JsObject();
            addJavascriptInterface(jsFunctionValue, "androidJsObject");
        }
        // On API 16 and later, file pages may not read other files or other origins, while file
        // and content URLs themselves stay loadable.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            WebSettings settings = getSettings();
            if (settings != null) {
                settings.setAllowUniversalAccessFromFileURLs(false);
                settings.setAllowContentAccess(true);
                settings.setAllowFileAccess(true);
                settings.setAllowFileAccessFromFileURLs(false);
            }
        }
        // getActivity casts the context, so this view must be created with an Activity context.
        setWebChromeClient(new DoAppWebViewChromeClient(getActivity(), this));
        setWebViewClient(new DoAppWebViewWebTimeoutClient(getActivity(), this));
    }

    /**
     * Replaces the current client with a new timeout client that sends http and https clicks to
     * other apps.
     */
    public void setHttpHandledExternally() {
        DoAppWebViewWebTimeoutClient client = new DoAppWebViewWebTimeoutClient(getActivity(), this);
        client.setUseExternalBrowserForHTTP(true);
        setWebViewClient(client);
    }

    /**
     * Bridge object whose onJavascriptFinished runs the latest Runnable set from Java; injected
     * scripts call it last to signal completion.
     */
    private static class JsCallback {
        private Runnable callback;
        public void setCallback(Runnable iCallback) {
            callback = iCallback;
        }
        @JavascriptInterface
        public void onJavascriptFinished(){
            if (callback != null) {
                callback.run();
            }
        }

    }
    /**
     * Single string slot that page JavaScript writes through setValue and Java reads back.
     */
    private static class JsObject {
        private String value;

        @JavascriptInterface
        public String getValue() {
            return value;
        }
        @JavascriptInterface
        public void setValue(String iValue) {
            value = iValue;
        }
    }

    /**
     * URL-encodes as UTF-8 and turns the form-encoding "+" into "%20", so "it's a" becomes
     * "it%27s%20a" and the result contains no quote that could end a JavaScript string literal.
     */
    public static String encode(String unencoded) {
        String result = unencoded;
        try {
            result = URLEncoder.encode(unencoded, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            //the exception will not happen, just ignore it
        }
        return result;
    }
    /**
     * Prefix of the bridge names; a variable "user" is exposed as "ANDROID_user".
     */
    private static final String JS_VARIABLE_PREFIX = "ANDROID_";
    private static final String JS_CALLBACK_FUNCTION = JS_VARIABLE_PREFIX + "JS_CALLBACK";
    private HashMap<String, JsObject> javascriptVariableMap;

    private JsCallback jsCallback;
    private JsObject jsFunctionValue;

    public void setJavascriptVariables(String...variables) {
        // Each call replaces the whole map, so jsVariable can read only the variables named in the
        // latest call.
        javascriptVariableMap = new HashMap<String, JsObject>(variables.length);
        for(String variable : variables) {
            JsObject object = new JsObject();
            addJavascriptInterface(object, JS_VARIABLE_PREFIX + variable);
            javascriptVariableMap.put(variable, object);
        }
    }

    public void setCallback(DoAppWebViewCallback callback) {
        if (callback != null) {
            this.callback = callback;
        } else  {
            this.callback = new DoAppWebViewCallbackEmpty();
        }
    }

    /**
     * Clears the slot, injects a script that stores the function's return value in androidJsObject
     * and then signals, and waits up to one second. On a timeout or interruption it returns
     * whatever the slot holds, which is null if the script never wrote. Arguments arrive
     * URL-encoded, as getJsFunctionString produces them.
     */
    public String jsFunction(String functionName, String...values) {
        final CountDownLatch latch = new CountDownLatch(1);
        jsCallback.setCallback(new Runnable() {
            @Override
            public void run() {
                latch.countDown();
            }
        });
        JsObject value = jsFunctionValue;
        value.setValue(null);
        loadUrl("javascript: window.androidJsObject.setValue(" + getJsFunctionString(functionName, values) + ");"
                + " ANDROID_JS_CALLBACK.onJavascriptFinished();");
        try {
            latch.await(1, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            // Ignored
        }
        return value.getValue();
    }

    public String jsVariable(String variableName) {
        final CountDownLatch latch = new CountDownLatch(1);
        jsCallback.setCallback(new Runnable() {
            @Override
            public void run() {
                latch.countDown();
            }
        });
        // For "user" the script is "javascript:
        // window.ANDROID_user.setValue(user);ANDROID_JS_CALLBACK.onJavascriptFinished();".
        loadUrl("javascript: window." + JS_VARIABLE_PREFIX + variableName + ".setValue(" + variableName + ")"
                + ";" + JS_CALLBACK_FUNCTION + ".onJavascriptFinished();");
        try {
            latch.await(1, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            // Ignored
        }
        // The name must have been registered through setJavascriptVariables, because the result of
        // the map lookup is dereferenced directly.
        return javascriptVariableMap.get(variableName).getValue();

    }

    /**
     * The appended completion signal runs whatever Runnable is currently set on the bridge, but
     * nothing here waits for it.
     */
    public void js(String javascript) {
        loadUrl("javascript:" + javascript + ";" + JS_CALLBACK_FUNCTION + ".onJavascriptFinished();");
    }

    public void js(String functionName, String...values) {
        js(getJsFunctionString(functionName, values));
    }

    /**
     * Builds a call with every value quoted and encoded: f with "a b" and "c" gives "f('a%20b',
     * 'c')"; with no values the result is "f('')", a single empty argument.
     */
    private String getJsFunctionString(String functionName, String[] values) {
        // Ok print the values out using comma delimited string.
        // escape out apostrophe
        StringBuilder finalValueBuilder = new StringBuilder("'");
        String sep = "";
        for (String s : values) {
            finalValueBuilder.append(sep).append(encode(s));
            sep = "', '";
        }
        finalValueBuilder.append("'");
        return functionName + "(" + finalValueBuilder.toString() + ")";
    }

    /**
     * Throws ClassCastException when the view's context is not an Activity.
     */
    private Activity getActivity() {
        return (Activity) getContext();
    }
}
