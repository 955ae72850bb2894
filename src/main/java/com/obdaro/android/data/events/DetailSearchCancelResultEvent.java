/*
 * Reports a cancelled detail search as a SearchEvent. It pairs the search's SearchData with the
 * KeySearchData key that identified it, so subscribers can match the result to the cancel request
 * that named that key.
 */
package com.obdaro.android.data.events;

import com.obdaro.android.data.search.listings.SearchData;
import com.obdaro.android.db.table.favorites.KeySearchData;

public class DetailSearchCancelResultEvent extends SearchEvent {

    private final SearchData searchData;
    private final KeySearchData mlsKey;

    public DetailSearchCancelResultEvent(SearchData searchData, KeySearchData mlsKey) {
        this.searchData = searchData;
        this.mlsKey = mlsKey;
    }

    public KeySearchData getMlsKey() {
        return mlsKey;
    }

    public SearchData getSearchData() {
        return searchData;
    }

}
