/*
 * Holds a property type and an array of filter values as a SearchDataResult. Jackson reads the
 * property type from the JSON key propType.
 */
package com.obdaro.android.data.search;

import com.obdaro.android.data.search.listings.PropertyType;
import com.obdaro.android.data.search.listings.SearchDataResult;
import com.obdaro.android.data.search.listings.filters.SearchFilterValue;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public final class SearchDataOverload implements SearchDataResult {

    @JsonProperty("propType")
    private PropertyType propertyType;
    private SearchFilterValue[] filterValues;


    @Override
    public PropertyType getPropType() {
        return this.propertyType;
    }

    @Override
    public void setPropType(final PropertyType propType) {
        this.propertyType = propType;
    }

    @Override
    public SearchFilterValue[] getFilterValues() {
        return this.filterValues;
    }


    @Override
    public void setFilterValues(final List<SearchFilterValue> filterValues) {
        // Copies the list, in iteration order, into a new array of the same size. An empty list
        // gives a zero-length array, and a null list throws on size().
        this.filterValues = new SearchFilterValue[filterValues.size()];
        int i = 0;
        for (SearchFilterValue value : filterValues) {
            this.filterValues[i++] = value;
        }
    }

    @Override
    public String toString() {
        return String.format("Overload[%s]", this.propertyType);
    }
}
