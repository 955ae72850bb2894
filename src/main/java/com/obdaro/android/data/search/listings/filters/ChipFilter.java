/*
 * Carries the data for one chip: an optional filter id and type, the text value, and a ChipType
 * that gives the chip's drawable and says whether its text is a reserved word. Chips sort by their
 * value text alone. The ChipType constants pair a drawable resource id, which is 0 for HELP and
 * TERM, with a flag that is true for HELP and the three area-style chips.
 */
package com.obdaro.android.data.search.listings.filters;

import com.obdaro.android.R;

import java.io.Serializable;

// Encapsulate information for generating a chip.
public class ChipFilter implements Comparable, Serializable {

    private String filterId;
    private String filterType;
    private String filterValue;
    private ChipType chipType;

    public ChipFilter(final String filterId, final String filterType, final String filterValue,
	    final ChipType chipType) {
	this.filterId = filterId;
	this.filterType = filterType;
	this.filterValue = filterValue;
	this.chipType = chipType;
    }

    /**
     * Used for chips with no filter behind them; the id and type stay null, so toString gives for
     * example "pool (null)".
     */
    public ChipFilter(final String filterValue, final ChipType chipType) {
	this.filterId = null;
	this.filterType = null;
	this.filterValue = filterValue;
	this.chipType = chipType;
    }

    public String getFilterId() {
	return this.filterId;
    }

    public String getFilterType() {
	return this.filterType;
    }

    public String getFilterValue() {
	return this.filterValue;
    }

    public ChipType getChipType() {
	return this.chipType;
    }

    public String toString() {

	return this.filterValue + " (" + this.filterType + ")";

    }

    @Override
    public int compareTo(final Object another) {

	// Passing anything other than a ChipFilter throws ClassCastException. Ordering is the natural
	// String order of the values, so "Apt" sorts before "apt" because uppercase letters come
	// first.
	final ChipFilter otherChip = (ChipFilter) another;
	return this.filterValue.compareTo(otherChip.getFilterValue());

    }

    public enum ChipType {

	/**
	 * The first argument is the drawable resource id, or 0 where none is given; the second is the
	 * reserved-word flag.
	 */
	HELP(0, true),
	MY_LOCATION(R.drawable.chip_selector_current_location, true),
	MAP_BOUNDS(R.drawable.chip_selector_map_bounds, true),
	DRAWN_AREA(R.drawable.chip_drawn_area, true),
	LOCATION_FILTER(R.drawable.chip_selector_location_filter, false),
	ALL_LISTINGS(R.drawable.chip_selector_all_listings_filter, false),
	TERM(0, false);

	private int drawable;
	private boolean reservedWord;

	private ChipType(final int drawable, final boolean reservedWord) {
	    this.drawable = drawable;
	    this.reservedWord = reservedWord;
	}

	public int getDrawable() {
	    return this.drawable;
	}

	public boolean isReservedWord() {
	    return this.reservedWord;
	}
    }

}
