/*
 * Lists agents from a directory or from the user's contacts, searched through the event bus, and
 * acts on a tapped agent according to a result action read from the fragment arguments. Typing in
 * the action-bar SearchView schedules a fuzzy search on a Handler two seconds after the last
 * change, while submitting posts it at once. The reply arrives as a SearchParserCompleteEvent; it
 * is stored in agentResult and drawn on the UI thread. In email-blast mode the list allows
 * multiple selection, and the send menu item gathers the checked agents' emails into an email
 * intent. The fragment registers with the bus in onResume and unregisters in onPause, so results
 * only arrive while it is resumed.
 */
package com.obdaro.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.internal.view.SupportMenuItem;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.Toast;

import com.obdaro.android.AppState;
import com.obdaro.android.R;
import com.obdaro.android.data.ExtListEnum;
import com.obdaro.android.data.events.ActionBarInfoChangeEvent;
import com.obdaro.android.data.events.AgentSearchRequestEvent;
import com.obdaro.android.data.events.LogoutResultEvent;
import com.obdaro.android.data.events.NavigationActionEvent;
import com.obdaro.android.data.events.SearchParserCompleteEvent;
import com.obdaro.android.data.metrics.GoogleAnalyticEvent;
import com.obdaro.android.data.search.agents.AgentResult;
import com.obdaro.android.data.search.agents.AgentSearchData;
import com.obdaro.android.data.search.agents.AgentSearchData.AgentRepository;
import com.obdaro.android.db.table.favorites.KeySearchData;
import com.obdaro.android.db.table.subbranded_agents.ListingAgent;
import com.obdaro.android.publishers.SessionManager;
import com.obdaro.android.publishers.SubbrandingManager;
import com.obdaro.android.util.Log;
import com.obdaro.android.util.ShareUtil;
import com.obdaro.android.util.Utils;
import com.squareup.otto.Subscribe;

import java.io.Serializable;
import java.util.ArrayList;

public final class AgentDirectorySearchFragment extends AgentDirectoryBaseFragment {

	private static final String TAG = AgentDirectorySearchFragment.class.getSimpleName();

	/**
	 * Debounce delay in milliseconds: each text change cancels the pending search and restarts
	 * this wait, so only a pause in typing sends a request.
	 */
	private static final long SEARCH_TEXT_CHANGED_TIMEOUT = 2000;

	private static final int WARN_THRESHOLD = 15;

	/**
	 * Argument key for an AgentRepository; if it is absent or holds another type, getRepository
	 * falls back to AGENT_DIRECTORY.
	 */
	public static final String ARG_REPOSITORY = "ARG_REPOSITORY";

	/**
	 * Argument key for the KeySearchData of the listing that SHARE_EMAIL shares; without it that
	 * action only shows an error toast.
	 */
	public static final String ARG_LISTING_UNIQUE_ID = "ARG_LISTING_UNIQUE_ID";

	/**
	 * Argument key for a ResultAction; if it is absent or holds another type, VIEW_DETAILS is
	 * used.
	 */
	public static final String ARG_RESULT_ACTION = "ARG_RESULT_ACTION";

	/**
	 * Boolean argument; when true, the contact detail screen also receives the agent's global
	 * unique id.
	 */
	public static final String ARG_SUBBRANDING = "ARG_SUBBRANDING";

	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that
	 * builds the fragment.
	 */
	private Handler searchHandler = new Handler();

	/**
	 * Replaced by configureRunnable for every new query, so callers remove the old instance from
	 * the handler before replacing it; otherwise the stale search would still run.
	 */
	private Runnable searchRunnable;

	/**
	 * Last search result; it is kept across state saves so onResume can redraw the directory
	 * without a new request.
	 */
	private AgentResult agentResult = null;

	/**
	 * Set only in onCreateOptionsMenu, so it is null until the menu exists.
	 */
	private SearchView search = null;

	private ListView listView = null;

	/**
	 * Makes the over-15 selection warning appear at most once per fragment instance.
	 */
	private boolean haventWarned = true;

	@Subscribe
	public void onSearchParserCompleteEvent(final SearchParserCompleteEvent event) {
		if (event.getAgentSearchData() != null) {
			Log.d(TAG, "Received SearchParserCompleteEvent");
			agentResult = event.getResult().getAgentResult();
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setAgents(agentResult);
					// Fills in the term only when the box is empty so typed text is not
					// overwritten; passing false sets the text without submitting it again.
					if (search != null && search.getQuery().length() == 0) {
						search.setQuery(event.getAgentSearchData().getTerm(), false);
					}
					hideLoading();
					// In blast mode an empty result leaves nobody to select, so the email opens
					// right away with no recipients.
					if (agentResult.getTotal() == 0) {
						if (getResultAction() == ResultAction.SHARE_EMAIL_BLAST) {
							doBlastIntent(null);
						}
					}
				}
			});
		}
	}

	@Subscribe
	public void onLogOutResultEvent(LogoutResultEvent event) {
		// Only the contacts list is tied to a session; after logout, that list is replaced by the
		// search screen.
		if (AgentRepository.CONTACT.equals(this.getRepository())) {
			if (!getState().getSessionManager().isLoggedIn()) {
				this.postToBus(new NavigationActionEvent(NavActionEnum.SEARCH));
			}
		}
	}

	/**
	 * Wraps the query in a new runnable stored in searchRunnable. When it runs, it shows the
	 * spinner and posts a fuzzy AgentSearchRequestEvent for the current repository; the answer
	 * returns through onSearchParserCompleteEvent.
	 */
	private void configureRunnable(final String query) {
		searchRunnable = new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "Searching for '" + query + "'");
				showLoading();
				AgentSearchData agentSearchData = AgentSearchData.createFuzzySearch(query, AgentDirectorySearchFragment.this.getRepository());
				AgentDirectorySearchFragment.this.postToBus(new AgentSearchRequestEvent(agentSearchData));
			}
		};
	}

	@Override
	protected void onConfigureView(final ListView listView) {
		this.listView = listView;
		// Multiple choice mode makes the ListView track checked rows, which the click listener and
		// the send item read through getCheckedItemCount and isItemChecked.
		if (getResultAction() == ResultAction.SHARE_EMAIL_BLAST) {
			listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			((AgentListAdapter) listView.getAdapter()).setMultiSelect(true);
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
				// Rows that are not ListingAgent items are ignored.
				Object o = listView.getAdapter().getItem(position);
				if (o instanceof ListingAgent) {
					final ListingAgent l = (ListingAgent) o;
					final FragmentActivity activity = getActivity();
					switch (getResultAction()) {
						case SHARE_EMAIL_BLAST:
							// The checkbox is toggled by hand for display, while the count below
							// reads the ListView's own checked state.
							CheckedTextView checkedTextView = (CheckedTextView) view.findViewById(R.id.check);
							checkedTextView.toggle();
							// For example, checking a 16th agent gives a count of 16, which is
							// above 15 and shows the warning; later selections stay silent.
							if (listView.getCheckedItemCount() > 15 && haventWarned) {
								AlertDialog.Builder errorAlertBuilder = new AlertDialog.Builder(getActivity());
								errorAlertBuilder.setMessage("The recommended number of users to share with is 15.");
								errorAlertBuilder.setTitle("Too Many Contacts Selected");
								errorAlertBuilder.setPositiveButton(getResources().getString(R.string.alertokbutton), null);
								errorAlertBuilder.setCancelable(false);
								AlertDialog errorAlert = errorAlertBuilder.create();
								errorAlert.show();
								haventWarned = false;
							}
							break;

						case SHARE_EMAIL:
							// Shares the listing named by the argument key with the tapped agent's
							// email as the only recipient, then finishes the hosting activity.
							KeySearchData keySearchData = getKeySearchData();
							if (keySearchData != null) {
								Intent shareListingWithContact = ShareUtil.createShareListingWithContactIntent(
										activity,
										l.getId(),
										getState().getListingsManager().getListing(keySearchData),
										new String[]{l.getEmail()},
										getState().getExtList(),
										getState().getSessionManager());
								activity.startActivity(shareListingWithContact);
								activity.finish();
							} else {
								Toast.makeText(activity, "There was a problem sharing...", Toast.LENGTH_LONG).show();
							}
							break;

						default:
							// VIEW_DETAILS and any other action

							if (l.getExternalUrl() != null) {
								// Agents with an external URL open in a web view; all others open
								// the contact screen with their id and the current repository.
								Bundle bundle = new Bundle();
								bundle.putString(WebLoaderFragment.EXTRA_URL, l.getExternalUrl());
								Fragment fragment = new WebLoaderFragment();
								fragment.setArguments(bundle);
								setFragment(fragment, true);
							} else {
								Bundle bundle = new Bundle();
								bundle.putString(ContactAgentHtmlFragment.EXTRA_LISTING_AGENTID, l.getId());
								bundle.putSerializable(ContactAgentHtmlFragment.EXTRA_REPOSITORY, AgentDirectorySearchFragment.this.getRepository());
								if (getArguments() != null) {
									boolean subbranding = getArguments().getBoolean(ARG_SUBBRANDING);
									if (subbranding) {
										bundle.putString(ContactAgentHtmlFragment.EXTRA_SUBBRANDING_AGENT_GUID, l.getGlobalUniqueId());
									}
								}
								Fragment fragment = new ContactAgentHtmlFragment();
								fragment.setArguments(bundle);
								setFragment(fragment, true);
							}
							break;
					}
				}
			}
		});
		((AgentListAdapter) listView.getAdapter()).setShowArrow(true);
	}

	/**
	 * A null recipient list becomes an empty array. The reply address comes from the subbranding
	 * manager's selected agent, if there is one. The body prefers the HTML branding message and
	 * falls back to the long message when the HTML one is null or empty. The method then logs
	 * analytics, marks the blast completed, starts the email and finishes the activity.
	 */
	private void doBlastIntent(String[] recipients) {
		if (recipients == null) {
			recipients = new String[0];
		}

		Activity activity = getActivity();
		AppState appState = getState();
		SessionManager sessionMgr = appState.getSessionManager();

		String replyAddress = null;

		if (sessionMgr != null) {
			SubbrandingManager sbm = sessionMgr.getSubbrandingManager();
			if (sbm != null) {
				ListingAgent selectedAgent = sbm.getSelectedAgent();
				if (selectedAgent != null) {
					replyAddress = selectedAgent.getEmail();
				}
			}
		}

		String body = sessionMgr.getBrandingShareMessageHtml();
		if (body == null || body.length() == 0) {
			body = sessionMgr.getBrandingShareMessageLong();
		}

		final Intent intent = ShareUtil.createEmailIntent(
				activity,
				R.string.share_brandedApp,
				recipients,
				activity.getResources().getString(R.string.share_branded_app_subject),
				body,
				null,
				replyAddress);

		postToBus(new GoogleAnalyticEvent("email blast completed"));

		// The completed status is written in an AsyncTask's doInBackground; startActivity below
		// does not wait for it.
		Utils.execute(new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				getState().getSessionManager().setShareBlastStatus(SessionManager.EmailBlastCommand.COMPLETED);
				return null;
			}
		});

		startActivity(intent);
		activity.finish();
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		inflater.inflate(R.menu.search_directory, menu);
		final boolean isEmailBlast = ResultAction.SHARE_EMAIL_BLAST.equals(getResultAction());
		final boolean isMyContacts = AgentRepository.CONTACT.equals(this.getRepository());

		// Blast mode swaps the search item for the send item; the search view below is still set
		// up on the hidden item.
		if (isEmailBlast) {
			final SupportMenuItem sendItem = (SupportMenuItem) menu.findItem(R.id.menu_item_send);
			sendItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem arg0) {
					int checkedItemCount = listView.getCheckedItemCount();
					// With nothing checked, a non-empty list asks the user to choose, while an
					// empty list sends with no recipients.
					if (checkedItemCount == 0) {
						if (listView.getCount() > 0) {
							Toast.makeText(getActivity(), "No users selected", Toast.LENGTH_LONG).show();
						} else {
							// Just send without recipients
							doBlastIntent(null);
						}
					} else {
						Activity activity = getActivity();
						AppState appState = getState();
						SessionManager sessionMgr = appState.getSessionManager();

						ArrayList<String> recipients = new ArrayList<String>();

						// Collects the emails of every checked ListingAgent row and skips null
						// emails; for example, three checked agents, one without an email, give
						// two recipients.
						for (int i = 0; i < listView.getCount(); i++) {
							if (listView.isItemChecked(i)) {
								Object o = listView.getAdapter().getItem(i);
								if (o instanceof ListingAgent) {
									ListingAgent agent = (ListingAgent) o;
									String email = agent.getEmail();
									if (email != null) {
										recipients.add(email);
									}
								}
							}
						}

						String[] recips = new String[recipients.size()];
						recips = recipients.toArray(recips);
						doBlastIntent(recips);
					}
					return true;
				}

			});

			sendItem.setVisible(true);

			final SupportMenuItem menuItem = (SupportMenuItem) menu.findItem(R.id.menu_search_directory);
			menuItem.setVisible(false);
		} else if (isMyContacts && this.getState().getExtList().isAddEditContactsEnabled()) {
			final SupportMenuItem addItem = (SupportMenuItem) menu.findItem(R.id.menu_add_contact);
			addItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem menuItem) {
					final Bundle arg = new Bundle();
					arg.putString(ContactAddEditFragment.ARG_CONTACT_ID, null);
					final Fragment frag = new ContactAddEditFragment();
					frag.setArguments(arg);
					setFragment(frag, true);
					return true;
				}
			});

			addItem.setVisible(true);
		}

		// The search view is wired in every mode, including when its item is hidden.
		final SupportMenuItem menuItem = (SupportMenuItem) menu.findItem(R.id.menu_search_directory);
		search = (SearchView) MenuItemCompat.getActionView(menuItem);

		String hintText;
		if (isMyContacts) {
			hintText = getString(R.string.contact_agent_my_contacts_hint);
		} else {
			hintText = getState().getExtList().getString(getActivity(), ExtListEnum.AGENT_SEARCH_HINT, R.string.contact_agent_directory_hint);
		}

		search.setQueryHint(hintText);
		search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				Log.d(TAG, "onQueryTextSubmit(" + query + ")");
				// A submit runs at once and cancels any search still waiting on the delay.
				searchHandler.removeCallbacks(searchRunnable);
				configureRunnable(query);
				searchHandler.post(searchRunnable);
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				Log.d(TAG, "onQueryTextChange(" + newText + ")");
				// Empty text, such as after clearing the box, schedules nothing, so the list keeps
				// its last results.
				if (newText != null && newText.length() != 0) {
					searchHandler.removeCallbacks(searchRunnable);
					configureRunnable(newText);
					searchHandler.postDelayed(searchRunnable, SEARCH_TEXT_CHANGED_TIMEOUT);
				}
				return true;
			}
		});

		// Hides the up arrow while the search view is expanded and restores it on collapse.
		menuItem.setSupportOnActionExpandListener(new MenuItemCompat.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				try {
					((NavDrawerActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
				} catch (Exception e) {
					// ignored when the activity has no usable action bar
				}
				return true;  // Return true to expand action view
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				try {
					((NavDrawerActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				} catch (Exception e) {
					// ignored when the activity has no usable action bar
				}
				return true;  // Return true to collapse action view
			}
		});
	}

	@Override
	public ActionBarInfoChangeEvent getActionBarInfo(DoAppActivityInterface parent, boolean isCurrentTopVisibleFragment) {
		int resid;
		// The title depends on the repository, and blast mode overrides it below.
		if (AgentRepository.AGENT_DIRECTORY.equals(getRepository())) {
			resid = R.string.menu_item_directory;
		} else {
			resid = R.string.menu_item_mycontacts;
		}

		final boolean isEmailBlast = ResultAction.SHARE_EMAIL_BLAST.equals(getResultAction());
		if (isEmailBlast) {
			resid = R.string.menu_item_sharesubbrandedapp;
		}

		return ActionBarInfoChangeEvent.create(resid);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registration lets the @Subscribe methods receive bus events; onPause undoes it.
		register(this);
		if (getRepository().equals(AgentRepository.AGENT_DIRECTORY)) {
			postToBus(new GoogleAnalyticEvent("Agent Directory Screen"));

			// The directory redraws a cached result when one exists and otherwise loads with an
			// empty query.
			if (searchHandler != null) {
				// Reload the list
				if (agentResult != null) {
					setAgents(agentResult);
					hideLoading();
				} else {
					searchHandler.removeCallbacks(searchRunnable);
					configureRunnable("");
					searchHandler.post(searchRunnable);
				}
			}

		}
		// The contacts list always asks again with an empty query on resume and does not reuse
		// agentResult.
		if (getRepository().equals(AgentRepository.CONTACT)) {
			postToBus(new GoogleAnalyticEvent("My Contact Screen"));
			if (searchHandler != null) {
				// Reload the list
				if (searchRunnable != null) searchHandler.removeCallbacks(searchRunnable);
				configureRunnable("");
				searchHandler.post(searchRunnable);
			}
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancels a pending debounced search so it does not fire while paused.
		if (searchHandler != null) searchHandler.removeCallbacks(searchRunnable);
		unregister(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		// When the ext list turns off picking from contacts, blast mode skips selection and opens
		// the email at once.
		if (getResultAction() == ResultAction.SHARE_EMAIL_BLAST) {
			if (!this.getState().getExtList().shouldMyContacts()) {
				doBlastIntent(null);
			}
		}
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		// agentResult is stored as a Serializable under this key and read back under the same key
		// in onActivityCreated.
		outState.putSerializable("agentResult", agentResult);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null) {
			agentResult = (AgentResult) savedInstanceState.getSerializable("agentResult");
		}
	}

	public AgentRepository getRepository() {
		AgentRepository repo = AgentRepository.AGENT_DIRECTORY;
		final Bundle arguments = getArguments();
		if (arguments != null) {
			Serializable serial = arguments.getSerializable(ARG_REPOSITORY);
			if (serial instanceof AgentRepository) {
				repo = (AgentRepository) serial;
			}
		}
		return repo;
	}

	private KeySearchData getKeySearchData() {
		KeySearchData ret = null;
		Bundle arguments = getArguments();
		if (arguments != null) {
			Serializable object = arguments.getSerializable(ARG_LISTING_UNIQUE_ID);
			if (object instanceof KeySearchData) {
				ret = (KeySearchData) object;
			}
		}
		return ret;
	}

	private ResultAction getResultAction() {
		ResultAction ret = ResultAction.VIEW_DETAILS;
		Bundle arguments = getArguments();
		if (arguments != null) {
			Serializable object = arguments.getSerializable(ARG_RESULT_ACTION);
			if (object instanceof ResultAction) {
				ret = (ResultAction) object;
			}
		}
		return ret;
	}

	/**
	 * The click listener handles only the two share actions specially; every other value,
	 * including ADD_LISTING_TO_CART, behaves like VIEW_DETAILS.
	 */
	public enum ResultAction {
		VIEW_DETAILS, SHARE_EMAIL, SHARE_EMAIL_BLAST, ADD_LISTING_TO_CART
	}

}
