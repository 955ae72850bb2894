/*
 * Holds the single option entered for a string filter along with its label, and turns it into
 * display text, a one-element option list and JSON. The option is read by every output method, so
 * it must be set, through the JSON constructor or setValue, before those are called.
 */
package com.obdaro.android.data.search.listings.filters;

import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonValue;

public class StringValueContainer extends BaseFilterValue {
    private static final String VALUE_KEY = "value";

    private static final long serialVersionUID = 5596470587732690919L;

    private SearchFilterOption value;
    
    private String label;

    /**
     * Initialize a string value container with the given filter id and value.
     * The label is set to a blank string.
     *
     * @param iFilterId
     *            The id of the {@link SearchFilter}.
     * @param iValue
     *            The value.
     */
    @JsonCreator
    public StringValueContainer(@JsonProperty("filter_id") String iFilterId, @JsonProperty(VALUE_KEY) SearchFilterOption iValue) {
        // The type is fixed to STRING_ENTRY even when the JSON carried "STR_ITEM".
        super(iFilterId, SearchFilterType.STRING_ENTRY);
    	this.value = iValue;
    	this.label = "";
    }

    /**
     * Takes the label from the filter; the option stays null until setValue is called.
     */
    public StringValueContainer( SearchFilter filter ) {
    	super( filter );
    	this.label = filter.getLabel();
    }
    
    @Override
    public String getDisplayableValue(Context context, boolean includeLabel) {
        StringBuffer sb = new StringBuffer();
        if ( includeLabel ) {
        	// With label "Beds" and an option whose backend value is "3" the result is "Beds: 3";
        	// without the label it is just "3".
        	sb.append( this.label ).append(':').append(' ');
        }
        sb.append(this.value.getValue());
        return sb.toString();
    }

	public void setValue(SearchFilterOption option) {
		this.value = option;
    }
	
	public void setLabel( String iLabel ) {
		this.label = iLabel;
	}

	@Override
	public String getLabel() {
		return this.label;
	}
	
	public void unsetValue() {
		this.value = null;
	}
	
	@JsonValue
	public HashMap<String, Object> getJsonValue() {
		
		HashMap<String, Object> result = new HashMap<String, Object>();
        result.put("filter_id", getFilterId());
        result.put("filter_type", getFilterValueType());
        // Writes the option's backend value, not its display value.
        result.put(VALUE_KEY, value.getValue());
        
        return result;
    }
	
	public SearchFilterOption getValue() {
		return this.value;
	}

	@Override
    public List<SearchFilterOption> getSearchFilterOptions() {
    	// The list always has exactly one element, which is null after unsetValue.
    	return Collections.singletonList(this.getValue());
    }

	@Override
	public boolean isChecked() {
		return false;
	}
	
	@Override
	public Map<String, Object> getValueEntries() {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put(VALUE_KEY, value.getValue());
		return result;
	}
	
	/**
	 * Returns null for null or for any other kind of filter value.
	 */
	public static SearchFilterOption getOption( SearchFilterValue filterValue ) {
		if ( filterValue instanceof StringValueContainer ) {
			return ( ( StringValueContainer ) filterValue ).getValue();
		}
		return null;
	}
	
	@Override
	public boolean equalsType( SearchFilterValue other ) {
		if ( other == null || ! ( other instanceof StringValueContainer ) ) {
			return false;
		}
		// Options count as equal only with the same backend value, display value and authority,
		// since SearchFilterOption.equals compares all three.
		return getValue().equals( ( ( StringValueContainer ) other ).getValue() );
	}	
}
