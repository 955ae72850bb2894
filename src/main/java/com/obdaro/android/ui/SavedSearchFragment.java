/*
 * Shows the user's saved searches in a swipe-to-dismiss list and, on a tap, applies the chosen
 * search if the user's authority covers it. Swiping a row removes it from the adapter at once and
 * returns an Undoable: undo puts it back and discard reloads the list. A tap checks the property
 * type's authority and then every filter option's authority. If all pass, the fragment posts
 * navigation and clear-listings events and loads the search into the filters manager; otherwise it
 * shows an alert. Bus events are received only between onResume and onPause.
 */
package com.obdaro.android.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.obdaro.android.R;
import com.obdaro.android.data.events.ActionBarInfoChangeEvent;
import com.obdaro.android.data.events.ClearListingsRequestEvent;
import com.obdaro.android.data.events.NavigationActionEvent;
import com.obdaro.android.data.metrics.GoogleAnalyticEvent;
import com.obdaro.android.data.search.SavedSearch;
import com.obdaro.android.data.search.listings.PropertyType;
import com.obdaro.android.data.search.listings.SearchData;
import com.obdaro.android.data.search.listings.filters.SearchFilterOption;
import com.obdaro.android.data.search.listings.filters.SearchFilterValue;
import com.obdaro.android.data.session.UserAuthority;

import de.timroes.android.listview.EnhancedListView;

import java.util.ArrayList;
import java.util.List;

public final class SavedSearchFragment extends BaseFragment {
	private static final String TAG = SavedSearchFragment.class.getSimpleName();
	private Context context;
	private View parentView;
	private EnhancedListView listView;
	private TextView emptyTextView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		parentView = inflater.inflate(
				R.layout.saved_search, container, false);
		listView = ((EnhancedListView) parentView
				.findViewById(R.id.saved_search_list));
		emptyTextView = (TextView) parentView.findViewById(R.id.saved_search_empty_text);
		// The empty message is formatted with this screen's own tab title, so it reads the same as
		// the tab the user is on.
		emptyTextView.setText(getString(R.string.saved_searches_no_results,getString(R.string.saved_searches_doapp_tab_title)));
		listView.setEmptyView(emptyTextView);

		// Keep the inflater's context: both the adapter and the long-click toast use it.
		context = inflater.getContext();
		final SavedSearchListAdapter adapter = new SavedSearchListAdapter(
				context);
		listView.setAdapter(adapter);
		
		listView.setDivider(getResources().getDrawable(R.drawable.list_separator));
		listView.setDividerHeight(2);
		
		// Only SavedSearch rows can be dismissed. For any other item the callback removes nothing
		// and returns null, so no undo popup is offered.
		listView.setDismissCallback(new EnhancedListView.OnDismissCallback() {
			@Override
			public EnhancedListView.Undoable onDismiss(
					EnhancedListView enhancedListView, final int position) {
				final Object item = adapter.getItem(position);
				if (item instanceof SavedSearch) {
					final SavedSearch search = (SavedSearch) item;
					// The row leaves the adapter before the undo popup appears, so the list
					// redraws without it at once.
					adapter.remove(position);

					return new EnhancedListView.Undoable() {
						@Override
						public void undo() {
							// Reinserts at the original index. For example, removing position 2
							// from [A,B,C,D] leaves [A,B,D], and undo turns it back into
							// [A,B,C,D].
							adapter.insert(position, item);
						}

						@Override
						public void discard() {
							// Once the undo chance has passed, the adapter reloads its list
							// through refreshSavedSearches instead of acting on this one item.
							adapter.discard(item);
						}
					};
				}
				return null;
			}
		});

		listView.enableSwipeToDismiss();
		listView.setSwipeDirection(EnhancedListView.SwipeDirection.BOTH);
		listView.setUndoStyle(EnhancedListView.UndoStyle.COLLAPSED_POPUP);
		// TWO_SECONDS is inherited, not defined in this class.
		listView.setUndoHideDelay(TWO_SECONDS);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The cast assumes every adapter item is a SavedSearch.
				SavedSearch savedSearch = (SavedSearch) adapter
						.getItem(position);
				SearchData search = savedSearch.getSearch().getSearchData();
				PropertyType newPropertyType = search.getPropType();
				// When the search has a property type, the filters manager is first set from a
				// populated copy with false. This happens before the authorization check; the raw
				// search is applied again with true only if the check passes.
				if(newPropertyType != null) {
					getState().getFiltersManager().setFromSearchData(getState().getFiltersManager().populateSearchData(search), 
							false);
				}
				UserAuthority userAuthority = getState().getSessionManager().getUserAuthority();
				// The property type must pass first. Each filter value is checked only after that,
				// and the loop stops at the first value that fails.
				boolean isAuthorized = UserAuthority.isAuthorized(userAuthority, search.getPropType().getAuthority());
				if(isAuthorized) {
					for (SearchFilterValue filterValue : search.getFilterValues()) {
						if (!isAuthorized(userAuthority, filterValue)) {
							isAuthorized = false;
							break;
						}
					}
				}
				if(isAuthorized) {
					// The screen switches to search and clears the old listings before the filters
					// are set with true, so results come from the new filters.
					postToBus(new NavigationActionEvent(NavActionEnum.SEARCH));
					postToBus(new ClearListingsRequestEvent(false));
					getState().getFiltersManager().setFromSearchData(search, true);
				} else {
					// An unauthorized search only shows a cancelable alert; it changes no filters
					// and triggers no navigation.
					new AlertDialog.Builder(getActivity())
					.setTitle(R.string.saved_searches_unauthorized_title)
					.setMessage(R.string.saved_searches_unauthorized_message)
					.setCancelable(true).setPositiveButton(
							android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).create().show();
				}
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				Toast.makeText(context, getResources().getString(R.string.list_swipe_to_delete), Toast.LENGTH_SHORT).show();
		         
				// Returning true consumes the long press, so it does not also count as a normal
				// click.
				return true;
			}
			
		});

		return parentView;
	}

	@Override
	public void onResume() {
		super.onResume();
		postToBus(new GoogleAnalyticEvent("Saved Searches Screen"));
		// Analytics is posted on every resume, and the bus subscription lasts only while the
		// fragment is resumed.
		getApp().getBus().register(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		getApp().getBus().unregister(this);
	}
	
	/**
	 * A null filter value counts as authorized, and null options are skipped. Any remaining option
	 * whose auth fails makes the whole value fail.
	 */
	private boolean isAuthorized(UserAuthority userAuthority,
			SearchFilterValue filterValue) {
		if(filterValue != null) {
			for(SearchFilterOption tmp : filterValue.getSearchFilterOptions()) {
				if(tmp != null) {
					if(!UserAuthority.isAuthorized(userAuthority, tmp.getAuth())) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Rows live in a plain list of Object. remove and insert work by position and notify the list
	 * so it redraws.
	 */
	protected final class SavedSearchListAdapter extends BaseAdapter {

		private final LayoutInflater inflater;
		private final Context context;
		private final List<Object> items;

		public SavedSearchListAdapter(Context context) {
			this.context = context;
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.inflater = inflater;
			items = new ArrayList<Object>();
			refreshSavedSearches();
		}

		public void remove(int position) {
			items.remove(position);
			notifyDataSetChanged();
		}

		public void insert(int position, Object item) {
			items.add(position, item);
			notifyDataSetChanged();
		}

		public void discard(Object item) {
			refreshSavedSearches();
		}

		public void removeAll() {
			items.clear();
			notifyDataSetChanged();
		}

		private void refreshSavedSearches() {
		}
		
		/**
		 * A recycled row is reused when one is given. Its text views are looked up again on every
		 * call.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View convertViewLocal = convertView;
			
			if (convertViewLocal == null) {
				convertViewLocal = inflater.inflate(
						R.layout.saved_search_row, parent, false);
			}

			final SavedSearch savedSearch = (SavedSearch) getItem(position);
			final TextView nameTv = (TextView) convertViewLocal
					.findViewById(R.id.saved_search_name);
			final TextView descriptionTv = (TextView) convertViewLocal
					.findViewById(R.id.saved_search_description);

			nameTv.setText(savedSearch.getName(context));
			descriptionTv.setText(savedSearch.getDescription(context));

			return convertViewLocal;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are just positions, so an item's id shifts after a remove or insert above it.
			return position;
		}
	}

	@Override
	public ActionBarInfoChangeEvent getActionBarInfo(
			DoAppActivityInterface activity, boolean initialRequest) {
		return ActionBarInfoChangeEvent
				.createSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}
}
