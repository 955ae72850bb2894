/*
 * Lists remote saved searches that arrive over the event bus. onResume registers and posts a list
 * request, and the SearchParserCompleteEvent handler rebuilds the adapter on the UI thread from
 * the returned list. A tap posts navigation to search and a clear-listings request, then the
 * request event that the tapped item builds from app state. The adapter is created in
 * onViewCreated, so it exists before any resume-driven result arrives.
 */
package com.obdaro.android.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obdaro.android.R;
import com.obdaro.android.data.ExtListEnum;
import com.obdaro.android.data.events.ActionBarInfoChangeEvent;
import com.obdaro.android.data.events.ClearListingsRequestEvent;
import com.obdaro.android.data.events.NavigationActionEvent;
import com.obdaro.android.data.events.SearchParserCompleteEvent;
import com.obdaro.android.data.events.SearchRetsSavedSearchListRequestEvent;
import com.obdaro.android.data.search.RetsSavedSearch;
import com.obdaro.android.data.search.SavedSearchInterface;
import com.obdaro.android.data.search.SearchResult;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public final class SavedSearchRetsFragment extends BaseListFragment {
	private static final String TAG = SavedSearchRetsFragment.class
			.getSimpleName();
	private RetsSavedSearchAdapter<RetsSavedSearch> adapter;

	/**
	 * A result with no saved-search list, or no result at all, is ignored, and the current rows
	 * stay as they are.
	 */
	@Subscribe
	public void onRetsSavedSearchChangeEvent(SearchParserCompleteEvent event) {
		final SearchResult result = event.getResult();
		if (result != null) {
			final List<RetsSavedSearch> retsSavedSearches = result
					.getRetsSavedSearches();
			if (retsSavedSearches != null) {
				runOnUiThread(new BaseFragment.RunnableFragment() {
					@Override
					public void run() {
						// The adapter is cleared on every delivery, so repeated results replace
						// the rows rather than pile up.
						adapter.clear();
						if(retsSavedSearches.size() == 0) {
							// An empty list removes the adapter so the list falls back to its
							// empty text, named after the remote tab.
							setListAdapter(null);
							setEmptyText(getActivity().getString(
									R.string.saved_searches_no_results,
									getState()
											.getExtList()
											.getString(
													ExtListEnum.REMOTE_SAVED_SEARCH_NAME)));
						} else {
							for (RetsSavedSearch search : retsSavedSearches) {
								adapter.add(search);
							}
							// The adapter is attached again here because an earlier empty result
							// may have detached it.
							setListAdapter(adapter);
						}
						adapter.notifyDataSetChanged();
					}
				});
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		getApp().getBus().register(this);
		// Registering before posting the request lets this fragment receive the matching
		// completion event.
		postToBus(new SearchRetsSavedSearchListRequestEvent());
	}

	@Override
	public void onPause() {
		super.onPause();
		getApp().getBus().unregister(this);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		adapter = new RetsSavedSearchAdapter<RetsSavedSearch>(getActivity(),
				R.layout.saved_search_row, new ArrayList<RetsSavedSearch>());
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		postToBus(new NavigationActionEvent(NavActionEnum.SEARCH,
				SearchDummyFragment
						.createArgumentForListView(null)));
		postToBus(new ClearListingsRequestEvent(false));
		// The search request comes from the tapped item itself, built from current app state and
		// posted after navigation and clearing.
		postToBus(((SavedSearchInterface) l.getAdapter().getItem(position))
				.createSearchRequestEvent(getState()));
	}

	@Override
	public ActionBarInfoChangeEvent getActionBarInfo(
			DoAppActivityInterface activity, boolean initialRequest) {
		return ActionBarInfoChangeEvent
				.createSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}

	/**
	 * This adapter keeps its own reference to the backing list and reads rows from it directly in
	 * getView.
	 */
	protected final class RetsSavedSearchAdapter<T extends SavedSearchInterface>
			extends ArrayAdapter<T> {
		private final Context context;
		private final List<T> searches;

		public RetsSavedSearchAdapter(Context context,
				int textViewResourceId, List<T> objects) {
			super(context, textViewResourceId, objects);
			this.context = context;
			this.searches = objects;
		}
		
		@Override
		public View getView(int position, View v, ViewGroup parent) {
			View view = v;
			// A new row stores its text views in a ViewHolder tag. A recycled row leaves holder
			// null here, and the tag is read below.
			ViewHolder holder = null;
		    if (view == null) {
		        LayoutInflater vi = (LayoutInflater)context.getSystemService(
		                   Context.LAYOUT_INFLATER_SERVICE);
		        view = vi.inflate(R.layout.saved_search_row, null);
		        final TextView nameTv = ((TextView) view
						.findViewById(R.id.saved_search_name));
		        final TextView descriptionTv = ((TextView) view
						.findViewById(R.id.saved_search_description));
		        holder = new ViewHolder();
		        holder.name = nameTv;
		        holder.description = descriptionTv;
		        view.setTag(holder);
		        
		    }
		    
			T search = searches.get(position);
		    // A null entry leaves the row showing whatever it held before.
		    if(search != null) {
		    	if(holder == null) {
		    		holder = (ViewHolder)view.getTag();
		    	}
		    	final TextView nameTv = holder.name;
		    	final TextView descriptionTv = holder.description;
		        if(nameTv != null) {
		        	nameTv.setText(search.getName(context));
		        }
		        if(descriptionTv != null) {
		        	String desc = search.getDescription(context);
			        // A null or all-whitespace description shows as blank text. Either way the
			        // view is made visible, so a row hidden elsewhere shows again.
			        if(desc == null || desc.trim().length() == 0) {
			        	descriptionTv.setVisibility(View.VISIBLE);
			            descriptionTv.setText("");
			        } else{
			        	descriptionTv.setVisibility(View.VISIBLE);
			        	descriptionTv.setText(desc);
			        }
		        }
		    }
		    return view;
		}
		
	    public class ViewHolder {
	        TextView name;
	        TextView description;
	    }
	}
}
