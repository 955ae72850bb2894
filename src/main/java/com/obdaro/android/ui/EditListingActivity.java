/*
 * Shows a web view that POSTs a JSON search request to the edit-listing URL given in the launch
 * intent. The request is built from the logged-in agent's credentials and the app metadata. The
 * result code records how far the user got: it starts as invalid request and becomes canceled once
 * the content is set up. The close button reports success only after a page whose URL matches the
 * success expression has finished loading, and it then also posts a listing-edit search request
 * for the MLS key. A page load error or a JSON serialization failure ends the activity with the
 * invalid-request code.
 */
package com.obdaro.android.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebView;

import com.obdaro.android.R;
import com.obdaro.android.data.events.SearchRequestEvent;
import com.obdaro.android.data.metrics.GoogleAnalyticEvent;
import com.obdaro.android.data.search.AppMetaData;
import com.obdaro.android.data.search.UserData;
import com.obdaro.android.data.search.UserDataAgent;
import com.obdaro.android.data.search.listings.Search;
import com.obdaro.android.db.table.favorites.KeySearchData;
import com.obdaro.android.util.DataUtils;
import com.obdaro.android.util.Log;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;

/**
 * Full-screen webview activity for editing an MLS property listing.
 */
public class EditListingActivity extends BaseActivity {
    protected static final String TAG = EditListingActivity.class.getSimpleName();
    private static final String EDIT_LISTING_ERROR_URL = "error.json";
    /**
     * Name of the JavaScript form submission function.
     */
    private static final String JS_SUBMIT_FORM_FUNCTION_NAME = "submitForm";
    /**
     * The Activity was unable to start correctly, probably due to invalid or missing state.
     */
    public static final int RC_FAIL_INVALID_REQUEST = 1;
    /**
     * The user closed the Activity without completing the edit process.
     */
    public static final int RC_FAIL_CANCELED = 2;
    /**
     * The user closed the Activity before the thank you page was reached.
     */
    public static final int RC_FAIL_SERVER_ERROR = 3;
    /**
     * The user closed the Activity from the thank you page.
     */
    public static final int RC_SUCCESS = 0;
    /**
     * Extra specifying the edit listing URL.
     */
    public static final String EXTRA_EDIT_LISTING_URL = EditListingActivity.class.getSimpleName() + "EXTRA_EDIT_LISTING_URL";
    /**
     * Extra specifying the 'Thank you' page URL.
     */
    public static final String EXTRA_EDIT_LISTING_SUCCESS_URL = EditListingActivity.class.getSimpleName() + "EXTRA_EDIT_LISTING_SUCCESS_URL";
    /**
     * Extra specifying the MLS key.
     */
    public static final String EXTRA_MLS_KEY = EditListingActivity.class.getSimpleName() + "MLS_KEY";
    private DoAppWebView webview = null;
    private Handler handler;
    /**
     * If no URL is set, this will fail outright.
     */
    private String editListingUrl = null;
    private String editListingSuccessUrlExpr = null;
    private Runnable timeout = null;
    /**
     * Status indicator. The default is false, meaning unsuccessful.
     */
    private boolean is_complete_url = false;
    /**
     * MLS key.
     */
    private KeySearchData mlsKey = null;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RC_FAIL_INVALID_REQUEST); // We initialize with failure, just in case. If the user just hits "back", we assume it's a failure.
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            final String linkType = launchIntent.getStringExtra(EXTRA_EDIT_LISTING_URL);
            editListingUrl = linkType;
            editListingSuccessUrlExpr = ".*" + launchIntent.getStringExtra(EXTRA_EDIT_LISTING_SUCCESS_URL);
            // May be null if the extra is absent; it is only used when posting the edit request on
            // success.
            mlsKey = (KeySearchData) launchIntent.getSerializableExtra(EXTRA_MLS_KEY);
        }
        // Also covers a missing launch intent, since the URL then stays null.
        if (editListingUrl == null) {
            setResult(RC_FAIL_INVALID_REQUEST);
            finish();
            return;
        }
        setDefaultContent();
        // Once the page is set up, leaving without reaching the success page counts as a cancel.
        setResult(RC_FAIL_CANCELED);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.edit_listing_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // Finishes with whatever result is current, normally the canceled code set at the end
            // of onCreate.
            case android.R.id.home:
                finish();
                return true;
            // Only the close item decides between success and server error, based on whether the
            // success page was seen.
            case R.id.editListingCloseButton:
                if (is_complete_url) {
                    postToBus(SearchRequestEvent.createListingEdit(mlsKey));
                    setResult(RC_SUCCESS);
                    finish();
                } else {
                    setResult(RC_FAIL_SERVER_ERROR);
                    finish();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_EDIT_LISTING_URL, editListingUrl);
    }

    @Override
    protected void onResumeInitialized() {
        postToBus(new GoogleAnalyticEvent("Edit Listing Screen"));
    }

    /**
     * Posts the same screen-view event as onResumeInitialized, so the view is logged on either
     * resume path.
     */
    @Override
    protected void onResumeNotInitialized() {
        postToBus(new GoogleAnalyticEvent("Edit Listing Screen"));
    }

    @Override
    public void setDefaultContent() {
        setContentView(R.layout.edit_listing);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar); // getSupportActionBar() is then valid
        setSupportProgressBarIndeterminate(true);
        handler = new Handler();
        timeout = new Runnable() {
            @Override
            public void run() {
                setActivityProgress(100);
            }
        };
        webview = (DoAppWebView) findViewById(R.id.webView);
        // Hides the home and up affordances, leaving the inflated close item as the toolbar's
        // exit.
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setTitle(R.string.edit_listing_title);
        webview.setCallback(new DoAppWebView.DoAppWebViewCallbackEmpty() {
            @Override
            public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
                setResult(RC_FAIL_INVALID_REQUEST);
                finish();
            }

            @Override
            public void onPageFinished(final WebView view, final String url) {
                // String.matches needs the whole URL to match, which is why the expression starts
                // with ".*".
                if (url.matches(editListingSuccessUrlExpr)) {
                    is_complete_url = true;
                }
            }

        });
        // The cast needs the session's user data to be an agent record, or it throws
        // ClassCastException.
        UserData userData = UserDataAgent.createWithAgentUsernameAndPassword((UserDataAgent) getState().getSessionManager().getUserData());
        AppMetaData metaData = getState().getMetaData();
        Search search = new Search(metaData, userData, null);
        String json = null;
        // Each serialization failure is only logged and leaves json null, which the check below
        // turns into an invalid-request finish.
        try {
            json = DataUtils.getObjectMapper().writeValueAsString(search);
        } catch (final JsonGenerationException e) {
            Log.e(TAG, "Failed to generate JSON", e);
        } catch (final JsonMappingException e) {
            Log.e(TAG, "Failed to generate JSON", e);
        } catch (final IOException e) {
            Log.e(TAG, "Failed to generate JSON", e);
        }
        if (json == null) {
            setResult(RC_FAIL_INVALID_REQUEST);
            finish();
            return;
        }
        // The JSON is sent as the POST body, encoded with the platform default charset.
        webview.postUrl(editListingUrl, json.getBytes());
    }

}
