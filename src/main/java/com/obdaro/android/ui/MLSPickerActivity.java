/*
 * Runs a startup picker that either forwards straight to MainActivity or logs in against a
 * configured URL, downloads a list of client entries and lets the user pick one. onCreate chooses
 * the path, and login runs through showLogin and handleDebugAppLogin, whose background task posts
 * credentials via attemptAppLogin and turns the "client" array into AppPair objects. A single
 * result starts the app at once; otherwise PickerAdapter shows recent and all entries, filtered by
 * the action-bar SearchView and ordered by the chosen comparator, both read live on every adapter
 * call. Picking a row records it as recent in shared preferences, sets the runtime link id and
 * calls startApp, which finishes this activity and launches MainActivity in a cleared task.
 */
package com.obdaro.android.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdaro.android.AppState;
import com.obdaro.android.DoAppApplication;
import com.obdaro.android.R;
import com.obdaro.android.publishers.SessionManager;
import com.obdaro.android.util.Log;
import com.obdaro.android.util.Utils;
import com.obdaro.android.util.compat.CompatUtils;
import com.obdaro.android.util.json.JsonUtil;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

@SuppressLint("NewApi")
public class MLSPickerActivity extends ActionBarActivity {

    private static final String TAG = MLSPickerActivity.class.getSimpleName();

    /**
     * Request code passed to the Play Services error dialog; onActivityResult finishes the
     * activity when a result with this code comes back.
     */
    public static final int GOOGLE_PLAY_SERVICES_REQUEST_CODE = 1;

    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    /**
     * Entries from the last successful login, in server order. It is null until then, and a failed
     * login sets it back to null. Recent-app indices stored in preferences are positions in this
     * list.
     */
    private List<AppPair> appPairs;

    /**
     * Stays null on devices below Honeycomb, where no search menu is inflated; the adapter then
     * treats the query as empty.
     */
    private SearchView search;

    /**
     * Ordering applied by filteredList; null keeps the server order. Only the two sort menu items
     * set it.
     */
    private Comparator<AppPair> sort = null;

    /**
     * Checks Play Services first: getErrorDialog returns null when the status is success, so a
     * non-null dialog means the device cannot run the app and only the error is shown. Otherwise a
     * dev super app logs in automatically, a normal super app shows the login dialog, and any
     * other app goes straight to startApp.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.super_app_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar stays hidden behind the splash background until the picker list is ready in
        // onPostExecute.
        toolbar.setVisibility(View.GONE);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        boolean hasCrashed = getIntent().getBooleanExtra("CRASH_RECOVERY", false);
        if (hasCrashed) {
            Toast.makeText(this, getResources().getString(R.string.app_crash_message), Toast.LENGTH_SHORT).show();
        }

        mRecyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        findViewById(R.id.main_root_view).setBackgroundResource(R.drawable.splash);

        Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(GooglePlayServicesUtil.isGooglePlayServicesAvailable(this), this, GOOGLE_PLAY_SERVICES_REQUEST_CODE);

        final DoAppApplication app = (DoAppApplication) this.getApplication();
        // Runs before the branch below, so the unsupported-device path also resets the state.
        app.getState().uninitialize();

        // An incoming chat URL extra is treated like a crash flag. Only the non-super-app path,
        // which calls startApp(hasCrashed), carries it to MainActivity.
        if (getIntent().hasExtra(ChatFragment.EXTRA_URL)) {
            hasCrashed = true;
        }

        if (errorDialog == null) {
            setTitle(R.string.super_app_pick_mls_loading);
            if (app.isSuperApp()) {
                if (app.isDevApp()) {
                    // onSuccess is null here, so a successful dev login continues through
                    // onPostExecute alone. The failure runnable runs after the user dismisses the
                    // error alert and closes the picker.
                    handleDebugAppLogin(app, null, "dev_user", "DEV_PASSWORD_PLACEHOLDER", null, new DebugAppLoginRunnable() {
                        public void run(List<AppPair> appPairs) {
                            MLSPickerActivity.this.finish();
                        }
                    });
                } else {
                    showLogin(app);
                }
            } else {
                startApp(hasCrashed);
            }
        } else {
            setTitle(R.string.unsupported_device_message);
            errorDialog.show();
        }
    }

    /**
     * Search and sort exist only on Honeycomb and later because SearchView relies on
     * getActionView; on older versions the menu stays empty and search stays null. Returning true
     * still lets the menu be shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        if (CompatUtils.isAtLeast(Build.VERSION_CODES.HONEYCOMB)) {
            getMenuInflater().inflate(R.menu.search_super_app, menu);

            MenuItem searchItem = menu.findItem(R.id.menu_search_super_app);
            // getActionView() requires API level 11
            search = (SearchView) searchItem.getActionView();
            search.setQueryHint(getString(R.string.super_app_search_hint));

            search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String s) {
                    // Consuming the submit stops further handling; results already follow each
                    // keystroke.
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String s) {
                    // No filtering happens here: the adapter recomputes the filtered list from the
                    // live query on every count and bind, so a refresh is enough.
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                    return true;
                }
            });

            search.requestFocus();

            menu.findItem(R.id.menu_super_app_sort_name).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // Sorts by MLS name. Only the rows under the all-apps or filtered header are
                    // sorted; recent rows keep their stored order.
                    sort = new Comparator<AppPair>() {
                        @Override
                        public int compare(AppPair appPair, AppPair appPair2) {
                            return appPair.getMlsName().compareTo(appPair2.getMlsName());
                        }
                    };
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                    return true;
                }
            });

            menu.findItem(R.id.menu_super_app_sort_desc).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // Sorts by the second line, which is the description or, when that is blank,
                    // the link id.
                    sort = new Comparator<AppPair>() {
                        @Override
                        public int compare(AppPair appPair, AppPair appPair2) {
                            return appPair.getSecondLine().compareTo(appPair2.getSecondLine());
                        }
                    };
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                    return true;
                }
            });
        }

        return true;
    }

    /**
     * View types returned by getItemViewType and switched on in onCreateViewHolder.
     */
    private static final int ADAPTER_TYPE_APP_PAIR = 0;
    private static final int ADAPTER_TYPE_HEADER = 1;

    /**
     * Keeps up to three recent positions, newest first, as a comma-separated string under the TAG
     * key. The chosen pair's position in appPairs is found with equals and defaults to 0 if no
     * entry matches. Example: stored "4,1,7" and selecting position 1 gives [1]. Then "4" is added
     * and "1" is skipped as a duplicate. "7" is never read because only two stored entries are
     * considered, so "1,4" is saved.
     */
    private void appPairSelected(AppPair currentAppPair) {
        int currentIndex = 0, x = 0;
        for (AppPair pair : appPairs) {
            if (currentAppPair.equals(pair)) {
                currentIndex = x;
                break;
            }
            x++;
        }

        SharedPreferences prefs = getSharedPreferences(TAG, Context.MODE_PRIVATE);
        String[] recentApps = prefs.getString(TAG, "").split(",");
        List<Integer> recentAppIndices = new ArrayList<>();
        recentAppIndices.add(currentIndex);
        // Reading only two old entries caps the list at three. An empty stored string splits into
        // one empty token, which fails parsing and is skipped.
        for (int i = 0; i < recentApps.length && i < 2; i++) {
            try {
                int appIndex = Integer.parseInt(recentApps[i]);
                if (!recentAppIndices.contains(appIndex)) {
                    recentAppIndices.add(appIndex);
                }
            } catch (NumberFormatException nfe) {
                // Ignore
            }
        }
        StringBuilder newRecentApps = new StringBuilder();
        String sep = "";
        for (Integer appIndex : recentAppIndices) {
            newRecentApps.append(sep).append(appIndex);
            sep = ",";
        }
        // commit writes synchronously, so the new order is stored before startApp finishes the
        // activity.
        prefs.edit().putString(TAG, newRecentApps.toString()).commit();

        DoAppApplication app = (DoAppApplication) getApplication();
        AppState state = app.getState();
        // Records the chosen entry's link id in application state and drops persisted session
        // credentials before the main activity is launched.
        state.setRuntimeLinkId(currentAppPair.getLinkId());
        SessionManager.invalidatePersistedCredentials(getBaseContext());

        startApp(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result from the Play Services resolution dialog closes the picker; the checks are
        // not rerun.
        if (requestCode == GOOGLE_PLAY_SERVICES_REQUEST_CODE) {
            finish();
        }
    }

    /**
     * Finishes first so the picker is not left behind. The flags start MainActivity as the root of
     * a fresh task with no transition, and the incoming intent's data URI is forwarded unchanged.
     */
    public void startApp(boolean hasCrashed) {
        finish();

        Intent intent = new Intent(getBaseContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("CRASH_RECOVERY", hasCrashed);
        intent.setData(getIntent().getData());
        startActivity(intent);
        // Zero resources suppress this activity's exit animation as well.
        overridePendingTransition(0, 0);
    }

    /**
     * Builds a new login dialog on each call. After a failed login, the failure runnable calls it
     * again and the fields are refilled from the username and password held by the application.
     */
    private void showLogin(final DoAppApplication application) {
        final View dialogView = getLayoutInflater().inflate(R.layout.super_app_login, null);
        final EditText usernameField = (EditText) dialogView.findViewById(R.id.debug_app_username);
        final EditText passwordField = (EditText) dialogView.findViewById(R.id.debug_app_password);
        usernameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Moves focus to the password on the keyboard's next action; returning false lets
                // the default handling continue.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    passwordField.requestFocus();
                }
                return false;
            }
        });
        usernameField.setText(application.getDebugAppUsername());

        final AlertDialog d = new AlertDialog.Builder(this)
                .setTitle(R.string.super_app_login_dialog_title)
                .setView(dialogView)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling by back or by the negative button closes the whole picker,
                        // since there is nothing to show without a login.
                        dialogInterface.dismiss();
                        MLSPickerActivity.this.finish();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        MLSPickerActivity.this.finish();
                    }
                })
                .setPositiveButton(R.string.super_app_login_dialog_ok, null)
                .create();

        d.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                // Focuses the first empty field so the user can type at once.
                if (usernameField.getText().length() == 0) {
                    usernameField.requestFocus();
                } else if (passwordField.getText().length() == 0) {
                    passwordField.requestFocus();
                }
                final Button loginButton = ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE);
                loginButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String username = usernameField.getText().toString();
                        // The username is saved before the request, so a retry dialog shows it
                        // even when login fails; the password is saved only on success.
                        application.setDebugAppUsername(username);
                        // Disabling the button blocks a second submission while the dialog is
                        // going away.
                        loginButton.setEnabled(false);
                        dialog.dismiss();
                        handleDebugAppLogin(application, dialogView, username, passwordField.getText().toString(), null, new DebugAppLoginRunnable() {
                            public void run(List<AppPair> appPairs) {
                                showLogin(application);
                            }
                        });
                    }
                });
            }
        });
        passwordField.setText(application.getDebugAppPassword());
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // The Go action on the password keyboard submits through the same positive-button
                // handler.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                }
                return false;
            }
        });
        d.show();
    }

    /**
     * Runs attemptAppLogin off the main thread through Utils.execute and reports back in
     * onPostExecute. The background result pairs the parsed list with an empty message on success,
     * or a null list with an error message on failure. onPostExecute branches only on whether the
     * list is null.
     */
    private void handleDebugAppLogin(final DoAppApplication app, final View view, final String username, final String password, final DebugAppLoginRunnable onSuccess, final DebugAppLoginRunnable onFailure) {
        Utils.execute(new AsyncTask<Void, Void, Pair<List<AppPair>, String>>() {
            @Override
            protected Pair<List<AppPair>, String> doInBackground(Void... voids) {
                HashMap<String, Object> resp = attemptAppLogin(app, username, password);
                Object client = (resp != null) ? resp.get("client") : null;
                Pair<List<AppPair>, String> pair;
                // A missing response, a missing "client" key or a non-list value all count as
                // failure.
                if (client != null && client instanceof List<?>) {
                    List<?> clientList = (List<?>) client;
                    ArrayList<AppPair> appPairs = new ArrayList<AppPair>();
                    for (Object singleClient : clientList) {
                        // A malformed entry is logged and skipped, so one bad entry does not fail
                        // the login; the list may end up empty.
                        try {
                            appPairs.add(AppPair.createFromJson(getBaseContext(), singleClient));
                        } catch (Exception ex) {
                            Log.e(TAG, "Invalid Client JSON: " + String.valueOf(singleClient));
                        }
                    }
                    // Hides the keyboard opened by the login fields; the dev auto-login passes a
                    // null view and skips this.
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                    // Credentials are stored only after the server returned a client list, to
                    // prefill the next login dialog.
                    app.setDebugAppUsername(username);
                    app.setDebugAppPassword(password);
                    pair = new Pair<List<AppPair>, String>(appPairs, "");
                } else {
                    Object error = (resp == null) ? null : resp.get("error");
                    // Uses the server's "error" text when it is present and non-empty, else the
                    // generic failure string. A null response from an unset login URL also lands
                    // here.
                    String errorMessage = error != null && error.toString().length() > 0 ? error.toString() :
                            getString(R.string.super_app_login_failed_message);
                    pair = new Pair<List<AppPair>, String>(null, errorMessage);
                }
                return pair;
            }

            @Override
            protected void onPostExecute(Pair<List<AppPair>, String> appPairsAndError) {
                super.onPostExecute(appPairsAndError);
                // Overwrites the list on every result, so a failure sets it back to null.
                MLSPickerActivity.this.appPairs = appPairsAndError.first;
                if (MLSPickerActivity.this.appPairs != null) {
                    if (onSuccess != null) {
                        onSuccess.run(appPairs);
                    }
                    // With exactly one entry there is nothing to choose: its link id is set and
                    // the main activity starts without showing the list or touching recent-app
                    // preferences. An empty list goes to the picker branch and shows only the two
                    // headers.
                    if (appPairs.size() == 1) {
                        app.getState().setRuntimeLinkId(appPairs.get(0).getLinkId());
                        startApp(false);
                    } else {
                        SharedPreferences prefs = getSharedPreferences(TAG, Context.MODE_PRIVATE);
                        String[] recentAppsString = prefs.getString(TAG, "").split(",");
                        List<Integer> recentApps = new ArrayList<>();
                        for (String recentAppString : recentAppsString) {
                            try {
                                int recentIndex = Integer.parseInt(recentAppString);
                                // Stored indices outside the current list size are dropped,
                                // because the list may differ from the one in use when they were
                                // saved. Duplicates and stored order are kept.
                                if (recentIndex >= 0 && recentIndex < appPairs.size()) {
                                    recentApps.add(recentIndex);
                                }
                            } catch (NumberFormatException nfe) {
                                // Ignore invalid values
                            }
                        }


                        mAdapter = createDebugAppAdapter(recentApps);
                        mRecyclerView.setAdapter(mAdapter);
                        setTitle(R.string.super_app_pick_mls_title);
                        // The toolbar, hidden since onCreate, appears with the list, and the
                        // splash background is replaced by white.
                        findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
                        findViewById(R.id.main_root_view).setBackgroundResource(R.color.white);
                    }
                } else {
                    new AlertDialog.Builder(MLSPickerActivity.this)
                            .setTitle(R.string.super_app_login_failed_title)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The failure runnable runs only after the user acknowledges
                                    // the alert. Depending on the caller, it either reopens the
                                    // login dialog or finishes the picker.
                                    if (onFailure != null) {
                                        onFailure.run(null);
                                    }
                                }
                            })
                            .setMessage(appPairsAndError.second)
                            .create()
                            .show();
                }
            }
        }, new Void[0]);
    }

    /**
     * Posts {"userData": {"username": ..., "password": ...}} as JSON and parses the reply into a
     * map. It returns null without sending a request when no login URL is configured or the URL is
     * blank.
     */
    private HashMap<String, Object> attemptAppLogin(DoAppApplication app, String username, String password) {
        HashMap<String, HashMap<String, String>> req;
        HashMap<String, String> userData = new HashMap<String, String>();
        userData.put("username", username);
        userData.put("password", password);
        req = new HashMap<String, HashMap<String, String>>();
        req.put("userData", userData);
        final String loginUrl = app.getDebugAppLoginUrl();
        final HashMap<String, Object> resp;
        if (loginUrl == null || loginUrl.trim().length() == 0) {
            resp = null;
        } else {
            resp = JsonUtil.postAndParse(loginUrl, req, HashMap.class);
        }
        return resp;
    }

    private PickerAdapter createDebugAppAdapter(List<Integer> recentAppIndices) {
        return new PickerAdapter(recentAppIndices);
    }

    /**
     * Wraps a login callback and a fixed list as a plain Runnable; a null callback makes run do
     * nothing.
     */
    public static Runnable createDebugAppLoginRunnable(final DebugAppLoginRunnable runnable, final List<AppPair> appPairs) {
        return new Runnable() {
            public void run() {
                if (runnable != null) {
                    runnable.run(appPairs);
                }
            }
        };
    }

    /**
     * Callback for login outcomes; failure callers receive null.
     */
    private static interface DebugAppLoginRunnable {
        public void run(List<AppPair> appPairs);
    }

    /**
     * One client entry: first holds the name and second the link id, plus display fields read from
     * the login response.
     */
    private static class AppPair extends Pair<String, String> {
        private final String description;
        private final String iconUrl;
        private final String staticManagerHost;
        private final String serviceLevel;

        /**
         * Accepts only a map from the parsed JSON; null or any other type throws, and the login
         * task catches, logs and skips it. The icon key depends on screen density: low and medium
         * use "springboard_icon", high uses "company_logo", and every other density uses
         * "iphone_appstore_2x". A missing "media" map or a non-string value is caught and leaves
         * the icon null, and a null or blank icon gets the fixed default URL.
         */
        public static AppPair createFromJson(Context context, final Object obj) throws Exception {
            String iconUrl = null;
            if (obj == null) {
                throw new Exception("NULL AppPair Object");
            } else if (obj instanceof HashMap) {
                HashMap clientHash = (HashMap) obj;
                try {
                    HashMap media = (HashMap) clientHash.get("media");
                    switch (context.getResources().getDisplayMetrics().densityDpi) {
                        case DisplayMetrics.DENSITY_LOW:
                        case DisplayMetrics.DENSITY_MEDIUM:
                            iconUrl = (String) media.get("springboard_icon");
                            break;
                        case DisplayMetrics.DENSITY_HIGH:
                            iconUrl = (String) media.get("company_logo");
                            break;
                        default:
                            iconUrl = (String) media.get("iphone_appstore_2x");
                            break;
                    }
                } catch (ClassCastException | NullPointerException cce) {
                    // Ignore and fall back to the default icon
                }
                if (iconUrl == null || iconUrl.trim().length() == 0) {
                    iconUrl = "https://branding.example/account_751/image_1372691297_57x57.png";
                }
                // A field that is present but not a string throws ClassCastException here, which
                // the caller treats like any other bad entry; absent fields become null.
                return new AppPair((String) clientHash.get("name"), (String) clientHash.get("linkId"),
                        (String) clientHash.get("description"), iconUrl,
                        (String) clientHash.get("staticHost"), (String) clientHash.get("serviceLevel"));
            } else {
                throw new Exception("Invalid AppPair Type: " + obj.getClass() + ": " + obj.toString());
            }
        }

        private AppPair(String mls, String linkId, String iDescription, String icon,
                        String iStaticManagerHost, String iServiceLevel) {
            super(mls, linkId);
            this.iconUrl = icon;
            this.description = iDescription;
            this.staticManagerHost = iStaticManagerHost;
            this.serviceLevel = iServiceLevel;
        }

        public String getMlsName() {
            return first;
        }

        public String getLinkId() {
            return second;
        }

        public String getFirstLine() {
            return getMlsName();
        }

        /**
         * Blank or null descriptions show the link id instead, both in the row and in the
         * description sort.
         */
        public String getSecondLine() {
            return (description != null && description.trim().length() != 0) ? description : getLinkId();
        }

        public String getIconUrl() {
            return iconUrl;
        }

        /**
         * Name followed by the link id in parentheses.
         */
        @Override
        public String toString() {
            return first + "(" + second + ")";
        }
    }

    /**
     * Lays rows out in two modes chosen by the live search query. With a blank query it shows a
     * recent header, the recent rows, an all-apps header, then every entry. With a query it shows
     * one filtered header followed by the matches. Counts and items are recomputed from appPairs,
     * search and sort on each call, so notifyDataSetChanged is enough after any of them changes.
     */
    class PickerAdapter extends RecyclerView.Adapter<PickerAdapter.ViewHolder> {
        private final ImageLoader imageLoader;
        /**
         * Positions into appPairs, fixed when the adapter is created after login.
         */
        private List<Integer> mRecentAppIndices;

        public PickerAdapter(List<Integer> recentAppIndices) {
            imageLoader = ImageLoader.getInstance();

            mRecentAppIndices = recentAppIndices;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            ViewHolder vh;
            if (viewType == ADAPTER_TYPE_APP_PAIR) {
                // create a new view
                View v = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.super_app_row, viewGroup, false);

                vh = new ItemViewHolder(v);
            } else {
                View v = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.super_app_row_header, viewGroup, false);

                vh = new HeaderViewHolder(v);
            }

            return vh;
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            Log.d(TAG, "Element " + position + " set.");
            final Object item = getListItem(position);

            // Header rows get the string from getListItem; item rows get an AppPair.
            if (viewHolder instanceof ItemViewHolder) {
                AppPair pair = (AppPair) item;
                ItemViewHolder vh = (ItemViewHolder) viewHolder;
                vh.getTextView1().setText(pair.getFirstLine());
                vh.getTextView2().setText(pair.getSecondLine());
                ImageView icon = vh.getIconView();
                // Clears the old bitmap first, so a recycled row does not show the previous
                // entry's icon while the new one loads.
                icon.setImageBitmap(null);
                imageLoader.displayImage(pair.getIconUrl(), icon);
            } else if (viewHolder instanceof HeaderViewHolder) {
                HeaderViewHolder hvh = (HeaderViewHolder) viewHolder;
                hvh.getTextView1().setText(item.toString());
            }
        }

        /**
         * Example with no query, five entries and two recent indices: 5 + 2 + 2 = 9 rows, the two
         * extra being headers. With a query matching three entries: 3 + 1 = 4.
         */
        @Override
        public int getItemCount() {
            int itemCount;
            if (search == null || search.getQuery().toString().trim().length() == 0) {
                itemCount = filteredList().size() + mRecentAppIndices.size() + 2;
            } else {
                itemCount = filteredList().size() + 1;
            }
            return itemCount;
        }

        /**
         * Continuing the example of two recent indices and no query: position 0 is the recent
         * header, and 1 and 2 map to appPairs at the stored indices. Position 3 is the all-apps
         * header, and 4 to 8 map to filteredList indices 0 to 4. Recent rows ignore the sort; the
         * rest follow it.
         */
        public Object getListItem(int position) {
            Object o;
            if (search == null || search.getQuery().toString().trim().length() == 0) {
                if (position == 0) {
                    o = getString(R.string.super_app_title_recent_apps);
                } else {
                    if (position == mRecentAppIndices.size() + 1) {
                        o = getString(R.string.super_app_title_all_apps);
                    } else if (position < mRecentAppIndices.size() + 1) {
                        o = appPairs.get(mRecentAppIndices.get(position - 1));
                    } else {
                        int i = position - (mRecentAppIndices.size() + 2);
                        o = filteredList().get(i);
                    }
                }
            } else {
                if (position == 0) {
                    o = getString(R.string.super_app_title_filtered_apps);
                } else {
                    o = filteredList().get(position - 1);
                }
            }
            return o;
        }

        @Override
        public int getItemViewType(int position) {
            // Position 0 is always a header. The second header exists only with a blank query, one
            // past the recent rows, so the query test applies only to that second case.
            return (position == 0 || (search == null || search.getQuery().toString().trim().length() == 0) && position == mRecentAppIndices.size() + 1) ?
                    ADAPTER_TYPE_HEADER : ADAPTER_TYPE_APP_PAIR;
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they change whenever filtering or sorting moves rows.
            return position;
        }

        /**
         * Keeps an entry when any space-separated word of the lower-cased query appears in its
         * lower-cased name or second line; the break stops it from being added twice. Example:
         * "north bay" keeps entries containing "north" or "bay". A blank query trims to one empty
         * word, which every string contains, so all entries pass. A new list is built on each
         * call, so sorting never reorders appPairs and the recent indices stay valid.
         */
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        private List<AppPair> filteredList() {
            List<AppPair> filteredList = new ArrayList<AppPair>();
            if (search == null) {
                for (AppPair pair : appPairs) {
                    filteredList.add(pair);
                }
            } else {
                String[] texts = search.getQuery().toString().toLowerCase().trim().split(" ");
                for (AppPair pair : appPairs) {
                    for (String text : texts) {
                        if (pair.getFirstLine().toLowerCase().contains(text) ||
                                pair.getSecondLine().toLowerCase().contains(text)) {

                            filteredList.add(pair);
                            break;
                        }
                    }
                }
            }

            if (sort != null) {
                Collections.sort(filteredList, sort);
            }

            return filteredList;
        }

        /**
         * Common base so onCreateViewHolder can return either row type.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            ViewHolder(View v) {
                super(v);
            }
        }

        public class HeaderViewHolder extends ViewHolder {
            private final TextView textView1;

            public HeaderViewHolder(View v) {
                super(v);

                // Header clicks are only logged.
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.d(TAG, "Element " + getPosition() + " clicked.");
                    }
                });

                textView1 = (TextView) v.findViewById(android.R.id.text1);
            }

            public TextView getTextView1() {
                return textView1;
            }
        }

        public class ItemViewHolder extends ViewHolder {
            private final TextView textView1, textView2;
            private final ImageView iconView;

            public ItemViewHolder(View v) {
                super(v);

                // getPosition gives the row's current position, and getListItem maps it back to
                // the entry under the current query and sort. Only item rows get this listener,
                // and they map to AppPair items.
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.d(TAG, "Element " + getPosition() + " clicked.");
                        AppPair appPair = (AppPair) getListItem(getPosition());
                        appPairSelected(appPair);
                    }
                });

                // Standard Android ids inside the row layout.
                textView1 = (TextView) v.findViewById(android.R.id.text1);
                textView2 = (TextView) v.findViewById(android.R.id.text2);
                iconView = (ImageView) v.findViewById(android.R.id.icon);
            }

            public TextView getTextView1() {
                return textView1;
            }

            public TextView getTextView2() {
                return textView2;
            }

            public ImageView getIconView() {
                return iconView;
            }
        }
    }
}
