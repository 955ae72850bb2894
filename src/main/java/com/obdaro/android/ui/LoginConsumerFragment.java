/*
 * Shows the consumer login form, which posts a user LoginRequestEvent on submit and also offers
 * Facebook login, account creation, a no-thanks exit and an optional forgot-password link.
 * onCreateView restores the remembered username and wires the controls according to ExtList flags
 * and session preferences. onResume fills in the username again and, when the fingerprint helper
 * reports status 1, runs popFingerprintDialog. That method copies the saved password into
 * mPassword and starts a scan, and onFingerprintScanResult logs in from that stored value. onPause
 * clears the stored password, the prompt and the loading indicator.
 */
package com.obdaro.android.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.obdaro.android.R;
import com.obdaro.android.data.ExtList;
import com.obdaro.android.data.ExtListEnum;
import com.obdaro.android.data.events.ActionBarInfoChangeEvent;
import com.obdaro.android.data.events.LoginRequestEvent;
import com.obdaro.android.data.metrics.GoogleAnalyticEvent;
import com.obdaro.android.data.session.LoginType;
import com.obdaro.android.publishers.SessionManager;
import com.obdaro.android.util.FacebookUtils;
import com.obdaro.android.util.FingerprintHelper;
import com.facebook.widget.LoginButton;

public class LoginConsumerFragment extends BaseFragment implements FingerprintHelper.FingerprintHelperCallback {
    FingerprintHelper fingerprintHelper;
    private LoginButton facebookLoginButton;
    /**
     * mUsername is set only when a remembered, non-blank user name is restored in onCreateView.
     * mPassword holds the saved password from popFingerprintDialog until a scan result, a cancel
     * or a pause, and a null value stops a good scan from logging in.
     */
    private AlertDialog mDialog = null;
    private String mUsername = null;
    private String mPassword = null;

    private EditText userNameEditText;
    private EditText passwordEditText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.login_consumer, container, false);

        fingerprintHelper = new FingerprintHelper(getContext());
        fingerprintHelper.setCallback(this);
        userNameEditText = (EditText) v.findViewById(R.id.username);
        passwordEditText = (EditText) v.findViewById(R.id.password);
        final SessionManager sessionManager = getState().getSessionManager();
        ExtList extList = getState().getExtList();

        // The username is restored only when usernames are remembered and the last login was as a
        // user rather than an agent. A blank saved name leaves mUsername null, which blocks the
        // fingerprint prompt.
        if (extList != null && extList.isRememberUsername()) {
            if (LoginType.USER.equals(sessionManager.getLastLoginType())) {
                final String username = sessionManager.getUserNamePreference();
                userNameEditText.setText(username);
                if (username != null && username.trim().length() > 0) {
                    mUsername = username;
                    passwordEditText.requestFocus();
                }
            }
        }
        facebookLoginButton = (LoginButton) v.findViewById(R.id.consumer_login_facebook_login);
        // The Facebook button gets its read permissions from FacebookUtils, and no result callback
        // is set on it here.
        facebookLoginButton.setReadPermissions(FacebookUtils.getReadPermissions());

        v.findViewById(R.id.consumer_login_create_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // pop the create new account frag holder onto the content frag
                getDoAppActivity().setFragment(
                        new CreateDoAppAccountFragment(),
                        R.anim.abc_fade_in,
                        R.anim.abc_slide_out_bottom,
                        false);
            }
        });

        v.findViewById(R.id.consumer_login_no_thanks).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (getDoAppActivity() != null) {
                    getDoAppActivity().setDefaultContent();
                }
                postToBus(new GoogleAnalyticEvent("Login Control", "cancel login"));
            }
        });

        final View forgotPasswordLink = v.findViewById(R.id.consumer_login_forgot_password_link);

        // The link is shown only when the ExtList supplies a forgot-password URL, which is opened
        // through an ACTION_VIEW intent.
        final String forgotPasswordUrl = getState().getExtList().getString(ExtListEnum.WAP_FORGOT_PASSWORD_URL);
        if (forgotPasswordUrl != null) {
            forgotPasswordLink.setVisibility(View.VISIBLE);
            forgotPasswordLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    postToBus(new GoogleAnalyticEvent("Login Control", "login forgot password"));
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(forgotPasswordUrl)));
                }
            });
        } else {
            forgotPasswordLink.setVisibility(View.GONE);
        }

        // An Enter key-down or the Done action submits the form and marks the event handled; other
        // actions fall through to default handling.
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

        // Saves the checkbox as the fingerprint preference before submitting, so the next
        // popFingerprintDialog uses the new choice.
        v.findViewById(R.id.consumer_login_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sessionManager.setFingerprintPref(fingerprintCb.isChecked());
                startLogin();
            }
        });

        // The row is hidden when there is no ExtList, when fingerprint login is disabled, or when
        // the helper status is not 1. Otherwise the checkbox shows the saved preference.
        if (extList == null || extList.disableFingerprintLogin() ||
                fingerprintHelper.getStatus() != 1) {
            v.findViewById(R.id.fingerprint_ll).setVisibility(View.GONE);
        } else {
            fingerprintCb.setChecked(sessionManager.getFingerprintPref());
        }
        return v;
    }

    /**
     * Starts the fingerprint prompt only when the ExtList allows fingerprint login and remembers
     * usernames, the last login was as a user, the preference is on, mUsername is non-empty and a
     * non-empty password is saved. Unlike the agent screen, no PIN is stored or sent.
     */
    void popFingerprintDialog() {
        final SessionManager sessionManager = getState().getSessionManager();
        ExtList extList = getState().getExtList();
        if (extList != null && !extList.disableFingerprintLogin()) {
            if (extList.isRememberUsername()) {
                if (LoginType.USER.equals(sessionManager.getLastLoginType())) {
                    Boolean useFingerprint = sessionManager.getFingerprintPref();
                    String password = sessionManager.getPasswordPreference();

                    if (useFingerprint && mUsername != null && mUsername.length() > 0) {
                        if (password != null && password.length() > 0) {
                            mPassword = password;
                            showDialog();
                            fingerprintHelper.authenticate();
                        }
                    }
                }
            }
        }
    }


    @Override
    public ActionBarInfoChangeEvent getActionBarInfo(DoAppActivityInterface activity, boolean initialRequest) {
        return ActionBarInfoChangeEvent.create();
    }

    @Override
    public void onResume() {
        super.onResume();

        postToBus(new GoogleAnalyticEvent("Consumer Login Screen"));

        // The username field is refilled from preferences on every resume when usernames are
        // remembered and the last login was as a user. mUsername is not updated here, so the
        // prompt still depends on the value set in onCreateView.
        final SessionManager sessionManager = getState().getSessionManager();
        final ExtList extList = getState().getExtList();
        if (extList != null && extList.isRememberUsername() && sessionManager != null) {
            if (LoginType.USER.equals(sessionManager.getLastLoginType())) {
                userNameEditText.setText(sessionManager.getUserNamePreference());
                passwordEditText.requestFocus();
            }
        }
        if (fingerprintHelper.getStatus() == 1) {
            popFingerprintDialog();
        }

    }

    @Override
    public void onPause() {
        // Clears the loading indicator that startLogin turns on, so it does not outlive this
        // screen, and closes the fingerprint prompt, which onResume shows again.
        getDoAppActivity().setLoading(false);
        mPassword = null;
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
        super.onPause();
    }

    @Override
    public boolean isModal() {
        return true;
    }

    private void startLogin() {
        final String userName = userNameEditText.getText().toString();
        final String password = passwordEditText.getText().toString();
        startLogin(userName, password);
    }

    /**
     * There is no server choice on this screen, so the request is always posted and then the
     * loading indicator is shown.
     */
    private void startLogin(final String userName, final String password) {
        hideSoftKeyboard();
        postToBus(LoginRequestEvent.createUser(userName, password));
        getDoAppActivity().setLoading(R.string.login_loading);
    }

    /**
     * Builds a prompt only when isGoogle() is true; otherwise the scan still runs, and the
     * callback's null checks on mDialog cover the missing dialog. Cancel and any other
     * cancellation clear mPassword, so a later good scan does nothing.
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
        if (isGood && mPassword != null) {
            startLogin(mUsername, mPassword);
            if (mDialog != null) {
                mDialog.dismiss();
            }
        } else if (!isGood) {
            if (mDialog != null) {
                mDialog.setMessage("Error. Try again.");
            }
        }
    }
}
