/*
 * Runs an account-registration screen: the user enters a full name, user name and password and
 * sets a checkbox, then submits with the button or the keyboard's Enter or Done key. Submitting
 * posts an analytics event and a RegistrationRequestEvent, then turns on the activity's loading
 * indicator. The answer comes back as a RegistrationResultEvent, which turns the indicator off and
 * then either navigates to login or shows a toast. The fragment subscribes only between onResume
 * and onPause, so a result posted while it is paused is not handled here.
 */
package com.obdaro.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obdaro.android.R;
import com.obdaro.android.data.events.ActionBarInfoChangeEvent;
import com.obdaro.android.data.events.NavigationActionEvent;
import com.obdaro.android.data.events.RegistrationRequestEvent;
import com.obdaro.android.data.events.RegistrationResultEvent;
import com.obdaro.android.data.metrics.GoogleAnalyticEvent;
import com.squareup.otto.Subscribe;

public class CreateDoAppAccountFragment extends BaseFragment {

	/**
	 * Bound in onCreateView and read by startAccountCreation, so submission needs the view to
	 * exist already.
	 */
	private EditText fullNameEditText;
	private EditText userNameEditText;
	private EditText passwordEditText;
	private CheckBox sendSpamCheckBox;

	@Subscribe
	public void onRegistrationResultEvent(final RegistrationResultEvent event) {
		final Activity activity = getActivity();
		if (activity != null) {
			// Clears the loading state set in startAccountCreation before any outcome is shown.
			getDoAppActivity().setLoading(false);
			Toast toast = null;
			// A non-blank server message always wins over the result code; a message of "  " trims
			// to length 0, so the code-based text is used instead.
			if (event.getErrorMessage() != null
					&& event.getErrorMessage().trim().length() > 0) {
				toast = Toast
						.makeText(activity, event.getErrorMessage(), Toast.LENGTH_LONG);
			} else {
				int errorMessage = R.string.generic_error_message;
				switch (event.getResult()) {
					case SUCCEEDED:
						// Success shows no toast and just asks for navigation to the login screen.
						postToBus(new NavigationActionEvent(NavActionEnum.LOGIN));
						return;
					case FAILED_ALREADY_EXISTS:
						errorMessage = R.string.consumer_registration_already_have_an_account;
						break;
					case FAILED_INVALID_NAME:
						errorMessage = R.string.consumer_registration_invalid_name;
						break;
					case FAILED_INVALID_USERNAME:
						errorMessage = R.string.consumer_registration_invalid_user;
						break;
					case FAILED_INVALID_PASSWORD:
						errorMessage = R.string.consumer_registration_invalid_password;
						break;
					// Any other result keeps the generic error string set above.
					default:
						break;
				}
				toast = Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG);
			}
			if (toast != null) {
				toast.show();
			}
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.login_create_doapp_account,
				container, false);

		fullNameEditText = (EditText) v.findViewById(R.id.fullname);
		userNameEditText = (EditText) v.findViewById(R.id.username);
		passwordEditText = (EditText) v.findViewById(R.id.password);
		sendSpamCheckBox = (CheckBox) v.findViewById(R.id.send_spam);
		final TextView terms = (TextView) v
				.findViewById(R.id.consumer_registration_terms);

		// The terms string is parsed as HTML, so any markup in it is rendered rather than shown as
		// text.
		terms.setText(Html.fromHtml(getString(R.string.consumer_registration_terms)));

		terms.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final TermsFragment fragment = new TermsFragment();
				final Bundle args = new Bundle();
				// Opens the terms screen with the ARG_IS_LICENSE flag set to false.
				args.putBoolean("ARG_IS_LICENSE", false);
				fragment.setArguments(args);
				getDoAppActivity().setFragment(fragment,
						R.anim.abc_fade_in,
						R.anim.abc_slide_out_bottom, true);
			}
		});
		v.findViewById(R.id.consumer_registration_already_have_an_account)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						final Activity activity = getActivity();
						// The instanceof test is also false for null.
						if (activity != null && activity instanceof BaseActivity) {
							((BaseActivity)activity).setDefaultContent();
						}
					}
				});
		v.findViewById(R.id.consumer_registration_submit).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(final View v) {
						startAccountCreation();
					}
				});
		passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						boolean handled = false;
						// A hardware Enter submits only on its key-down; soft keyboards report
						// IME_ACTION_DONE through actionId instead.
						if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER 
								&& event.getAction() == KeyEvent.ACTION_DOWN) {
							startAccountCreation();
							hideSoftKeyboard();
							handled = true;
						} else if(actionId == EditorInfo.IME_ACTION_DONE) {
							startAccountCreation();
							hideSoftKeyboard();
							handled = true;
						}
						// Returning false for any other action leaves it to the default editor
						// handling.
						return handled;
					}
				});
		return v;
	}

	/**
	 * No checks are made here; the three strings and the checkbox state are sent as entered, and
	 * the result is judged by the receiver of the request.
	 */
	private void startAccountCreation() {
		final String fullName = fullNameEditText.getText().toString();
		final String userName = userNameEditText.getText().toString();
		final String password = passwordEditText.getText().toString();
		final boolean sendSpam = sendSpamCheckBox.isChecked();

		// The analytics event is posted before the request itself.
		postToBus(new GoogleAnalyticEvent("Consumer Registration",
				"consumer registration submitted"));
		postToBus(new RegistrationRequestEvent(fullName, userName, password, sendSpam));
		((BaseActivity) getActivity())
				.setLoading(R.string.loading_generic);
	}

	@Override
	public void onResume() {
		super.onResume();
		postToBus(new GoogleAnalyticEvent("Login Registration Screen"));
		// Subscribes for RegistrationResultEvent only while resumed; onPause undoes this.
		register(this);
	}
	
	@Override
	public void onPause() {
		unregister(this);
		super.onPause();
	}
	
	@Override
	public ActionBarInfoChangeEvent getActionBarInfo(
			DoAppActivityInterface activity, boolean initialRequest) {
		// Returns a freshly created default, ignoring both arguments.
		return ActionBarInfoChangeEvent.create();
	}

}
