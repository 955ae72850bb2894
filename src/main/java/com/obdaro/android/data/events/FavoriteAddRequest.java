package com.obdaro.android.data.events;

import com.obdaro.android.db.table.listings.Listing;

/** Eventbus event representing that user is adding listing to favorites
 */
public class FavoriteAddRequest
{
	/**
	 * Holds the listing to add; the reference is shared with the sender, not copied.
	 */
	private final Listing listing;

	public FavoriteAddRequest(Listing listing)
	{
		this.listing = listing;
	}

	public Listing getListing() { return listing; }
}
