/*
 * Requests a re-sort of listings using one ListingComparatorEnum value. getComparator turns that
 * value into a Comparator<Listing>.
 */
package com.obdaro.android.data.events;

import com.obdaro.android.db.table.listings.Listing;
import com.obdaro.android.db.table.listings.ListingComparatorEnum;

import java.util.Comparator;

public class ListingsSortEvent {

    private ListingComparatorEnum lce;

    public ListingsSortEvent(ListingComparatorEnum lce) {
        this.lce = lce;
    }

    public ListingComparatorEnum getListingComparatorEnum() {
        return lce;
    }

    public Comparator<Listing> getComparator() {

        // The comparator is looked up again on each call through the enum's static getComparator,
        // rather than being cached in the event.
        return ListingComparatorEnum.getComparator(this.lce);
    }

}
