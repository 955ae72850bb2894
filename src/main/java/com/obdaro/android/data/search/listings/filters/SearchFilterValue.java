/*
 * Common contract for the value chosen for one search filter; Jackson reads the "filter_type"
 * property of the JSON object to pick which container class to build, and each container reports
 * its type, options, label and display text through these methods.
 */
package com.obdaro.android.data.search.listings.filters;

import android.content.Context;

import com.obdaro.android.ui.FilterListRowInterface;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonSubTypes;
import org.codehaus.jackson.annotate.JsonTypeInfo;

/**
 * Both STRING_ENTRY and STR_ITEM build a StringValueContainer, matching the alternate name that
 * SearchFilterType maps onto STRING_ENTRY.
 */
@JsonSubTypes({ @JsonSubTypes.Type(name = "BOOLEAN", value = BooleanValueContainer.class), @JsonSubTypes.Type(name = "STRING_ENTRY", value = StringValueContainer.class), @JsonSubTypes.Type(name = "STR_ITEM", value = StringValueContainer.class), @JsonSubTypes.Type(name = "RANGE", value = RangeValueContainer.class), @JsonSubTypes.Type(name = "STRLIST", value = ListValueContainer.class), @JsonSubTypes.Type(name = "MULTI_STRLIST", value = MultilistValueContainer.class) })
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "filter_type")
public interface SearchFilterValue extends FilterListRowInterface, Serializable {

    public String getDisplayableValue(Context context, boolean includeLabel);

    public SearchFilterType getFilterValueType();

    public List<SearchFilterOption> getSearchFilterOptions();
    
    public String getFilterId();
    
    // Compares with another value of the same kind; StringValueContainer returns false for null or
    // any other container type.
    public boolean equalsType(SearchFilterValue other);
    
    public String getLabel();

    @Override
    public boolean isDefaultValue();

    @Override
    public boolean showSelectableIndicator();

}
