/*
 * Shows one listing's details for the chat screen, keyed by the key search data passed under
 * MLS_ID. onCreate connects the layout's listing fragment to that key, or finishes at once when
 * the extra is missing. Each initialized resume posts a detail search for the key, and the
 * matching completion event refreshes the option buttons. Listings and favorite status come from
 * the app state's managers. A favorite toggle updates the fragment's UI first and then posts an
 * add or remove request to the bus.
 */
package com.obdaro.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.obdaro.android.R;
import com.obdaro.android.data.events.DetailSearchCompleteEvent;
import com.obdaro.android.data.events.FavoriteAddRequest;
import com.obdaro.android.data.events.FavoriteRemoveRequest;
import com.obdaro.android.data.events.SearchRequestEvent;
import com.obdaro.android.data.search.listings.Action;
import com.obdaro.android.data.search.listings.DefaultKeySearchData;
import com.obdaro.android.db.table.favorites.KeySearchData;
import com.obdaro.android.db.table.listings.Listing;
import com.squareup.otto.Subscribe;

public class ChatListingActivity extends DefaultListingDetailsActivity
{
    public static final String TAG = ChatListingActivity.class.getSimpleName();

    private ListingDetailsFragment fragment;

    /**
     * Not filtered by key, so any completed detail search refreshes the buttons.
     */
    @Subscribe
    public void onDetailSearchCompleteEvent(DetailSearchCompleteEvent event) {
        updateOptionsButtons();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to canceled, so ChatFragment asks the page to refresh favorites only if an OK
        // result is set later.
        setResult(RESULT_CANCELED);

        Intent launchIntent = getIntent();
        if (launchIntent != null && launchIntent.getExtras() != null && launchIntent.getExtras().containsKey(DefaultListingDetailsActivity.MLS_ID)) {
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The page-info string is formatted with 1 and 1, since this screen shows a single
            // listing.
            getSupportActionBar().setTitle(getString(R.string.photo_viewer_page_info_of, 1, 1));
            // Relies on the layout from getContentViewLayout holding a ListingDetailsFragment with
            // this id.
            fragment = (ListingDetailsFragment) getSupportFragmentManager().findFragmentById(R.id.listingFragment);
            fragment.setMlsKey(this.getKeySearchData());
            fragment.setParentActivity(this);
        } else {
            // Without the key the screen has nothing to show, so it closes right away.
            finish();
        }
    }

    @Override
    protected void onResumeInitialized() {
        reloadCurrentFragment();
    }

    @Override
    protected void onResumeNotInitialized() {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.single_fragment_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.exit:
                onBackPressed();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    private KeySearchData getKeySearchData()
    {
        // The cast matches the DefaultKeySearchData that ChatFragment.openListing puts under
        // MLS_ID.
        return (DefaultKeySearchData)getIntent().getExtras().getSerializable(DefaultListingDetailsActivity.MLS_ID);
    }

    @Override
    protected Listing modifyListingForOptionsMenu(Listing listing) {
        // Removes the first action of each of these two types from the listing's list before the
        // options menu uses it.
        removeAction(Action.ActionType.EDIT_LISTING_DATA, listing);
        removeAction(Action.ActionType.SHOW_LISTING, listing);
        return listing;
    }

    private void removeAction(Action.ActionType action, Listing listing) {
        // The loop stops right after the removal, so it never keeps iterating a list it has just
        // changed; only the first match goes.
        for (Action actionToCheck : listing.getActions()) {
            if (action.equals(actionToCheck.getType())) {
                listing.getActions().remove(actionToCheck);
                break;
            }
        }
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
        return R.layout.listing_detail_chat;
    }

    @Override
    public Listing getCurrentListing() {
        Listing currentListing = this.getState().getListingsManager().getListing(this.getKeySearchData());
        return currentListing;
    }

    @Override
    public Listing getListing(KeySearchData key) {
        Listing listing = this.getState().getListingsManager().getListing(key);
        return listing;
    }

    @Override
    public ListingDetailsFragment getCurrentListingFragment()
    {
        return fragment;
    }

    @Override
    protected void reloadCurrentFragment() {
        // The detail arrives later through the bus, where onDetailSearchCompleteEvent refreshes
        // the buttons.
        postToBus(SearchRequestEvent.createDetail(this.getKeySearchData()));
    }

    @Override
    public boolean isFavorite(KeySearchData key)
    {
        return this.getState().getFavoritesManager().isFavorite(key);
    }

    @Override
    public void toggleFavoritism(KeySearchData key)
    {
        // A key whose listing is not loaded yet changes nothing. Otherwise the fragment's favorite
        // UI flips before the request is posted, without waiting for the result.
        Listing listing = this.getListing(key);
        if (listing != null) {
            if (isFavorite(key)) {
                fragment.setFavoriteStatusUI(false);
                postToBus(new FavoriteRemoveRequest(listing));
            }
            else {
                fragment.setFavoriteStatusUI(true);
                postToBus(new FavoriteAddRequest(listing));
            }
        }
    }
}
