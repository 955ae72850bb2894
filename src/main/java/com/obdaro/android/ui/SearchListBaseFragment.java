/*
 * Shared base for the search list and gallery fragments: shows or hides the list depending on
 * whether a search has run, turns scroll-to-edge callbacks into pagination events, and restores
 * the scroll position around the last listing seen. The anchor listing lives in the
 * ListingsManager while its pixel offset lives in lastOffset; both are written when an edge is
 * reached and read back whenever the list is shown or becomes visible. Subclasses supply the
 * adapter through getAdapter.
 */
package com.obdaro.android.ui;

import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.obdaro.android.R;
import com.obdaro.android.data.events.ActionBarInfoChangeEvent;
import com.obdaro.android.data.events.NavigationActionEvent;
import com.obdaro.android.data.events.SearchListInitialSearchEvent;
import com.obdaro.android.data.events.SearchListScrollToBottomEvent;
import com.obdaro.android.data.events.SearchListScrollToTopEvent;
import com.obdaro.android.data.events.SearchRequestEvent;
import com.obdaro.android.data.metrics.GoogleAnalyticEvent;
import com.obdaro.android.db.table.listings.Listing;
import com.obdaro.android.util.Log;

import java.io.Serializable;

public abstract class SearchListBaseFragment extends BaseListFragment implements ViewPagerFragment {

	private static final String TAG = SearchListBaseFragment.class.getSimpleName();
	/**
	 * Pixel offset of the anchor row from the list top, paired with the ListingsManager's last
	 * listing for setSelectionFromTop.
	 */
	private int lastOffset;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setEmptyText(getString(R.string.search_list_empty_list_text));
		// The list is shown only once data from a previous search exists; otherwise the adapter is
		// detached and the list hidden.
		onListingChangeEvent(getState() != null && getState().getSearchManager() != null && getState().getSearchManager().getLastSearchData() != null);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Retaining the instance keeps lastOffset across configuration changes.
		setRetainInstance(true);
		setHasOptionsMenu(true);
		View view = super.onCreateView(inflater, container, savedInstanceState);
		setOnScrollChangeListener(view, new OnScrollChangeListener() {
			@Override
			public void onBottomOfListReached(int index,Listing listing,int offset) {
				// make sure we don't do pagination of a built in search
				if (!getState().getSearchManager().getLastSearchData().isBuiltInSearch()) {
					// The edge listing and offset are stored before posting, so the position can
					// be restored when the list is shown again.
					getState().getListingsManager().setLastListingInSearchList(listing);
					lastOffset = offset;
					postToBus(new SearchListScrollToBottomEvent(index));
				}
			}

			@Override
			public void onTopOfListReached(int index,Listing listing,int offset) {
				// make sure we don't do pagination of a built in search
				if (!getState().getSearchManager().getLastSearchData().isBuiltInSearch()) {
					getState().getListingsManager().setLastListingInSearchList(listing);
					lastOffset = offset;
					postToBus(new SearchListScrollToTopEvent(index));
				}
			}
		});

		return view;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Gallery versus list only changes the analytics labels below.
		boolean isGallery = this instanceof SearchGalleryFragment;
		Object item = l.getAdapter().getItem(position);
		if (item instanceof Listing) {
			Listing listing = (Listing) item;
			// The details screen receives the listing's unique id under the MLS_ID key.
			postToBus(new NavigationActionEvent(NavActionEnum.LISTING_DETAILS, new Pair<String, Serializable>(DefaultListingDetailsActivity.MLS_ID, listing.getUniqueId())));
			if (isGallery) {
				postToBus(new GoogleAnalyticEvent("Gallery Table","gallery listing selected",listing.getMlsId()));
			}
			else {
				postToBus(new GoogleAnalyticEvent("List Table", "list listing selected", listing.getMlsId()));
			}

		}
	}

	@Override
	public ActionBarInfoChangeEvent getActionBarInfo(DoAppActivityInterface activity, boolean initialRequest) {
		return ActionBarInfoChangeEvent.createSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			Listing lastListing = getState().getListingsManager().getLastListingInSearchList();
			// Listings without an index hide the list and trigger a fresh initial search.
			if (getState().getListingsManager().hasNonIndexedListings()) {
				Log.wtf(TAG, "ListingsManager has non-indexed listings. Re-searching for list view.");
				onListingChangeEvent(false);
				postToBus(new SearchListInitialSearchEvent());
			}
			// Linear scan for the anchor listing; if none matches, the scroll position is left as
			// it is.
			for (int i = 0; i < getAdapter().getCount(); i++) {
				if (getAdapter().getItem(i).equals(lastListing)) {
					Log.d(TAG, "Restoring list position. index: " + i + " | offset: " + lastOffset);
					getListView().setSelectionFromTop(i, lastOffset);
					break;
				}
			}
		}
	}

	protected abstract BaseAdapter getAdapter();

	protected void onSearchEvent(SearchRequestEvent event) {
		// Only a next-page search keeps the position; any other search clears the anchor and
		// offset and jumps to the top.
		if (!event.isListNextPageSearch()) {
			runOnUiThread(new BaseFragment.RunnableFragment() {
				@Override
				public void run() {
					Log.d(TAG, "Manually resetting list to top");
					getState().getListingsManager().setLastListingInSearchList(null);
					lastOffset = 0;
					getListView().setSelectionFromTop(0, 0);
				}
			});
		}
	}

	protected void onListingChangeEvent(final boolean show) {
		runOnUiThread(new BaseFragment.RunnableFragment() {
			@Override
			public void run() {
				if (show) {
					Listing lastListing = getState().getListingsManager().getLastListingInSearchList();
					if (getView() != null) {
						// Reattaches the adapter only if it was detached, for example by an
						// earlier call with show false.
						if (getListAdapter() != getAdapter()) {
							setListAdapter(getAdapter());
						}

						for (int i = 0; i < getAdapter().getCount(); i++) {
							if (getAdapter().getItem(i).equals(lastListing)) {
								Log.d(TAG, "Restoring list position. index: " + i + " | offset: " + lastOffset);
								getListView().setSelectionFromTop(i, lastOffset);
								break;
							}
						}
						setListShown(true);
					}
				}
				else {
					// Hiding invalidates and detaches the adapter, so the next show has to
					// reattach it above.
					getAdapter().notifyDataSetInvalidated();
					setListShown(false);
					setListAdapter(null);
				}
			}
		});
	}

}
