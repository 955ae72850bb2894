/*
 * Holds the single chosen option of a string-list filter. Jackson can build it from "filter_id"
 * and "value", which fixes the type to STRLIST and leaves the label empty. It can also be built
 * from a SearchFilter, which copies the id, type and label and leaves the value null until
 * setValue is called. getJsonValue writes the option's raw value, while the displayable text uses
 * the option's display value.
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

public class ListValueContainer extends BaseFilterValue {
	private static final long serialVersionUID = 5596470587732690919L;

	private static final String VALUE_KEY = "value";

	private SearchFilterOption value;

	private String label;

	@JsonCreator
	public ListValueContainer(@JsonProperty(FILTER_ID_KEY) final String iFilterId,
			@JsonProperty(VALUE_KEY) final SearchFilterOption iValue) {

		// The type is not read from JSON; it is always STRLIST.
		super(iFilterId, SearchFilterType.STRLIST);

		this.value = iValue;
		this.label = "";

	}

	public ListValueContainer(SearchFilter filter) {
		super(filter);
		label = filter.getLabel();
	}

	@Override
	public String getDisplayableValue(final Context iContext, final boolean displayLabel) {

		// With label "Beds" and option display "2+", the result is "Beds: 2+". With no value and
		// the label flag set, it is "Beds: ".
		final StringBuffer sb = new StringBuffer();

		if (displayLabel) {

			sb.append(this.label);
			sb.append(':');
			sb.append(' ');

		}

		if (this.value != null) {
			sb.append(this.value.getDisplayValue());
		}

		return sb.toString();

	}

	public void setValue(final SearchFilterOption iValue) {

		this.value = iValue;

	}

	public void setLabel(final String iLabel) {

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

		final HashMap<String, Object> result = new HashMap<String, Object>();
		result.put(FILTER_ID_KEY, this.getFilterId());
		result.put(FILTER_TYPE_KEY, this.getFilterValueType());
		// A value must be set first; this writes the option's raw value, not its display text.
		result.put(VALUE_KEY, this.value.getValue());

		return result;

	}

	public SearchFilterOption getValue() {

		return this.value;

	}

	@Override
	public List<SearchFilterOption> getSearchFilterOptions() {
		// The list always has exactly one element, which is null when no value is set.
		return Collections.singletonList(getValue());
	}

	@Override
	public Map<String, Object> getValueEntries() {
		final Map<String, Object> result = new HashMap<String, Object>();
		result.put(VALUE_KEY, this.value.getValue());

		return result;
	}

	@Override
	public boolean equalsType(SearchFilterValue placeHolder) {
		final boolean result;
		if ((placeHolder != null) && placeHolder instanceof ListValueContainer) {
			final ListValueContainer lvc = (ListValueContainer) placeHolder;
			// Compares the held options using SearchFilterOption.equals, unlike the base equals,
			// which looks only at filter ids.
			result = this.getValue().equals(lvc.getValue());
		}
		else {
			result = false;
		}
		return result;
	}

	@Override
	public boolean isChecked() {
		return false;
	}

}
