/*
 * Shows an agent's details as server-rendered HTML in a web view and turns "search" links inside
 * that page into in-app searches. While resumed, the fragment is registered on the event bus, and
 * each resume posts an AgentSearchRequestEvent for the agent id and repository in mobile HTML
 * format. The reply arrives in onSearchInputStreamCompleteEvent, which reads the stream on the
 * app's background handler and then loads the page and installs the link callback on the UI
 * thread. onPause unregisters, so replies that arrive while paused are not received. If a
 * subbranding agent GUID is passed, an add-agent button runs subbranding on a worker thread, and
 * onSubbrandingChanged reports success or failure.
 */
package com.obdaro.android.ui;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.internal.view.SupportMenuItem;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.obdaro.android.R;
import com.obdaro.android.data.events.ActionBarInfoChangeEvent;
import com.obdaro.android.data.events.AgentSearchRequestEvent;
import com.obdaro.android.data.events.DrawerChangeEvent;
import com.obdaro.android.data.events.NavigationActionEvent;
import com.obdaro.android.data.events.SearchInputStreamCompleteEvent;
import com.obdaro.android.data.events.SearchRequestEvent;
import com.obdaro.android.data.events.SubbrandingEvent;
import com.obdaro.android.data.metrics.GoogleAnalyticEvent;
import com.obdaro.android.data.search.agents.AgentSearchData;
import com.obdaro.android.data.search.listings.SearchData;
import com.obdaro.android.publishers.SubbrandingManager;
import com.obdaro.android.util.Log;
import com.obdaro.android.util.Utils;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

/**
 * Displays details about the listing agent and offers the user various ways to
 * contact that agent.
 */
public class ContactAgentHtmlFragment extends BaseFragment {
	private static final String TAG = ContactAgentHtmlFragment.class
			.getSimpleName();
	public static final String EXTRA_LISTING_AGENTID = TAG + ":LISTING_AGENTID";
	public static final String EXTRA_LISTING = TAG + ":LISTING";
	public static final String EXTRA_REPOSITORY = TAG + ":EXTRA_REPOSITORY";
	public static final String EXTRA_SHOW_PICK_AN_AGENT = TAG
			+ ":SHOW_PICK_AN_AGENT";
	public static final String EXTRA_SUBBRANDING_AGENT_GUID = TAG
			+ ":SUB_BRANDING_AGENT_GUID";
	private View view;
	/**
	 * Set in onResume from the repository argument, and read when the options menu is built to
	 * decide whether the edit item is shown.
	 */
	private boolean isMyContacts;
	private DoAppWebView webview;
	private String agentId;

	@Subscribe
	public void onSearchInputStreamCompleteEvent(
			final SearchInputStreamCompleteEvent event) {
		// Reading the stream can block, so it runs on the background handler. All web view work is
		// posted back to the UI thread.
		getApp().getBgHandler().post(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "Received onSearchInputStreamCompleteEvent()");
				InputStream is = event.getInputStream();
				try {
					final String html = Utils.readStringFromStream(is);
					runOnUiThread(new RunnableFragment() {

						@Override
						public void run() {
							// The web view is looked up through the activity, not through this
							// fragment's own inflated view.
							webview = (DoAppWebView) getActivity()
									.findViewById(R.id.contact_agent_webview);
							webview.loadData(html, "text/html", null);
							// This later call, with an explicit UTF-8 encoding, decides the
							// content that stays loaded.
							webview.loadDataWithBaseURL(null, html, "text/html",
									"UTF-8", null);
							webview.setCallback(new DoAppWebView.DoAppWebViewCallback() {

								@Override
								public void onReceivedError(WebView view,
										int errorCode, String description,
										String failingUrl) {
								}

								@Override
								public void onProgressChanged(WebView view,
										int newProgress) {
								}

								@Override
								public void onPageStarted(WebView view,
										String url, Bitmap favicon) {

								}

								@Override
								public void onPageFinished(WebView view,
										String url) {

								}

								@Override
								public boolean shouldOverrideUrlLoading(
										WebView view, String iUrl) {

									final Uri url = Uri.parse(iUrl);
									final String scheme = url.getScheme();
									final String host = url.getHost();
									final String path = url.getPath();
									final String title = url
											.getQueryParameter("title");

									final String id = url
											.getQueryParameter("id");
									if (scheme.equals("search")) {
										final String typeString = host + path;
										SearchData.Type type = null;
										try {
											// getType throws IllegalArgumentException for unknown
											// strings. Catching it leaves type null, so the link
											// falls through and returns false.
											type = SearchData.Type.getType(typeString);
										} catch (final IllegalArgumentException e) {
											type = null;// do nothing handled
														// below...
										}
										if (type != null) {
											// The navigation runs here on the UI thread, so the
											// old listings' clearing is queued before the search.
											((BaseActivity) getActivity()).onNavigationActionEvent(new NavigationActionEvent(
													NavActionEnum.HYPERLINK_SEARCH));
											// Posted after the navigation call so the search
											// request follows the navigation to the hyperlink
											// search.
											postToBus(SearchRequestEvent
													.createForHyperlinkSearch(
															id, title, type));
											// Returning true consumes the link, so the web view
											// does not try to load a "search" URL. Any other link
											// returns false and loads normally.
											return true;
										}
									}
									return false;
								}
							});
						}
					});
				} catch (IOException e) {
					Log.e(TAG,
							"Failed to read html from stream: " + e.getMessage(),
							e);
				}
			}
		});
	}

	@Subscribe
	public void onSubbrandingChanged(final SubbrandingEvent event) {
		final DoAppActivityInterface activity = getDoAppActivity();

		// The event is ignored when no activity is available. In both outcomes the loading
		// indicator is cleared first.
		if (activity != null) {
			activity.setLoading(false);
			if (event.isSubbranded()) {
				activity.setDefaultContent();
				activity.postToBus(DrawerChangeEvent.openDrawer());

				// The analytics event carrying the agent id is sent only when the app, its state
				// and the subbranding manager are all available.
				if (this.getApp() != null && this.getState() != null
						&& this.getApp().getState().getSubbrandingManager() != null) {
					SubbrandingManager sbm = this.getApp().getState()
							.getSubbrandingManager();
					activity.postToBus(new GoogleAnalyticEvent("Sub-Brand App",
							"manual sub-branding success",
							sbm.getAgentId()));
				}
			} else {
				final String message = "Error Adding Agent";
				activity.alert(getString(R.string.generic_error_title), message);
				activity.postToBus(new GoogleAnalyticEvent("Sub-Brand App",
						"manual sub-branding fail", message));
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		view = inflater.inflate(R.layout.contact_agent_html, container, false);

		final String subBrandingAgentGUID = getArguments().getString(
				EXTRA_SUBBRANDING_AGENT_GUID);
		// Without a GUID, the add-agent button keeps the visibility given in the layout.
		if (subBrandingAgentGUID != null) {
			// manual sub-branding
			final Button addAgentButton = (Button) view
					.findViewById(R.id.add_agent_button);
			addAgentButton.setVisibility(View.VISIBLE);
			addAgentButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onSubbrandApp(v);
				}
			});
		}
		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.contact_menu, menu);
		// The edit item appears only for agents from the contact repository, and only when the ext
		// list enables adding and editing contacts.
		if (isMyContacts && getState().getExtList().isAddEditContactsEnabled()) {
			SupportMenuItem item = (SupportMenuItem) menu
					.findItem(R.id.menu_edit_contact);
			item.setVisible(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		// The home button and the exit item both act as a back press.
		case android.R.id.home:
			getActivity().onBackPressed();
			break;
		case R.id.exit:
			getActivity().onBackPressed();
			break;
		case R.id.menu_edit_contact:
			Bundle args = new Bundle();
			// Uses the agent id read in onResume, so the editor opens on the contact currently
			// shown.
			args.putString(ContactAddEditFragment.ARG_CONTACT_ID, agentId);
			Fragment frag = new ContactAddEditFragment();
			frag.setArguments(args);
			setFragment(frag, true);
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onResume() {
		super.onResume();
		postToBus(new GoogleAnalyticEvent("Agent Contact Screen"));
		// Pairs with unregister in onPause, so bus events reach this fragment only between resume
		// and pause.
		register(this);
		// Any failure is logged and no request is posted. One example is a repository argument
		// that is not an AgentRepository, which throws at the cast. isMyContacts is set before
		// that cast.
		try {
			agentId = getArguments().getString(EXTRA_LISTING_AGENTID);
			Serializable agentRepository = getArguments().getSerializable(
					EXTRA_REPOSITORY);
			isMyContacts = AgentSearchData.AgentRepository.CONTACT.equals(agentRepository);
			AgentSearchData agentSearchData = AgentSearchData
					.createAgentSearch(agentId,
							(AgentSearchData.AgentRepository) agentRepository,
							AgentSearchData.Format.MOBILE_HTML);
			postToBus(new AgentSearchRequestEvent(agentSearchData));
		} catch (final Exception ex) {
			Log.e(TAG, "Failed to initialize contact agent fragment", ex);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		unregister(this);
	}

	public ActionBarInfoChangeEvent getActionBarInfo(
			DoAppActivityInterface activity, boolean initialRequest) {
		return ActionBarInfoChangeEvent.create(R.string.contact_agent_title);
	}

	private void onSubbrandApp(final View v) {
		// The button stays disabled until the worker thread finishes, so a second press cannot
		// start another run. It is re-enabled through v.post because views may only be changed on
		// the UI thread.
		v.setEnabled(false);
		getDoAppActivity().setLoading(R.string.branding_loading);
		final SubbrandingManager sbm = getState().getSubbrandingManager();
		// The GUID is stored in preferences before doSubbranding runs, and that call then runs off
		// the UI thread.
		sbm.setAgentInPrefs(getArguments().getString(
				EXTRA_SUBBRANDING_AGENT_GUID));
		new Thread(new Runnable() {

			@Override
			public void run() {
				sbm.doSubbranding();
				v.post(new Runnable() {
					@Override
					public void run() {
						v.setEnabled(true);
					}
				});
			}
		}).start();
	}
}
