/*
 * Shows search results as a plain list, keeping its own ArrayList in step with the server-sorted
 * listings from ListingsManager and rebinding rows when favorites or authorisation change. Bus
 * events arrive only between onResume and onPause, and every view change is handed to
 * runOnUiThread. A listings change first requests the merge of new data into the list, then asks
 * the base class to show it and restore the scroll anchor.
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

public class SearchListFragment extends SearchListBaseFragment implements ViewPagerFragment {

    private static final String TAG = SearchListFragment.class.getSimpleName();

    private SearchListAdapter adapter;
	/**
	 * Same list object the adapter was built with, so edits here followed by notifyDataSetChanged
	 * update the rows.
	 */
	ArrayList<Listing> listings;

	@Subscribe
	public void onSearchCompleteEvent(SearchCompleteEvent event) {
		Search search = event.getSearch();
		// With no search in the event, the favorites empty-state text is used.
		boolean isFav = true;
		if (search != null) {
			isFav = search.getSearchData().isFavorite();
		}
		if (isFav) {
			setEmptyText(getString(R.string.favorites_no_results));
		}else{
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
        onListingChangeEvent(true);
    }

    private void updateListings() {
        Boolean didChange = false;
        // Holder for the listings to display.
        List<Listing> newListings;
        try {
            // Copy the server-sorted listings.
            newListings = new ArrayList<>(getState().getListingsManager().getServerSortedListings());
        } catch (Exception e) {
            // If we fail to get the listings then just empty them.
            newListings = new ArrayList<>();
        }
        final int newSize = newListings.size();
        // Remove current listings that no longer match the new listings at the same position.
        int i = 0;
        // Keeps only the common prefix with the new data: a listing that differs from the new one
        // at its index is removed. Example: old [A,B,C], new [A,C,D]: A stays, B is removed, C
        // then matches index 1, leaving [A,C]; the loop below appends D.
        while (i < listings.size()) {
            if (i < newSize && newListings.get(i).equals(listings.get(i))) {
                i++;
                continue;
            }
            listings.remove(i);
            didChange = true;
        }
        // Add all unknown listings to the listings we are currently showing.
        for (Listing l : newListings) {
            // Because what remains is a prefix of the new data, appending missing items in order
            // reproduces it exactly when it has no duplicates: old [A,B], new [B,A] becomes [B],
            // then [B,A].
            if (!listings.contains(l)) {
                listings.add(l);
                didChange = true;
            }
        }
        // The adapter is notified only when something was removed or added, so an identical
        // refresh causes no rebind.
        if(didChange){
            adapter.notifyDataSetChanged();
        }
    }

	@Subscribe
    public void onUnauthorizedActionEvent(UnauthorizedActionEvent event) {
        runOnUiThread(new BaseFragment.RunnableFragment() {
            @Override
            public void run() {
                // Rebinding makes each row re-read its favorite state from FavoritesManager.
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ListView listView = (ListView) view.findViewById(android.R.id.list);
        listView.setDivider(getResources().getDrawable(R.drawable.search_list_list_divider));
        listView.setDividerHeight((int) Utils.dpToPx(2f, inflater.getContext()));
        AppState state = getState();

        listings = new ArrayList<>();
        // Rows are seeded only when app state is initialized; otherwise the list starts empty
        // until a ListingsChangedEvent.
        if (state != null && getApp().getState().isInitialized()) {
            listings.addAll(state.getListingsManager().getServerSortedListings());
        }

        // No status flag icon and list-style analytics labels; the adapter is attached later by
        // the base class, not here.
        adapter = new SearchListAdapter(getActivity(), R.layout.search_list_row, getState(), false,false,listings);


        return view;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FrameLayout.LayoutParams params= (FrameLayout.LayoutParams) getListView().getLayoutParams();
        // Pushes the list below the ticker tape; the cast requires the list's layout params to be
        // FrameLayout params.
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
        // Paired with onPause, so the @Subscribe methods run only while the fragment is resumed.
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
        if (isVisibleToUser) {
            // Each time the page becomes visible it requests an action bar toggle and logs a
            // screen view.
            postToBus(new ActionBarToggleEvent(true, true));
            postToBus(new GoogleAnalyticEvent("List Screen"));
        }
    }
}
