/*
 * Serializable bundle of listings together with the boundary they were found in. A set is built
 * either from a list or by merging two sets, which joins their listings and takes the union of
 * their boundaries.
 */
package com.obdaro.android.data.search;

import com.obdaro.android.db.table.listings.Listing;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ListingResultSet implements Serializable
{
	private static final long serialVersionUID = 6813291956787568121L;

	public static final String LISTINGS_KEY = "listings";
	public static final String BOUNDARY_KEY = "boundary";

	private final BoundaryWithGoogleMaps boundary;
	
	private List<Listing> listings;
	
	public ListingResultSet(List<Listing> listings,BoundaryWithGoogleMaps inBoundary)
	{
		this.boundary = inBoundary;

		// Copies into a fresh list, so later changes to the caller's list do not alter this set. A
		// null or empty input yields an empty list.
		this.listings = new ArrayList<Listing>();
		if(listings != null && listings.size() > 0)
		{
			for(Listing listing : listings)
			{
				this.listings.add(listing);
			}
		}
	}
	
	/**
	 * Both arguments must be non-null. old1's listings come first, then old2's, and duplicates are
	 * kept.
	 */
	public ListingResultSet(ListingResultSet old1,ListingResultSet old2)
	{
		boundary = this.createNewBoundary(old1.boundary,old2.boundary);
		listings = new ArrayList<Listing>();
		if(old1.listings != null && old1.listings.size() > 0)
		{
			for(Listing listing : old1.listings)
			{
				listings.add(listing);
			}
		}
		
		if(old2.listings != null && old2.listings.size() > 0)
		{
			for(Listing listing : old2.listings)
			{
				listings.add(listing);
			}
		}
	}

	/**
	 * If either boundary is null the other is reused as is, and two nulls give null. Otherwise the
	 * result is the smallest box covering both: norths of 10 and 12 with wests of 3 and 1 give
	 * north 12 and west 1.
	 */
	private BoundaryWithGoogleMaps createNewBoundary(BoundaryWithGoogleMaps old1, BoundaryWithGoogleMaps old2) {
		BoundaryWithGoogleMaps results = null;
		
		if(old1 == null)
		{
			results = old2;
		}
		else if(old2 == null)
		{
			results = old1;
		}
		else
		{
			double maxNorth = Math.max(old1.getNorthernBound(), old2.getNorthernBound());
			double minSouth = Math.min(old1.getSouthernBound(), old2.getSouthernBound());
			double maxEast = Math.max(old1.getEasternBound(), old2.getEasternBound());
			double minWest = Math.min(old1.getWesternBound(), old2.getWesternBound());
			
			results = new BoundaryWithGoogleMaps(maxNorth,
					minSouth,
					maxEast,
					minWest);
		}
		
		return results;
	}
	
	/**
	 * @return the listings
	 */
	public List<Listing> getListings()
	{
		// Returns the internal list itself, so changes made by the caller alter this set.
		return listings;
	}
	
	/** 
	 * @return The number of listings in this result set
	 */
	public int size()
	{
		return listings.size();
	}
	
	public BoundaryWithGoogleMaps getBoundary()
	{
		return boundary;
	}
}
