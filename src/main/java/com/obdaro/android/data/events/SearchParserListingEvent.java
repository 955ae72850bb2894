/*
 * Parser event carrying one Listing alongside the search data; its constructor passes null as the
 * base class's agent search data.
 */
package com.obdaro.android.data.events;

import com.obdaro.android.data.search.listings.SearchData;
import com.obdaro.android.db.table.listings.Listing;

public class SearchParserListingEvent extends SearchParserEvent {
	private Listing listing;
	
	public SearchParserListingEvent(SearchData iSearchData, Listing listing) {
		super(iSearchData, null);
		this.listing = listing;
	}
	
	public Listing getListing() {
		return this.listing;
	}
}
