/*
 * Shows search results as a gallery list backed by a local list that is kept in step with the
 * listings manager's server-sorted order. onCreateView seeds that list and hands the same instance
 * to the adapter, so later in-place edits show after a notify. Bus events drive the behaviour
 * while the fragment is resumed: listing changes merge the new order on the UI thread, a search
 * result picks the empty text, and auth or favorite changes redraw rows. Becoming visible posts
 * action-bar and analytics events.
 */
package com.obdaro.android.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.obdaro.android.AppState;
import com.obdaro.android.R;
import com.obdaro.android.data.events.ActionBarToggleEvent;
import com.obdaro.android.data.events.FavoriteChangedEvent;
import com.obdaro.android.data.events.ListingsChangedEvent;
import com.obdaro.android.data.events.SearchCompleteEvent;
import com.obdaro.android.data.events.SearchRequestEvent;
import com.obdaro.android.data.events.UnauthorizedActionEvent;
import com.obdaro.android.data.metrics.GoogleAnalyticEvent;
import com.obdaro.android.data.search.listings.Search;
import com.obdaro.android.db.table.listings.Listing;
import com.obdaro.android.util.Utils;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class SearchGalleryFragment extends SearchListBaseFragment implements
		ViewPagerFragment {
	private static final String TAG = SearchGalleryFragment.class
			.getSimpleName();

	private SearchListAdapter adapter;

	 /**
	  * This same list instance is shared with the adapter, so it must be edited in place, never
	  * replaced.
	  */
	 ArrayList<Listing> listings;

	@Subscribe
	public void onSearchCompleteEvent(SearchCompleteEvent event) {
		final Search search = event.getSearch();
		final boolean showFav;
		// With no search attached, the favorites empty text is used.
		if (search != null) {
			showFav = search.getSearchData().isFavorite();
		} else {
			showFav = true;
		}
		if (showFav) {
			setEmptyText(getString(R.string.favorites_no_results));
		} else {
			setEmptyText(getString(R.string.search_list_empty_list_text));
		}
	}

	@Subscribe
	public void onSearchRequestEvent(SearchRequestEvent event) {
		onSearchEvent(event);
	}

	@Subscribe
	public void onListingsChangedEvent(ListingsChangedEvent event) {
		runOnUiThread(new BaseFragment.RunnableFragment() {
			@Override
			public void run() {
				updateListings();
			}
		});
		// The base class is notified right after the UI-thread update is requested.
		onListingChangeEvent(true);
	}

	private void updateListings() {
		Boolean didChange = false;
		List<Listing> newListings;
		try {
			// A failed fetch is treated as an empty result, so every current row is removed.
			newListings = new ArrayList<Listing>(getState().getListingsManager().getServerSortedListings());
		} catch (Exception e) {
			newListings = new ArrayList<Listing>();
		}
		int newSize = newListings.size();
		// Keeps the existing rows only where they already match the new order index for index, and
		// drops each mismatch without advancing i. For example, old [A,B,C] against new [A,C,D]: A
		// stays, B is removed, and C then matches at index 1.
		for (int i = 0; i < listings.size();) {
			if (i < newSize && newListings.get(i).equals(listings.get(i))) {
				i++;
			} else {
				listings.remove(i);
				didChange = true;
			}
		}
		// Appends new listings that are not yet shown. Continuing the example, D is added, giving
		// [A,C,D]. The adapter is notified only if something changed.
		for (Listing l : newListings) {
			if (!listings.contains(l)) {
				listings.add(l);
				didChange = true;
			}
		}
		if (didChange) {
			adapter.notifyDataSetChanged();
		}
	}

	@Subscribe
	public void onUnauthorizedActionEvent(UnauthorizedActionEvent event) {
		runOnUiThread(new BaseFragment.RunnableFragment() {
			@Override
			public void run() {
				getAdapter().notifyDataSetChanged();
			}
		});
	}

	@Subscribe
	public void onFavoriteChangeEvent(FavoriteChangedEvent event) {
		runOnUiThread(new BaseFragment.RunnableFragment() {
			@Override
			public void run() {
				getAdapter().notifyDataSetChanged();
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		ListView listView = (ListView) view.findViewById(android.R.id.list);
		listView.setDivider(getResources().getDrawable(R.drawable.search_list_gallery_divider));
		// Gap between gallery rows is 5dp converted to pixels for this screen.
		listView.setDividerHeight((int) Utils.dpToPx(5.0F,inflater.getContext()));
		AppState state = getState();
	    listings = new ArrayList<Listing>();
		// The list is seeded only once app state is initialized and a listings manager exists;
		// otherwise it starts empty until the first change event.
		if(getApp().getState().isInitialized())
		{
			if(state != null)
			{
				if(state.getListingsManager() != null)
				{
					listings.addAll(state.getListingsManager().getServerSortedListings());
				}
			}
		}
		adapter = new SearchListAdapter(getActivity(),
				R.layout.search_gallery_row, getState(), true, true, listings);
			
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		//Push the list down underneath the ticker tape
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getListView().getLayoutParams();
		// The top margin equals the ticker tape height, so the first row starts below the tape.
		params.topMargin = (int) getResources().getDimension(R.dimen.ticker_tape_height);
		getListView().setLayoutParams(params);
	}

	@Override
	protected SearchListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void onResume() {
		super.onResume();
		getApp().getBus().register(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		getApp().getBus().unregister(this);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// The action-bar and analytics events are posted only when the page becomes visible, not
		// when it is hidden.
		if (isVisibleToUser) {
			postToBus(new ActionBarToggleEvent(true, true));
			postToBus(new GoogleAnalyticEvent("Gallery Screen"));
		}
	}
}
