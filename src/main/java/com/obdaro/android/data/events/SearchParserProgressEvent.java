/*
 * Parser event reporting progress for one listing: the listing itself, its result index and the
 * total listing count, with agent search data left null.
 */
package com.obdaro.android.data.events;

import com.obdaro.android.data.search.listings.SearchData;
import com.obdaro.android.db.table.listings.Listing;

public class SearchParserProgressEvent extends SearchParserEvent {
	private final Listing listing;
	/**
	 * Neither resultIndex nor totalListings is range-checked, and nothing ties one to the other;
	 * they are stored exactly as the sender supplies them.
	 */
	private final int resultIndex;
	private final int totalListings;
	
	public SearchParserProgressEvent(SearchData iSearchData, Listing iListing, int iResultIndex, int iTotalListings) {
		super(iSearchData, null);
		this.listing = iListing;
		this.resultIndex = iResultIndex;
		this.totalListings = iTotalListings;
	}
	
	public Listing getListing() {
		return this.listing;
	}
	
	public int getResultIndex() {
		return this.resultIndex;
	}
	
	public int getTotalListings() {
		return this.totalListings;
	}
}
