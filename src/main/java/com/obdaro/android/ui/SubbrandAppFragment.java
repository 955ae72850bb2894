/*
 * Screen where the user enters a sub-branding key by hand and submits it. onAttach registers the
 * fragment on the event bus and onDetach unregisters it, so onSubbrandingChanged only receives
 * SubbrandingEvents while the fragment is attached. Submitting stores the typed key through
 * SubbrandingManager and runs doSubbranding on a new thread. The result arrives separately as a
 * SubbrandingEvent, which clears the loading state and either shows the default content with the
 * drawer open or shows an error alert. The key label, hint text and request-agent email come from
 * the ExtList held in state.
 */
package com.obdaro.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obdaro.android.R;
import com.obdaro.android.data.ExtList;
import com.obdaro.android.data.events.ActionBarInfoChangeEvent;
import com.obdaro.android.data.events.DrawerChangeEvent;
import com.obdaro.android.data.events.SubbrandingEvent;
import com.obdaro.android.data.metrics.GoogleAnalyticEvent;
import com.obdaro.android.publishers.SubbrandingManager;
import com.obdaro.android.util.ShareUtil;
import com.squareup.otto.Subscribe;

public class SubbrandAppFragment extends BaseFragment {
	private static final String TAG = SubbrandAppFragment.class.getSimpleName();
	
	private EditText subbrandingKeyEditText;
	
	@Subscribe
	public void onSubbrandingChanged(final SubbrandingEvent event) {
		// The activity can be null if the event arrives while the fragment is no longer attached;
		// in that case the event is ignored.
		final DoAppActivityInterface activity = getDoAppActivity();
		if(activity != null) {
			activity.setLoading(false);
			
			if(event.isSubbranded()) {
				hideSoftKeyboard();
				activity.setDefaultContent();
				activity.postToBus(DrawerChangeEvent.openDrawer());
				// The success analytics event is posted only when the app, state and sub-branding
				// manager are all present, because it needs the manager's agent id.
				if(getApp() != null && getState() != null && getApp().getState().getSubbrandingManager() != null) {
					final SubbrandingManager sbm = getApp().getState().getSubbrandingManager();
					activity.postToBus(new GoogleAnalyticEvent("Sub-Brand App", "manual sub-branding success", sbm.getAgentId()));
				}
			}
			else {
				// The server's message is preferred; the bundled error string is used only when
				// the server sent none.
				String message = event.getServerMessage();
				if(message == null) {
					message = getString(R.string.branding_error_message);
				}
				activity.alert(getString(R.string.generic_error_title), message);
				activity.postToBus(new GoogleAnalyticEvent("Sub-Brand App", "manual sub-branding fail", message));
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.subbrand_app, container, false);
		
		subbrandingKeyEditText = (EditText)v.findViewById(R.id.subbrand_app_subbranding_key);
		v.findViewById(R.id.subbrand_app_submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSubbrandApp(v);
			}
		});

		final View requestAgent = v.findViewById(R.id.subbrand_app_request_realtor);
		getState().getSessionManager();
		final ExtList extList = getState().getExtList();
		String brandingKeyLabel = extList.getSubbrandingKeyLabel();
		final String contactInformation = extList.getSubbrandingRequestKeyEmail();
		// With no request email configured, the request-agent control is hidden, so the click
		// handler below is never set.
		if (contactInformation == null || contactInformation.trim().length() == 0) {
			requestAgent.setVisibility(View.GONE);
		} else {
			requestAgent.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Builds an email intent addressed only to the configured contact, using
					// bundled subject and body strings.
					Intent sendEmail = ShareUtil.createEmailIntent(getActivity(), R.string.branding_request_agent_title, new String[]{contactInformation}, getString(R.string.branding_request_agent_subject), getString(R.string.branding_request_agent_body), null, null);

					startActivity(sendEmail);
				}
			});
		}

		String hintText = extList.getSubbrandingKeyHintText();
		// The hint text replaces the note only when it has non-whitespace content; otherwise the
		// layout's own text stays.
		if (hintText != null && hintText.trim().length()>0) {
			((TextView) v.findViewById(R.id.subbrand_app_note)).setText(hintText);
		}

		// An empty but non-null label is kept as is; only null uses the fallback label.
		if(brandingKeyLabel == null) {
			brandingKeyLabel = getString(R.string.branding_key_fallback_label);
		}
		subbrandingKeyEditText.setHint(brandingKeyLabel);
		
		return v;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		postToBus(new GoogleAnalyticEvent("Manual SubBrand Screen"));
		// Registering after super.onAttach means bus callbacks can reach getDoAppActivity() once
		// the fragment has an activity.
		register(this);
	}
	
	@Override
	public void onDetach() {
		// Unregistering comes before super.onDetach so no SubbrandingEvent is delivered after the
		// activity reference is dropped.
		unregister(this);
		super.onDetach();
	}
	
	@Override
	public ActionBarInfoChangeEvent getActionBarInfo(DoAppActivityInterface activity, boolean initialRequest) {
		return ActionBarInfoChangeEvent.create(R.string.branding_title);
	}
	
	private void onSubbrandApp(final View v) {
		hideSoftKeyboard();
		
		// The submit button stays disabled until the background work returns, which blocks
		// repeated submissions.
		v.setEnabled(false);
		getDoAppActivity().setLoading(R.string.branding_loading);

		final SubbrandingManager sbm = getState().getSubbrandingManager();
		// The key is saved on the calling thread before the worker thread starts doSubbranding.
		sbm.setAgentInPrefs(subbrandingKeyEditText.getText().toString());
		(new Thread(new Runnable() {

			@Override
			public void run() {
				 sbm.doSubbranding();
				 // The button is re-enabled through v.post because views must only be changed on
				 // the UI thread.
				 v.post(new Runnable() {
					@Override
					public void run() {
						v.setEnabled(true);
					}
				 });
			}
			
		})).start();
	}
	
}
