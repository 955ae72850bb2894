package com.obdaro.android.data.events;

import com.obdaro.android.db.table.listings.Listing;

/** Eventbus event representing user clicking "Remove from favorites"
 */
public class FavoriteRemoveRequest
{
	/**
	 * Holds the listing to remove; the reference is shared with the sender.
	 */
	private final Listing listing;

	public FavoriteRemoveRequest(Listing listing)
	{
		this.listing = listing;
	}

	public Listing getListing() { return listing; }
}
