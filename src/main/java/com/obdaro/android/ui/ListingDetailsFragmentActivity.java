/*
 * Shows a swipeable pager of listing detail pages, with one fragment for each listing held by the
 * shared listings manager, and keeps the visible page and its neighbours supplied with full
 * details. onCreate reads the starting key from the intent. Once app state is initialized, either
 * at once or later through afterAppInitialization after posting an InitializeEvent, it builds the
 * adapter and jumps to that listing. Each page change reveals the options bar, updates the title,
 * posts detail searches for the current and adjacent listings, and unloads far-away fragments.
 * Completed searches arrive on the Otto bus and are copied into the adapter's listings.
 */
package com.obdaro.android.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;

import com.obdaro.android.R;
import com.obdaro.android.data.events.DetailSearchCompleteEvent;
import com.obdaro.android.data.events.FavoriteAddRequest;
import com.obdaro.android.data.events.FavoriteRemoveRequest;
import com.obdaro.android.data.events.InitializeEvent;
import com.obdaro.android.data.events.SearchRequestEvent;
import com.obdaro.android.db.table.favorites.KeySearchData;
import com.obdaro.android.db.table.listings.Listing;
import com.obdaro.android.publishers.ListingsManager;
import com.obdaro.android.util.Log;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Activity which handles a list of Listings and navigation between them.
 */
public final class ListingDetailsFragmentActivity extends
DefaultListingDetailsActivity {

	private final static String TAG = ListingDetailsFragmentActivity.class
			.getSimpleName();
	/**
	 * Created in initViewPager, so it stays null until app state is initialized; onPause and
	 * onResume check it for that reason.
	 */
	private DetailListingViewPager pager;
	/**
	 * Key of the listing to open first, read from the intent extras or restored state; null when
	 * the intent has no extras.
	 */
	private KeySearchData mlsId;
	/**
	 * Key of the listing being viewed, paired with the time in milliseconds at which its viewing
	 * started.
	 */
	private Pair<KeySearchData, Long> currentMls;
	private ListingPagerAdapter adapter;



	/**
	 * Only listings whose detail level is full are pushed into the adapter, so summary-level
	 * entries never overwrite page data; afterwards the options buttons are refreshed and any
	 * alert is dismissed.
	 */
	@Subscribe
	public void onDetailSearchCompleteEvent(final DetailSearchCompleteEvent dsce) {
		Log.d(TAG, "Received DetailSearchCompleteEvent");
		List<Listing> listings = getState().getListingsManager().getListings();
		// Read-only view, so iterating cannot change the manager's list.
		listings = Collections.unmodifiableList(listings);
		for (Listing l : listings) {
			if (l.getDetailLevel().isFull()) {
				adapter.updateListing(l);
			}
		}
		updateOptionsButtons();
		dismissAlert();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Intent i = getIntent();
		final Bundle extras = i == null ? null : i.getExtras();
		if (extras != null) {
			mlsId = (KeySearchData) extras.getSerializable(MLS_ID);
		} else {
			mlsId = null;
		}

		// Pager setup runs on exactly one path: here when state is ready, otherwise in
		// afterAppInitialization once the posted InitializeEvent has been handled.
		if(!getApp().getState().isInitialized()) {
			getApp().getBus().post(new InitializeEvent());
		}
		else {
			initViewPager();
		}
	}
	@Override
	public void afterAppInitialization() {
		super.afterAppInitialization();
		initViewPager();
	}

	@Override
	protected void onPause() {
		// Closes the viewing session of the visible page before pausing; pager is null if setup
		// never ran.
		if (pager != null) {
			final int currentItem = pager.getCurrentItem();
			final Listing currentListing = adapter.getItemListing(currentItem);
			if (currentListing != null)
				handleViewListingSession(currentListing, currentItem);
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Restarts the viewing timer for the visible listing, so time spent paused is not counted.
		if (pager != null) {
			final int currentItem = pager.getCurrentItem();
			final Listing currentListing = adapter.getItemListing(currentItem);
			if (currentListing != null) {
				currentMls = new Pair<>(
						currentListing.getUniqueId(), System.currentTimeMillis());
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.detail_activity_menu, menu);
		return true;
	}

	@Override
	public View getOptionsMenuView() {
		return findViewById(R.id.listingDetailOptionsLayout);
	}

	@Override
	public View getOptionsMenuAnchorView() {
		return findViewById(R.id.optionsAnchor);
	}

	@Override
	public int getContentViewLayout() {
		return R.layout.listing_detail_pager;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		// The Up button and the exit item both act like Back; any other item goes to the base
		// class.
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			handled = true;
			break;
		case R.id.exit:
			onBackPressed();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Builds the adapter from the manager's current listings and opens the page of mlsId. If that
	 * listing is not in the list, getItemPositionByListing returns -1, which ViewPager clamps to
	 * page 0.
	 */
	private final void initViewPager() {
		final ListingsManager listingsManager = getState().getListingsManager();
		final List<Listing> listings = getState().getListingsManager()
				.getListings();
		// request the details of the requested listing if it isn't known yet
		if (listingsManager.getListing(mlsId) == null) {
			// The adapter is built from the list as it is now; when this search completes,
			// onDetailSearchCompleteEvent appends the listing as a new page.
			postToBus(SearchRequestEvent.createDetail(mlsId));
		}

		pager = (DetailListingViewPager) findViewById(R.id.detailListingPager);
		adapter = new ListingPagerAdapter(getSupportFragmentManager(), listings);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				handleNavigationChanged(position);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		pager.setAdapter(adapter);
		pager.addNoSwipeChild(R.id.listingDetailImageView);
		pager.setNoSwipeScrollView(R.id.listingDetailScroller);
		// Keeps two pages alive on each side of the visible one, beyond the single neighbour that
		// is preloaded.
		pager.setOffscreenPageLimit(2);

		pager.setCurrentItem(adapter.getItemPositionByListing(getState()
				.getListingsManager().getListing(mlsId)));
		// Called directly so the first page gets the same setup as pages reached by swiping.
		handleNavigationChanged(pager.getCurrentItem());
	}

	/**
	 * Runs on every page selection and once at setup. The options bar is revealed only when the
	 * new page is scrolled to the top, and the quick-return listener is set to onscreen so its
	 * state matches the animation.
	 */
	private void handleNavigationChanged(final int currentItem) {
		final ListingDetailsFragment fragment = (ListingDetailsFragment) adapter
				.getItem(currentItem);
		if (fragment.getScrollView() != null
				&& fragment.getScrollView().getScrollY() == 0) {
			final View optionsView = findViewById(R.id.optionsAnchor);
			final Animation reveal = QuickReturnForDetailOptions
					.createRevealAnimation(optionsView);
			optionsView.startAnimation(reveal);
			final ScrollViewListener listener = fragment.getScrollView()
					.getListener();
			if (listener instanceof QuickReturnForDetailOptions) {
				((QuickReturnForDetailOptions) listener).setmState(QuickReturnForDetailOptions.STATE_ONSCREEN);
			}
		}
		updateText(currentItem);
		final Listing currentListing = adapter.getItemListing(currentItem);
		if (currentListing != null) {
			updateOptionsButtons();
			// A detail request is posted for the current listing even when it already has full
			// detail.
			postToBus(SearchRequestEvent.createDetail(
					currentListing.getUniqueId()));
			handleViewListingSession(currentListing, currentItem);
			preloadAdjacentListings(currentItem);
			unloadDistantListings(currentItem);
		}
	}

	/**
	 * Compares the time since currentMls was set with a 2000 ms threshold, then restarts the timer
	 * for the given listing. The currentItem argument is not used.
	 */
	private void handleViewListingSession(final Listing currentListing,
			final int currentItem) {
		if (currentMls != null) {
			final long timeElapsed = (System.currentTimeMillis()
					- currentMls.second);
			// threshold (ms) for considering this listing as "viewed"
			final long VIEW_THRESHOLD = 2000;
			if (timeElapsed > VIEW_THRESHOLD) {
				new HashMap<String, String>();
			}
		}
		currentMls = new Pair<>(
				currentListing.getUniqueId(), System.currentTimeMillis());
	}

	private void reloadCurrentListing(final int currentItem) {
		final Listing currentListing = adapter.getItemListing(currentItem);
		final KeySearchData mlsKey = currentListing.getUniqueId();
		postToBus(SearchRequestEvent.createDetail(mlsKey));
	}

	/**
	 * Batches the neighbours that still lack full detail into one search; nothing is posted when
	 * both are loaded.
	 */
	private void preloadAdjacentListings(final int currentItem) {
		final List<KeySearchData> listingsToRequest = new ArrayList<>();
		for (final Listing l : adapter.getAdjacentListings(currentItem)) {
			if (!l.getDetailLevel().isFull()) { // if not already loaded, send
				// off a request for details
				listingsToRequest.add(l.getUniqueId());
			}
		}
		if (!listingsToRequest.isEmpty())
			postToBus(SearchRequestEvent.createDetail(listingsToRequest
					.toArray(new KeySearchData[listingsToRequest.size()])));
	}

	/**
	 * getFragmentByMLS never returns null: an unmatched key yields a new, unattached fragment, so
	 * unload is still safe to call.
	 */
	private void unloadDistantListings(final int currentItem) {
		for (final Listing l : adapter.getDistantListings(currentItem)) {
			final KeySearchData item = l.getUniqueId();
			final ListingDetailsFragment fragment = adapter.getFragmentByMLS(item);
			fragment.unload();
		}
	}

	/**
	 * The title shows a 1-based position and a total that is never below it. Page 0 of 5 gives the
	 * arguments 1 and 5.
	 */
	private void updateText(final int currentItem) {
		getSupportActionBar().setTitle(
				getString(R.string.photo_viewer_page_info_of, currentItem + 1,
						Math.max(adapter.getCount(), currentItem + 1)));
	}

	@Override
	public boolean isFavorite(final KeySearchData iMLS) {
		return getState().getFavoritesManager().isFavorite(iMLS);
	}

	@Override
	public void toggleFavoritism(final KeySearchData iMLS) {

		if (isFavorite(iMLS)) {
			((ListingDetailsFragment) adapter.getItem(pager.getCurrentItem()))
			.setFavoriteStatusUI(false);
			postToBus(new FavoriteRemoveRequest(
					adapter.getListingAt(pager.getCurrentItem())));
		} else {
			((ListingDetailsFragment) adapter.getItem(pager.getCurrentItem()))
			.setFavoriteStatusUI(true);
			postToBus(new FavoriteAddRequest(
					adapter.getListingAt(pager.getCurrentItem())));
		}
	}

	private void gotoUrl(final String url) {
		final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(i);
	}

	/**
	 * Array index equals page position; each slot pairs a page fragment with its listing, and all
	 * fragments are created up front in the constructor.
	 */
	public class ListingPagerAdapter extends FragmentPagerAdapter {

		ListingMLSPair[] listings;

		public ListingPagerAdapter(final FragmentManager fm,
				final List<Listing> iListings) {
			super(fm);
			listings = new ListingMLSPair[iListings.size()];
			int i = 0;
			for (final Listing l : iListings) {
				final ListingDetailsFragment f = new ListingDetailsFragment();
				final Bundle args = new Bundle();
				// Each fragment receives its listing key under MLS_ID and a reference back to this
				// activity.
				args.putSerializable(DefaultListingDetailsActivity.MLS_ID, l.getUniqueId());
				f.setArguments(args);
				f.setParentActivity(ListingDetailsFragmentActivity.this);
				listings[i++] = new ListingMLSPair(f, l);
			}
		}

		/**
		 * Copies the data of the given listing into every stored listing with
		 * the same unique id. If none matches, a new page is appended for it.
		 * 
		 * @param targetListing
		 *            The listing whose data should be applied
		 */
		public void updateListing(final Listing targetListing) {
			boolean isFound = false;
			for (final ListingMLSPair listing : listings) {
				if (listing.second.getUniqueId().equals(
						targetListing.getUniqueId())) {
					listing.second.set(targetListing);
					isFound = true;
					Log.d(TAG,
							"UPDATING LISTING: "
									+ targetListing.getDetailLevel().name() + " "
									+ targetListing.getPlainAddress());
				}
			}
			if (!isFound) {
				// Grows the array by one: with 4 pages, the existing pairs are copied into slots 0
				// to 3 and the new page goes into slot 4. notifyDataSetChanged then lets the pager
				// see the new count.
				final int newSize = listings.length + 1;
				final ListingMLSPair[] newListings = new ListingMLSPair[newSize];
				for (int i = 0; i < newSize - 1; i++) {
					newListings[i] = listings[i];
				}

				final ListingDetailsFragment f = new ListingDetailsFragment();
				final Bundle args = new Bundle();
				args.putSerializable(DefaultListingDetailsActivity.MLS_ID, targetListing.getUniqueId());
				f.setArguments(args);
				f.setParentActivity(ListingDetailsFragmentActivity.this);
				newListings[newSize - 1] = new ListingMLSPair(f, targetListing);

				listings = newListings;
				notifyDataSetChanged();
			}
		}

		/**
		 * Any position out of range, negative included, yields null instead of throwing.
		 */
		public Listing getItemListing(final int pos) {
			Listing l = null;
			try {
				l = listings[pos].second;
			} catch (final ArrayIndexOutOfBoundsException e) {
				l = null;
			}
			return l;
		}

		/**
		 * Listings to unload for page c among n pages: indices 0 to c-4 and c+3 to n-1. For c = 5
		 * and n = 12 that gives 0, 1 and 8 to 11. Near either end only one side applies, and when
		 * both ends are near, splice's end < begin rule gives an empty result.
		 */
		public Listing[] getDistantListings(final int currentItem) {
			Listing[] ret;
			if (listings.length <= 1) {
				ret = new Listing[] {};
			} else if (currentItem - 3 < 0) {
				ret = splice(listings, currentItem + 3);
			} else if (currentItem + 3 > listings.length - 1) {
				ret = splice(listings, 0, currentItem - 3);
			} else {
				final Listing[] before = splice(listings, 0, currentItem - 3);
				final Listing[] after = splice(listings, currentItem + 3);
				ret = append(before, after);
			}
			return ret;
		}

		/**
		 * Concatenates the two arrays, with first's entries ahead of second's.
		 */
		private Listing[] append(final Listing[] first, final Listing[] second) {
			final Listing[] ret = new Listing[first.length + second.length];
			int i = 0;
			for (i = 0; i < first.length; i++) {
				ret[i] = first[i];
			}
			for (i = 0; i < second.length; i++) {
				ret[first.length + i] = second[i];
			}
			return ret;
		}

		/**
		 * Takes from begin to the end of the array.
		 */
		private Listing[] splice(final ListingMLSPair[] arr, final int begin) {
			return splice(arr, begin, arr.length);
		}

		/**
		 * Returns the listings from index max(begin, 0) up to but not including min(end, length),
		 * or an empty array when end < begin. For example, with 10 pages, begin 2 and end 5
		 * give the listings at 2, 3 and 4.
		 */
		private Listing[] splice(final ListingMLSPair[] arr, final int begin,
				final int end) {
			Listing[] ret;
			if (end < begin) {
				ret = new Listing[0];
			} else {
				final int min = Math.max(begin, 0);
				final int max = Math.min(end, arr.length);
				ret = new Listing[max - min];
				for (int count = 0, i = min; i < max; i++, count++) {
					ret[count] = arr[i].second;
				}
			}
			return ret;
		}

		/**
		 * Returns the immediate neighbours of the page: for c = 0 only page 1, for the last page
		 * only the one before it, otherwise both. With one page or none the result is empty.
		 */
		public Listing[] getAdjacentListings(final int currentItem) {
			Listing[] ret;
			if (listings.length <= 1) {
				ret = new Listing[] {};
			} else if (currentItem == 0) {
				ret = new Listing[] {
						listings[1].second
				};
			} else if (currentItem == listings.length - 1) {
				ret = new Listing[] {
						listings[currentItem - 1].second
				};
			} else {
				ret = new Listing[] {
						listings[currentItem - 1].second,
						listings[currentItem + 1].second
				};
			}
			return ret;
		}

		/**
		 * Position of the first listing that equals the target, or -1 when none does.
		 */
		public int getItemPositionByListing(final Listing targetListing) {
			int ret = -1;
			for (int i = 0; i < listings.length; i++) {
				if (listings[i].second.equals(targetListing)) {
					ret = i;
					break;
				}
			}
			return ret;
		}

		public Listing getListingAt(final int pos) {
			Listing l = null;
			try {
				l = listings[pos].second;
			} catch (final ArrayIndexOutOfBoundsException e) {
				l = null;
			}
			return l;
		}

		public Listing getListingByMLS(final KeySearchData iMLS) {
			return getPairByMLS(iMLS).second;
		}

		public ListingDetailsFragment getFragmentByMLS(final KeySearchData iMLS) {
			return getPairByMLS(iMLS).first;
		}

		/**
		 * Matches on the MLS id string and returns null when no listing has it.
		 */
		public ListingDetailsFragment getFragmentByMLSId(final String iMLSId) {
			ListingDetailsFragment ret = null;
			for (final ListingMLSPair l : listings) {
				if (l.second.getMlsId().equals(iMLSId)) {
					ret = l.first;
					break;
				}
			}
			return ret;
		}

		/**
		 * Searches in two passes, first by equalsType and then by MLS key equality, so a match of
		 * the first kind wins. If neither matches, a placeholder pair with a new fragment and a
		 * null listing is returned.
		 */
		private ListingMLSPair getPairByMLS(final KeySearchData iMLS) {

			for (final ListingMLSPair l : listings) {
				if (l.second.getUniqueId().equalsType(iMLS)) {
					return l;
				}
			}
			for (final ListingMLSPair l : listings) {
				if (l.second.getUniqueId().getMlsKey()
						.equals(iMLS.getMlsKey())) {
					return l;
				}
			}
			return new ListingMLSPair(new ListingDetailsFragment(), null);
		}

		/**
		 * Returns the stored fragment so each page keeps one instance; an out-of-range position
		 * gets a fresh, empty fragment.
		 */
		@Override
		public Fragment getItem(final int position) {
			Fragment f;
			try {
				f = listings[position].first;
			} catch (final ArrayIndexOutOfBoundsException e) {
				f = new ListingDetailsFragment();
			}
			return f;
		}

		@Override
		public int getCount() {
			return listings.length;
		}

	}

	/**
	 * first is the page's fragment, second is the listing it shows.
	 */
	private static class ListingMLSPair extends
	Pair<ListingDetailsFragment, Listing> {
		public ListingMLSPair(final ListingDetailsFragment first,
				final Listing second) {
			super(first, second);
		}
	}

	@Override
	protected void onSaveInstanceState(final Bundle savedInstanceState) {
		// Only the starting key is saved; the pager is rebuilt from the listings manager.
		savedInstanceState.putSerializable(MLS_ID,
				mlsId);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			mlsId = (KeySearchData) savedInstanceState
					.getSerializable(MLS_ID);
		}
	}

	/**
	 * Falls back to an empty string when reading the current listing's id throws.
	 */
	private String getCurrentMlsDisplayable() {
		String mls = "";
		try {
			mls = getCurrentListing().getMlsId();
		} catch (final Exception e) {
		}
		return mls;
	}


	@Override
	public void reloadCurrentFragment() {
		reloadCurrentListing(pager.getCurrentItem());
	}

	@Override
	protected void onResumeInitialized() {

	}

	@Override
	protected void onResumeNotInitialized() {

	}

	@Override
	public ListingDetailsFragment getCurrentListingFragment() {
		// Null until initViewPager has run.
		return adapter==null || pager==null
				? null
				:(ListingDetailsFragment) adapter.getItem(pager.getCurrentItem());
	}

	@Override
	public Listing getCurrentListing() {
		// The listing on the visible page, or null if its position is out of range.
		return adapter.getListingAt(pager.getCurrentItem());
	}

	@Override
	public Listing getListing(KeySearchData iMlsId) {
		return null;
	}
}
