/*
 * A SearchEvent posted when a detail search finishes, carrying that search's SearchData to
 * subscribers.
 */
package com.obdaro.android.data.events;

import com.obdaro.android.data.search.listings.SearchData;

public class DetailSearchCompleteEvent extends SearchEvent
{
    private SearchData searchData;

    public DetailSearchCompleteEvent(SearchData searchData)
    {
        this.searchData = searchData;
    }

    public SearchData getSearchData()
    {
        return searchData;
    }
}
