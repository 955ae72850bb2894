/*
 * Listener that a listing parser notifies as it walks a response. It gets start and finish events
 * for the result set, each result and the metadata, per-listing progress with processed and total
 * counts, and parse errors.
 */
package com.obdaro.android.data.search;

import com.obdaro.android.db.table.listings.Listing;

public interface ListingParserCallback
{

	public abstract void startingResultSet();

	public abstract void finishedResultSet( ListingResultSet set );

	public abstract void startingResult();

	public abstract void finishedResult( SearchResult result );

	public abstract void completedResult( Listing result, int processed, int totalResults );

	public abstract void startingMetaData();

	public abstract void finishedMetaData( SearchResultDescription meta );

	public abstract void errorParsingResult( String error, Exception excep );

}
