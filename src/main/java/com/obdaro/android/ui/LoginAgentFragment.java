/*
 * Shows the agent login form inside the login pager and turns its input into a LoginRequestEvent
 * posted to the bus. onCreateView reads session preferences and ExtList flags to prefill the
 * username and to show or hide the PIN field, the MLS board spinner, the no-thanks link and the
 * fingerprint option. Typed credentials reach the three-argument startLogin through the submit
 * button or the password field's editor action. Stored credentials take the fingerprint path:
 * onResume calls popFingerprintDialog, which copies the saved password and PIN into fields, and
 * onFingerprintScanResult later logs in with them. onPause clears the stored password and closes
 * the prompt, so a scan result that arrives afterwards does not log in.
 */
package com.obdaro.android.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.obdaro.android.R;
import com.obdaro.android.data.ExtList;
import com.obdaro.android.data.events.ActionBarInfoChangeEvent;
import com.obdaro.android.data.events.LoginRequestEvent;
import com.obdaro.android.data.metrics.GoogleAnalyticEvent;
import com.obdaro.android.data.session.LoginType;
import com.obdaro.android.db.table.rets_auth_server.RetsAuthServer;
import com.obdaro.android.publishers.SessionManager;
import com.obdaro.android.util.FingerprintHelper;

import java.util.ArrayList;
import java.util.List;

public class LoginAgentFragment extends BaseFragment implements FingerprintHelper.FingerprintHelperCallback {
    /**
     * Created anew in each onCreateView; onResume reads its status, so onCreateView has to run
     * first.
     */
    FingerprintHelper fingerprintHelper;

    /**
     * Set by showDialog and reset to null in onPause; every use null-checks it because showDialog
     * may build no dialog.
     */
    private AlertDialog mDialog = null;
    /**
     * mUsername is set only when a remembered, non-blank agent username is restored in
     * onCreateView. mPassword and mPin hold the saved credentials between popFingerprintDialog and
     * the scan result, and a null mPassword is what stops a good scan from logging in.
     */
    private String mUsername = null;
    private String mPassword = null;
    private String mPin = null;

    private EditText userNameEditText;
    private EditText passwordEditText;
    private EditText pinEditText;
    private Spinner mlsBoardSpinner;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.login_agent, container, false);

        fingerprintHelper = new FingerprintHelper(getContext());
        fingerprintHelper.setCallback(this);

        userNameEditText = (EditText) v.findViewById(R.id.username);
        passwordEditText = (EditText) v.findViewById(R.id.password);
        pinEditText = (EditText) v.findViewById(R.id.pin);
        mlsBoardSpinner = (Spinner) v.findViewById(R.id.mlsboard);

        final SessionManager sessionManager = getState().getSessionManager();

        final ExtList extList = getState().getExtList();
        // The username is restored only when the ExtList allows remembering it and the last login
        // was as an agent. A blank saved name still fills the field but leaves mUsername null,
        // which later blocks the fingerprint prompt.
        if (extList != null && extList.isRememberUsername()) {
            // see if we're remembered as an agent
            if (LoginType.AGENT.equals(sessionManager.getLastLoginType())) {
                final String username = sessionManager.getUserNamePreference();
                userNameEditText.setText(username);
                if (username != null && username.trim().length() > 0) {
                    mUsername = username;
                    passwordEditText.requestFocus();
                }
            }
        }

        // The PIN field is shown only when the ExtList asks for it and is hidden when there is no
        // ExtList. startLogin still reads and sends its text either way.
        pinEditText.setVisibility(extList != null && extList.isPinEnabledOnLogin() ? View.VISIBLE : View.GONE);

        if (extList != null && extList.isMLSBoardSelectionOnLogin()) {
            mlsBoardSpinner.setVisibility(View.VISIBLE);
            final String lastRetsAuthServer = sessionManager.getRetsAuthServerKeyPreference();
            final List<RetsAuthServerWrapper> servers = new ArrayList<>();
            // i counts positions during the scan, so selection ends at the index of the server
            // whose key matches the last one used. For example, servers keyed A, B and C with a
            // stored key of B give a selection of 1, and no match leaves it at 0.
            int i = 0;
            int selection = 0;
            mlsBoardSpinner.setSelection(0);
            for (final RetsAuthServer retsAuthServer : sessionManager.getAllRetsAuthServers()) {
                if (retsAuthServer.getKey().equals(lastRetsAuthServer)) {
                    selection = i;
                }
                ++i;
                servers.add(new RetsAuthServerWrapper(retsAuthServer));
            }
            // With no servers, a single placeholder that wraps null is listed. It shows the hint
            // text and, if it is left selected, makes startLogin show the no-auth-server alert
            // instead of logging in.
            if (servers.isEmpty()) {
                servers.add(new RetsAuthServerWrapper());
            }
            // ArrayAdapter renders each wrapper with toString, which is how the display name or
            // hint reaches the list.
            mlsBoardSpinner.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, servers));
            // The last-used board is preselected only when usernames are remembered; otherwise the
            // adapter's first entry stays selected.
            if (extList.isRememberUsername()) {
                mlsBoardSpinner.setSelection(selection);
            }
            // The listener only reports the chosen board key to analytics, or "none" for the
            // placeholder or for no selection. startLogin reads the actual choice from the spinner
            // later.
            mlsBoardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                    final RetsAuthServerWrapper authServer = (RetsAuthServerWrapper) mlsBoardSpinner.getSelectedItem();
                    if (authServer != null && authServer.getRetsAuthServer() != null) {
                        postToBus(new GoogleAnalyticEvent("Login Control", "login server selection", authServer.getRetsAuthServer().getKey()));
                    } else {
                        postToBus(new GoogleAnalyticEvent("Login Control", "login server selection", "none"));
                    }
                }

                @Override
                public void onNothingSelected(final AdapterView<?> parent) {
                    postToBus(new GoogleAnalyticEvent("Login Control", "login server selection", "none"));
                }
            });
        } else {
            mlsBoardSpinner.setVisibility(View.GONE);
        }

        final View noThanks = v.findViewById(R.id.agent_login_no_thanks);
        // The link is shown in every other case, including when no ExtList is loaded.
        if (extList != null && extList.isForceLogin() && !sessionManager.isAgentLoggedIn()) {
            // login was forced in the account for this user, but they don't appear to be logged in, so go ahead and remove the no thanks link
            noThanks.setVisibility(View.GONE);
        } else {
            noThanks.setVisibility(View.VISIBLE);
            noThanks.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // The activity is null-checked before switching to the default content, and
                    // the analytics event is posted either way.
                    if (getDoAppActivity() != null) {
                        getDoAppActivity().setDefaultContent();
                    }
                    postToBus(new GoogleAnalyticEvent("Login Control", "cancel login"));
                }
            });
        }

        // Both a hardware Enter key-down and the soft keyboard's Done action submit the form.
        // Returning true marks the event as consumed, and any other action is left to default
        // handling.
        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView textView, final int actionId, final KeyEvent keyEvent) {
                boolean handled = false;
                if (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    startLogin();
                    handled = true;
                } else if (actionId == EditorInfo.IME_ACTION_DONE) {
                    startLogin();
                    handled = true;
                }
                return handled;
            }
        });
        final CheckBox fingerprintCb = (CheckBox) v.findViewById(R.id.fingerprint_cb);
        // The submit button saves the fingerprint checkbox as the preference before logging in, so
        // popFingerprintDialog sees the new choice on a later resume.
        v.findViewById(R.id.agent_login_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sessionManager.setFingerprintPref(fingerprintCb.isChecked());
                startLogin();
            }
        });

        // The fingerprint row is hidden when there is no ExtList, when the ExtList disables
        // fingerprint login, or when the helper status is anything other than 1. Otherwise the
        // checkbox shows the saved preference.
        if (extList == null || extList.disableFingerprintLogin() || fingerprintHelper.getStatus() != 1) {
            v.findViewById(R.id.fingerprint_ll).setVisibility(View.GONE);
        } else {
            fingerprintCb.setChecked(sessionManager.getFingerprintPref());
        }
        return v;
    }

    /**
     * Opens the fingerprint prompt only when all of these hold: an ExtList is present, fingerprint
     * login is allowed, usernames are remembered, the last login was as an agent, the preference
     * is on, mUsername is non-empty, and a non-empty password is saved. The saved password and PIN
     * are copied into fields before authenticate starts, because onFingerprintScanResult logs in
     * from those fields.
     */
    void popFingerprintDialog() {
        final SessionManager sessionManager = getState().getSessionManager();

        ExtList extList = getState().getExtList();
        if (extList != null && !extList.disableFingerprintLogin() && extList.isRememberUsername()) {
            if (LoginType.AGENT.equals(sessionManager.getLastLoginType())) {
                Boolean useFingerprint = sessionManager.getFingerprintPref();
                String password = sessionManager.getPasswordPreference();
                String pin = sessionManager.getPinPreference();


                if (useFingerprint && mUsername != null && mUsername.length() > 0) {
                    if (password != null && password.length() > 0) {
                        mPassword = password;
                        mPin = pin;
                        showDialog();
                        fingerprintHelper.authenticate();

                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        postToBus(new GoogleAnalyticEvent("Agent Login Screen"));
        // The fingerprint path runs only when the helper reports status 1, the same test that
        // decides whether the checkbox row is shown.
        if (fingerprintHelper.getStatus() == 1) {
            popFingerprintDialog();
        }
    }

    /**
     * mPassword is cleared before the dialog closes, so a scan result that arrives after the pause
     * finds nothing to log in with.
     */
    @Override
    public void onPause() {
        // Closes the fingerprint prompt, which onResume shows again.
        mPassword = null;
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
        super.onPause();
    }

    @Override
    public ActionBarInfoChangeEvent getActionBarInfo(final DoAppActivityInterface activity, final boolean initialRequest) {
        return ActionBarInfoChangeEvent.create();
    }

    @Override
    public boolean isModal() {
        return true;
    }

    /**
     * Reads the current text of all three fields; both submit routes use this, while the
     * fingerprint path calls the three-argument form with stored values.
     */
    private void startLogin() {
        final String userName = userNameEditText.getText().toString();
        final String password = passwordEditText.getText().toString();
        final String pin = pinEditText.getText().toString();
        startLogin(userName, password, pin);
    }

    /**
     * Sends the login request only when board selection is hidden or a real server is chosen. For
     * example, with the placeholder selected, authServer wraps null, so the alert is shown and
     * nothing is posted. The loading indicator and the alert are skipped when the fragment is not
     * added, but the bus event is still posted.
     */
    private void startLogin(final String userName, final String password, final String pin) {
        hideSoftKeyboard();

        final RetsAuthServerWrapper authServer = (RetsAuthServerWrapper) mlsBoardSpinner.getSelectedItem();
        if (mlsBoardSpinner.getVisibility() == View.GONE || (authServer != null && authServer.getRetsAuthServer() != null)) {
            if (isAdded()) {
                getDoAppActivity().setLoading(R.string.login_loading);
            }
            // The request carries the selected server's key, or null when the spinner has no
            // selected item.
            postToBus(new LoginRequestEvent(LoginType.AGENT, userName, password, pin, authServer != null ? authServer.getRetsAuthServer().getKey() : null));
            return;
        } else {
            if (isAdded()) {
                getDoAppActivity().alert(R.string.agent_login_error_no_auth_server);
            }
        }
    }

    /**
     * Wraps a server, or null for the placeholder, so the spinner's ArrayAdapter can show a label
     * through toString. As a non-static inner class it can call the fragment's getString to get
     * the hint.
     */
    private class RetsAuthServerWrapper {
        private final RetsAuthServer retsAuthServer;

        private RetsAuthServerWrapper() {
            this(null);
        }

        private RetsAuthServerWrapper(final RetsAuthServer authServer) {
            this.retsAuthServer = authServer;
        }

        public RetsAuthServer getRetsAuthServer() {
            return retsAuthServer;
        }

        @Override
        public String toString() {
            return retsAuthServer == null ? getString(R.string.agent_login_auth_server_hint) : retsAuthServer.getDisplayName();
        }

    }

    /**
     * Builds a prompt only when the helper's isGoogle() is true; otherwise authenticate still runs
     * without a dialog, and the callback's mDialog null checks cover that case. Both the Cancel
     * button and any other cancellation clear mPassword, so a scan that succeeds afterwards does
     * not log in.
     */
    private void showDialog (){
        if (fingerprintHelper.isGoogle()) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setCancelable(true);
            builder.setIcon(R.drawable.ic_fp_40px);
            builder.setTitle("Fingerprint Login");
            builder.setMessage("Log in as " + mUsername);

            builder.setInverseBackgroundForced(true);
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mPassword = null;
                    dialog.dismiss();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    mPassword = null;
                }
            });

            mDialog = builder.create();
            mDialog.show();
        }
    }

    @Override
    public void onFingerprintScanResult(Boolean isGood) {
        if (isGood) {
            if (mPassword != null) {
                startLogin(mUsername, mPassword, mPin);
            }
            if (mDialog != null) {
                mDialog.dismiss();
            }
        } else {
            if (mDialog != null) {
                mDialog.setMessage("Error. Try again.");
            }
        }
    }
}
