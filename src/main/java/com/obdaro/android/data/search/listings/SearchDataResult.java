package com.obdaro.android.data.search.listings;

import com.obdaro.android.data.search.listings.filters.SearchFilterValue;

import java.util.List;

/**
 * The property type and filter values of a search, which the filters are read from and written to.
 */
public interface SearchDataResult {

	PropertyType getPropType();

	void setPropType(PropertyType propType);

	SearchFilterValue[] getFilterValues();

	void setFilterValues(List<SearchFilterValue> values);
}
