/*
 * Hosts a web-based chat screen in a WebView and links it to the native UI. reload posts the
 * session's user data, the app metadata and a ChatActionInfo to the communication service URL held
 * in app state. The page then drives the native side through the JavaScript object registered as
 * "state": it sets the chat bar's visibility, the action bar titles and the back-button mode, and
 * that mode decides the options menu. In the other direction, the text box and send button push
 * messages into the page through js calls, and chat: URLs from the page open a listing screen
 * whose OK result makes the page refresh favorites. Bus subscriptions are live only between
 * onResume and onPause.
 */
package com.obdaro.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obdaro.android.R;
import com.obdaro.android.data.JsonEnum;
import com.obdaro.android.data.events.ActionBarInfoChangeEvent;
import com.obdaro.android.data.events.LoadingEvent;
import com.obdaro.android.data.events.LogoutResultEvent;
import com.obdaro.android.data.events.NavigationActionEvent;
import com.obdaro.android.data.events.SearchRequestEvent;
import com.obdaro.android.data.metrics.GoogleAnalyticEvent;
import com.obdaro.android.data.search.AppMetaData;
import com.obdaro.android.data.search.UserData;
import com.obdaro.android.data.search.listings.DefaultKeySearchData;
import com.obdaro.android.data.search.listings.PropertyType;
import com.obdaro.android.db.table.favorites.KeySearchData;
import com.obdaro.android.util.Utils;
import com.squareup.otto.Subscribe;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class ChatFragment extends BaseFragment
{
    private static final String TAG = ChatFragment.class.getSimpleName();
    /**
     * Extra keys are prefixed with the class's simple name, e.g. "ChatFragment:EXTRA_URL", so they
     * don't clash with other keys in the same Bundle.
     */
    public static final String EXTRA_IS_AGENT = TAG + ":EXTRA_IS_AGENT";
    public static final String EXTRA_URL = TAG + ":EXTRA_URL";
    public static final String EXTRA_HTTP_CLIENT = TAG + ":EXTRA_HTTP_CLIENT";
    public static final String EXTRA_MLS_ID_TO_SHARE = TAG + ":EXTRA_MLS_ID_TO_SHARE";
    /**
     * Matched in onActivityResult to pick out the result of the ChatListingActivity started by
     * openListing.
     */
    private static final int CHAT_LISTING_REQUEST_CODE = 1;
    /**
     * Local asset page, used both as the WebView's configured error page and as the page
     * onReceivedError loads.
     */
    private static final String NO_CHAT_URL = "file:///android_asset/no_chat.html";

    /**
     * Static, so every instance shares it. The page sets it through setNavTitle; setSubNavTitle
     * and getActionBarInfo read it. While it is null the action bar shows the generic loading
     * string.
     */
    protected static String NAV_TITLE = null;

    private View layout;
    /**
     * Set to NONE when the view is created, replaced by the page through setNavButton, set to
     * CLOSE by goBack, and read when the options menu is built.
     */
    private BackButtonEnum backAction;
    private DoAppWebView webview;

    /**
     * Navigates to search only if the session really is logged out after the event; if the logout
     * did not take effect, the chat screen stays.
     */
    @Subscribe public void onLogOutResultEvent(LogoutResultEvent event)
    {
        if (!getState().getSessionManager().isLoggedIn())
        {
            postToBus(new NavigationActionEvent(NavActionEnum.SEARCH));
        }
    }

    /**
     * Reloads the chat once loading reports COMPLETE and app state is initialized. This covers an
     * onResume that skipped reload because state was not ready yet.
     */
    @Subscribe public void onLoadingEvent(LoadingEvent event)
    {
        if (LoadingEvent.Type.COMPLETE.equals(event.getType()) && getApp().getState().isInitialized())
        {
            reload();
        }
    }

    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called for this fragment and the exit item
        // can't appear.
        setHasOptionsMenu(true);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState)
    {
        layout = inflater.inflate(R.layout.chat, container, false);
        backAction = BackButtonEnum.NONE;

        webview = (DoAppWebView) layout.findViewById(R.id.webView);

        webview.setWebViewClient(new DoAppWebView.DoAppWebViewWebSocketClient(getActivity(), webview));
        // These four names match the parameters of the four setters on the "state" JavaScript
        // interface added below.
        webview.setJavascriptVariables("chatBar", "navTitle", "navSubTitle", "navButton");
        webview.setErrorPage(NO_CHAT_URL);
        webview.getSettings().setDomStorageEnabled(true);

        final EditText text = (EditText) layout.findViewById(R.id.chat_message_input);
        final View send = layout.findViewById(R.id.chat_message_send);
        // Stays disabled until the TextWatcher below sees non-empty text.
        send.setEnabled(false);

        send.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                sendMessage();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Asks for the soft keyboard again after sending so the user can keep typing in
                // the same box.
                imm.showSoftInput(text, 0);
            }
        });

        text.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_SEND) sendMessage();
                // Returning false still lets the default editor-action handling run after the
                // send.
                return false;
            }
        });

        text.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus)
                {
                    webview.js("typingEvent(true)");
                    // getContentHeight is in CSS pixels, so it is multiplied by the scale to reach
                    // the bottom in view pixels. For example, a height of 1000 at scale 1.5
                    // scrolls to y=1500.
                    webview.scrollTo(0, (int) (webview.getContentHeight() * webview.getScale()));
                }
                else webview.js("typingEvent(false)");
            }
        });

        text.addTextChangedListener(new TextWatcher()
        {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { /* nothing */ }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { /* nothing */ }
            // Clearing the box, as sendMessage does, disables the button again.
            @Override public void afterTextChanged(Editable s) { send.setEnabled(s.length() != 0); }
        });

        // Methods on this JavaScript interface run on a WebView background thread, not the UI
        // thread. setChatBar therefore hops to the UI thread, and each method that calls
        // getActivity checks it for null in case the fragment is detached.
        webview.addJavascriptInterface(new Object()
        {
            @JavascriptInterface
            public void setChatBar(final String chatBar)
            {
                if (getActivity() != null)
                {
                    // Only the exact string "true" shows the input bar; any other value, including
                    // null, hides it.
                    getActivity().runOnUiThread(new Runnable() { @Override public void run() { toggleChatInputs("true".equals(chatBar)); }});
                }
            }

            @JavascriptInterface
            public void setNavTitle(final String navTitle)
            {
                // The title is kept in NAV_TITLE so later subtitle updates can resend it with the
                // new subtitle.
                setActionBarInfo(navTitle, null);
                NAV_TITLE = navTitle;
            }

            @JavascriptInterface
            public void setSubNavTitle(final String navSubTitle)
            {
                // Pairs the subtitle with the last title from setNavTitle, which is null if the
                // page has not sent one yet.
                setActionBarInfo(NAV_TITLE, navSubTitle);
            }

            @JavascriptInterface
            public void setNavButton(final String navButton)
            {
                // Unknown or null names become NONE. The menu is invalidated so
                // onCreateOptionsMenu rebuilds it with the new exit-item visibility.
                backAction = BackButtonEnum.parse(navButton);
                if (getActivity() != null) getActivity().supportInvalidateOptionsMenu();
            }
        }, "state");

        webview.setCallback(new DoAppWebView.DoAppWebViewCallbackEmpty()
        {
            @Override public void onPageFinished(WebView view, String url)
            {
                BaseActivity activity = (BaseActivity) getActivity();
                if (activity != null) activity.setActivityProgress(100);
                // VISIBLE is set only here, and onResume uses visibility to decide whether a page
                // still needs loading.
                view.setVisibility(View.VISIBLE);
                view.invalidate();
            }

            @Override public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                super.onReceivedError(view, errorCode, description, failingUrl);
                view.stopLoading();
                // The failed load is stopped and replaced by the local no-chat page.
                view.loadUrl(NO_CHAT_URL);
            }

            @Override public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                Uri uri = Uri.parse(url);
                String scheme = uri.getScheme();

                boolean override = false;

                if ("chat".equals(scheme))
                {
                    override = true;

                    if ("listing-display".equals(uri.getHost()))
                    {
                        List<String> path = uri.getPathSegments();
                        int len = path.size();
                        openListing(path.get(len-2), path.get(len-1));
                    }
                }
                else
                {
                    override = super.shouldOverrideUrlLoading(view, url);
                }

                return override;
            }

            @Override public void onProgressChanged(WebView view, int newProgress)
            {
                // Progress is forwarded only on API levels above 18.
                if (getActivity() != null && Build.VERSION.SDK_INT > 18)
                {
                    ((BaseActivity)getActivity()).setActivityProgress(newProgress);
                }
            }
        });

        return layout;
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.chat_fragment_menu, menu);
        MenuItem exitButton = menu.findItem(R.id.exit);

        // CLOSE and NONE remove the exit item, while BACK shows it. A null backAction leaves the
        // menu as inflated.
        if (this.backAction != null)
        {
            switch (this.backAction)
            {
                case CLOSE: case NONE:
                    menu.removeItem(R.id.exit);
                    break;
                default:
                    exitButton.setVisible(true);
                    break;
            }
        }
    }

    /**
     * Both the home and exit items fall back to the activity's back handling; any other item goes
     * to the superclass.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean ret = true;

        switch (item.getItemId())
        {
            case android.R.id.home:
                getActivity().onBackPressed();
                break;
            case R.id.exit:
                getActivity().onBackPressed();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    @Override public void onPause()
    {
        // Unregistering before super.onPause stops bus events from reaching a paused fragment.
        unregister(this);
        super.onPause();
    }

    @Override public void onResume()
    {
        super.onResume();

        register(this);

        // Analytics and reload happen only once state is initialized; otherwise the LoadingEvent
        // handler reloads later.
        if (getApp().getState().isInitialized())
        {
            if (getState().getSessionManager().isAgentLoggedIn())
            {
                postToBus(new GoogleAnalyticEvent("Agent Communications Screen"));
            }
            else
            {
                postToBus(new GoogleAnalyticEvent("Consumer Communications Screen"));
            }

            // The WebView turns visible only in onPageFinished, so this reloads until a page has
            // finished and skips reloading on later resumes.
            if (webview.getVisibility() != View.VISIBLE)
            {
                reload();
            }
        }
    }

    @Override public void onDestroy()
    {
        super.onDestroy();
        webview.destroy();
    }

    /**
     * Does nothing when the fragment is detached. It builds a map of metaData, actionInfo and
     * userData and hands it to postUrl with the service URL from app state.
     */
    private void reload()
    {
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null)
        {
            UserData userData = activity.getState().getSessionManager().getUserData();
            AppMetaData metaData = activity.getState().getMetaData();
            String url = activity.getState().getExtList().getCommunicationWebServiceUrl();

            metaData.setAction(ChatActionEnum.GET);
            String mlsIdToShare = null;

            final Bundle args = getArguments();
            if (args != null)
            {
                // Missing arguments or a missing key leave the share id null.
                mlsIdToShare = getArguments().getString(EXTRA_MLS_ID_TO_SHARE);
            }

            HashMap<String, Serializable> request = new HashMap<String, Serializable>();
            request.put("metaData", metaData);
            request.put("actionInfo", new ChatActionInfo(true, mlsIdToShare));
            request.put("userData", userData);

            webview.postUrl(url, request);
        }
    }

    /**
     * The MLS id is URI-encoded for the key, while the property type is wrapped as given. A detail
     * search is posted for the same key that goes to ChatListingActivity under MLS_ID, which is
     * where that activity reads it.
     */
    private void openListing(String mlsId, String propertyType)
    {
        KeySearchData keys = new DefaultKeySearchData(Uri.encode(mlsId), PropertyType.createFake(propertyType));
        postToBus(SearchRequestEvent.createDetail(keys));

        Intent intent = new Intent(getActivity(), ChatListingActivity.class);
        intent.putExtra(DefaultListingDetailsActivity.MLS_ID, keys);
        startActivityForResult(intent, CHAT_LISTING_REQUEST_CODE);
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // ChatListingActivity sets RESULT_CANCELED at creation, so the page refreshes favorites
        // only when an OK result is set.
        if (requestCode == CHAT_LISTING_REQUEST_CODE && resultCode == Activity.RESULT_OK)
        {
            webview.jsFunction("refreshFavorites");
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sent to the chat service inside the reload request; the Jackson annotations fix the JSON
     * names "type" and "mlsShareIdNonEncoded".
     */
    public static class ChatActionInfo implements Serializable
    {
        @JsonProperty("type") private final String type;
        @JsonProperty("mlsShareIdNonEncoded") private final String mlsShareIdNonEncoded;

        public ChatActionInfo(boolean isView, String mlsShareIdNonEncoded)
        {
            // For example, new ChatActionInfo(true, "123") gives type "HOME_ASSIST_VIEW" and
            // mlsShareIdNonEncoded "123".
            this.type = isView ? "HOME_ASSIST_VIEW" : "HOME_ASSIST";
            this.mlsShareIdNonEncoded = mlsShareIdNonEncoded;
        }

        public ChatActionInfo(boolean isView)
        {
            this(isView, null);
        }
    }

    public enum ChatActionEnum implements JsonEnum
    {
        GET;

        @Override public String getJson() { return "GET"; }
    }

    /**
     * The message is encoded and added to the page with addNewMessage before the AsyncTask runs.
     * The task clears and locks the inputs on the UI thread, then unlocks them and puts back
     * whatever text its background step returns.
     */
    private void sendMessage()
    {
        final EditText text = (EditText) layout.findViewById(R.id.chat_message_input);
        final View send = layout.findViewById(R.id.chat_message_send);
        String chat = DoAppWebView.encode(text.getText().toString());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            // escape percent signs once more on KitKat and later
            chat = chat.replace("%", "%25");
        }
        webview.js("addNewMessage", chat);

        Utils.execute(new AsyncTask<Void, Void, String>()
        {
            // Held so a newer error toast from this task cancels the previous one instead of
            // stacking.
            private Toast t = null;

            @Override protected void onPreExecute()
            {
                send.setEnabled(false);
                text.setText("");
                text.setEnabled(false);
            }

            @Override protected String doInBackground(Void... params)
            {
                // An empty result means onPostExecute leaves the box empty and shows no toast.
                return "";
            }

            @Override protected void onPostExecute(final String s)
            {
                send.setEnabled(true);
                text.setEnabled(true);
                text.setText(s);
                // Moves the caret to the end of any restored text.
                text.setSelection(s.length());

                // a non-empty result is the unsent text, so report the failure
                if (s.length() != 0)
                {
                    if (t != null) t.cancel();
                    t = Toast.makeText(getActivity(), R.string.chat_send_error, Toast.LENGTH_SHORT);
                    t.show();
                }
            }
        }, new Void[0]);
    }

    private void toggleChatInputs(boolean enabled)
    {
        // The input row and its bottom shadow are always shown or hidden together.
        layout.findViewById(R.id.chat_message_layout).setVisibility(enabled ? View.VISIBLE : View.GONE);
        layout.findViewById(R.id.chat_shadow_bottom).setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Back-button modes the page can set through setNavButton.
     */
    public static enum BackButtonEnum
    {
        BACK,CLOSE,NONE;

        /**
         * Matches only lowercase names: "back" gives BACK, but "Back" or null gives NONE.
         */
        public static BackButtonEnum parse(String name)
        {
            BackButtonEnum ret = NONE;

            for (BackButtonEnum candidate : values())
            {
                if (candidate.name().toLowerCase().equals(name))
                {
                    ret = candidate;
                    break;
                }
            }

            return ret;
        }
    }

    public BackButtonEnum getBackAction()
    {
        return this.backAction;
    }

    /**
     * Asks the page to navigate back and sets CLOSE, so the exit item is dropped the next time the
     * menu is rebuilt.
     */
    public void goBack()
    {
        webview.js("navBack()");
        this.backAction = BackButtonEnum.CLOSE;
    }

    @Override public ActionBarInfoChangeEvent getActionBarInfo(DoAppActivityInterface activity, boolean initialRequest)
    {
        // Falls back to the generic loading string until the page has sent a title.
        return ((NAV_TITLE!=null) ? ActionBarInfoChangeEvent.create(NAV_TITLE) : ActionBarInfoChangeEvent.create(R.string.loading_generic));
    }
}
