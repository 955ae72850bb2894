/*
 * Contract for a listing details host: favourite lookup and toggling keyed by KeySearchData, the
 * details URL, and the options menu view with its anchor.
 */
package com.obdaro.android.ui;

import android.view.View;

import com.obdaro.android.db.table.favorites.KeySearchData;

public interface ListingDetailsActivityInterface {
    public boolean isFavorite(KeySearchData keySearch);
    public void toggleFavoritism(KeySearchData keySearch);
    public String getDetailsUrl();

    public View getOptionsMenuView();
    public View getOptionsMenuAnchorView();
}
