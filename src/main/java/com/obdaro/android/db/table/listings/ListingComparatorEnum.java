/*
 * Turns each of the six sort choices into a new comparator whose order and type match the
 * constant's name; for example, DATE_DESC becomes a DateComparator with DESC and LISTINGDATE.
 */
package com.obdaro.android.db.table.listings;

public enum ListingComparatorEnum {
	PRICE_ASC, PRICE_DESC, DATE_ASC, DATE_DESC, STATUS_ASC, STATUS_DESC;

	public static ListingComparatorInterface getComparator(ListingComparatorEnum lce){
		ListingComparatorInterface lci;
		// Switching on a null argument throws NullPointerException. The default branch builds an
		// MlsIdComparator that orders by MLS id.
		switch (lce){
		case PRICE_ASC:
			lci = new ListingComparator.PriceComparator(
					ListingComparator.SortOrder.ASC, 
					ListingComparator.SortType.PRICE);
			break;
		case PRICE_DESC:
			lci = new ListingComparator.PriceComparator(
					ListingComparator.SortOrder.DESC, 
					ListingComparator.SortType.PRICE);
			break;
		case DATE_ASC:
			lci = new ListingComparator.DateComparator(
					ListingComparator.SortOrder.ASC, 
					ListingComparator.SortType.LISTINGDATE);
			break;
		case DATE_DESC:
			lci = new ListingComparator.DateComparator(
					ListingComparator.SortOrder.DESC, 
					ListingComparator.SortType.LISTINGDATE);
			break;
		case STATUS_ASC:
			lci = new ListingComparator.StatusComparator(
					ListingComparator.SortOrder.ASC,
					ListingComparator.SortType.STATUS);
			break;
		case STATUS_DESC:
			lci = new ListingComparator.StatusComparator(
					ListingComparator.SortOrder.DESC,
					ListingComparator.SortType.STATUS);
			break;
			default:
				lci = new ListingComparator.MlsIdComparator();
				break;
		}
		return lci;
	}

}
