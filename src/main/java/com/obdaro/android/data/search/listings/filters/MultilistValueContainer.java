/*
 * Holds any number of chosen options for a multi-select string-list filter, kept in insertion
 * order. Jackson builds it from "filter_id" and a "values" array. The class-level ignore list and
 * the @JsonIgnore members keep the listed derived properties and the label out of the JSON. No
 * selection counts as the default, and the displayable text then falls back to a "no value"
 * resource, or "Any" when there is no Context. equalsType treats the selections as sets.
 */
package com.obdaro.android.data.search.listings.filters;

import android.content.Context;

import com.obdaro.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties({ "displayableValue", "valueEntries", "defaultValue", "filterId", "filterType",
		"filterOptions" })
public class MultilistValueContainer extends BaseFilterValue {
	private static final long serialVersionUID = 5596470587732690919L;

	private static final String VALUE_KEY = "values";

	private ArrayList<SearchFilterOption> values;

	private String label;

	@JsonCreator
	public MultilistValueContainer(
			@JsonProperty(FILTER_ID_KEY) final String iFilterId,
			@JsonProperty(VALUE_KEY) final SearchFilterOption[] iValues) {

		super(iFilterId, SearchFilterType.MULTI_STRLIST);

		this.label = "";

		this.values = new ArrayList<SearchFilterOption>();
		// Each element goes through addValue, so null entries in the array are dropped.
		for (final SearchFilterOption iValue : iValues) {
			addValue(iValue);
		}

	}

	public MultilistValueContainer(SearchFilter filter) {
		super(filter);
		this.label = filter.getLabel();
		this.values = new ArrayList<SearchFilterOption>();
	}

	@Override
	public String getDisplayableValue(final Context iContext, final boolean displayLabel) {

		final StringBuffer sb = new StringBuffer();

		if (displayLabel) {

			sb.append(this.label).append(':').append(' ');

		}

		// Options are joined with ", ". For example, label "Type" with Condo and House gives
		// "Type: Condo, House".
		if ((this.values != null) && !this.values.isEmpty()) {
			String sep = "";
			for (final SearchFilterOption v : this.values) {
				sb.append(sep).append(v.getDisplayValue());
				sep = ", ";
			}
		}
		// The fallback applies only when nothing at all was written. With the label flag set, the
		// prefix alone, such as "Type: ", is returned instead.
		if (sb.length() == 0) {
			if (iContext != null) {
				sb.append(iContext.getString(R.string.filters_no_value));
			}
			else {
				sb.append("Any");
			}
		}

		return sb.toString();

	}

	// Clears the existing list and copies the new options in; unlike addValue, this does not skip
	// nulls.
	public void setValues(final Iterable<SearchFilterOption> iValues) {
		this.values.clear();
		for (final SearchFilterOption o : iValues) {
			this.values.add(o);
		}
	}

	public void addValue(final SearchFilterOption iValue) {
		if (iValue != null) {
			this.values.add(iValue);
		}
	}

	public void removeValue(final SearchFilterOption iValue) {
		if (iValue != null) {
			// Removes only the first match under SearchFilterOption.equals.
			this.values.remove(iValue);
		}
	}

	@JsonIgnore
	public void setLabel(final String iLabel) {

		this.label = iLabel;

	}

	@JsonIgnore
	@Override
	public String getLabel() {

		return this.label;

	}

	public void unsetValue() {

		// Replaces the list rather than clearing it, so a list returned earlier by getValues keeps
		// its old contents.
		this.values = new ArrayList<SearchFilterOption>();

	}

	@Override
	public boolean isDefaultValue() {
		return (this.values == null) || this.values.isEmpty();
	}

	public ArrayList<SearchFilterOption> getValues() {

		// Returns the live list, so changes made by the caller change this container.
		return this.values;

	}

	@JsonIgnore
	@Override
	public List<SearchFilterOption> getSearchFilterOptions() {
		return this.getValues();
	}

	@Override
	public Map<String, Object> getValueEntries() {
		final Map<String, Object> result = new HashMap<String, Object>();
		// The map holds the container's own list, not a copy.
		result.put(VALUE_KEY, this.values);

		return result;
	}

	@Override
	public boolean equalsType(final SearchFilterValue placeHolder) {
		boolean result = false;
		if ((placeHolder != null) && placeHolder instanceof MultilistValueContainer) {
			final MultilistValueContainer other = (MultilistValueContainer) placeHolder;
			final ArrayList<SearchFilterOption> otherValues = other.getValues();
			final ArrayList<SearchFilterOption> thisValues = this.getValues();
			// Checks containment both ways, so order and duplicates are ignored: [A, A, B] matches
			// [B, A].
			for (final SearchFilterOption o : otherValues) {
				if (!thisValues.contains(o)) {
					return result;
				}
			}
			for (final SearchFilterOption o : thisValues) {
				if (!otherValues.contains(o)) {
					return result;
				}
			}
			result = true;
		}
		return result;
	}

	@Override
	public boolean isChecked() {
		return false;
	}
}
