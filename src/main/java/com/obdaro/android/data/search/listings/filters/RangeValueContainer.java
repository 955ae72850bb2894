/*
 * Holds an optional low and high option for a range filter. Either end may be null, and both null
 * is the default. Jackson builds it from "filter_id", "min" and "max", and getValue is its JSON
 * form, which writes raw option values and uses "-1" for a missing end. The displayable text is
 * formatted through string resources, so without a Context only the label prefix is produced.
 * getFilterValueType always reports RANGE, whatever type the source filter had.
 */
package com.obdaro.android.data.search.listings.filters;

import android.content.Context;

import com.obdaro.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonValue;

public class RangeValueContainer extends BaseFilterValue {

	private static final long serialVersionUID = -4763576509434673471L;
	private static final String HIGH_KEY = "max";
	private static final String LOW_KEY = "min";

	private SearchFilterOption highOption = null;
	private SearchFilterOption lowOption = null;

	private String label;

	/**
	 * Constructor that accepts JSON values for deserialization
	 */
	@JsonCreator
	public RangeValueContainer(@JsonProperty(FILTER_ID_KEY) final String iFilterId,
			@JsonProperty(HIGH_KEY) final SearchFilterOption iHighValue,
			@JsonProperty(LOW_KEY) final SearchFilterOption iLowValue) {

		super(iFilterId, SearchFilterType.RANGE);

		this.highOption = iHighValue;
		this.lowOption = iLowValue;
		this.label = "";

	}

	public RangeValueContainer(SearchFilter filter) {
		super(filter);
		label = filter.getLabel();
	}

	// Convenience method to make displaying range values easier
	@Override
	public String getDisplayableValue(final Context iContext, final boolean displayLabel) {
		final StringBuilder sb = new StringBuilder();

		if (displayLabel) {
			sb.append(this.label).append(':').append(' ');
		}

		// With a null Context, or with neither end set, nothing follows the optional label;
		// toString therefore gives for example "Price: ".
		if ((iContext != null) && ((this.lowOption != null) || (this.highOption != null))) {
			// When only the high end is set, the no-min resource receives "0" and the high display
			// value, for example "0" and "500".
			if (this.lowOption == null) {
				sb.append(iContext.getString(R.string.filters_range_value_no_min, "0", this.highOption
						.getDisplayValue()));
			}
			else if (this.highOption == null) {
				// When only the low end is set, the no-max resource receives just the low display
				// value.
				sb.append(iContext.getString(R.string.filters_range_value_no_max, this.lowOption.getDisplayValue()));
			}
			else {
				sb.append(iContext.getString(R.string.filters_range_value, this.lowOption.getDisplayValue(),
						this.highOption.getDisplayValue()));
			}
		}
		return sb.toString();
	}

	@Override
	public boolean isDefaultValue() {
		return (lowOption == null && highOption == null);
	}


	public void setHighValue(final SearchFilterOption iValue) {

		this.highOption = iValue;

	}

	public void setLowValue(final SearchFilterOption iValue) {

		this.lowOption = iValue;

	}

	/**
	 * Sets both ends at once; pass null for an end that has no bound.
	 */
	public void setValue(final SearchFilterOption iLowValue, final SearchFilterOption iHighValue) {

		this.lowOption = iLowValue;
		this.highOption = iHighValue;

	}

	/**
	 * Sets a label to use when displaying the range values.
	 */
	public void setLabel(final String iLabel) {

		this.label = iLabel;

	}

	@Override
	public String getLabel() {

		return this.label;

	}

	public SearchFilterOption getHighValue() {

		return this.highOption;

	}

	public SearchFilterOption getLowValue() {

		return this.lowOption;

	}

	@Override
	public List<SearchFilterOption> getSearchFilterOptions() {
		// Always returns two entries, low first and high second, and either may be null.
		final List<SearchFilterOption> ret = new ArrayList<SearchFilterOption>(2);
		ret.add(getLowValue());
		ret.add(getHighValue());
		return ret;
	}

	@JsonValue
	public Map<String, String> getValue() {

		final Map<String, String> result = new HashMap<String, String>();
		result.put(FILTER_ID_KEY, this.getFilterId());
		result.put(FILTER_TYPE_KEY, this.getFilterValueType().name());
		if (lowOption != null) {
			result.put(LOW_KEY, lowOption.getValue());
		}
		else {
			// A missing end is sent as "-1", so a range with only a low of "100" serializes as min
			// "100" and max "-1".
			result.put(LOW_KEY, "-1");
		}
		if (highOption != null) {
			result.put(HIGH_KEY, highOption.getValue());
		}
		else {
			result.put(HIGH_KEY, "-1");
		}

		return result;

	}

	@Override
	public Map<String, Object> getValueEntries() {
		final Map<String, Object> result = new HashMap<String, Object>();
		// Unlike getValue, this map holds the option objects themselves, and null for a missing
		// end.
		result.put(HIGH_KEY, highOption);
		result.put(LOW_KEY, lowOption);

		return result;
	}

	@Override
	public SearchFilterType getFilterValueType() {
		return SearchFilterType.RANGE;
	}

	@Override
	public boolean equalsType(final SearchFilterValue placeHolder) {
		boolean result = false;
		if ((placeHolder != null) && placeHolder instanceof RangeValueContainer) {
			final RangeValueContainer rvc = (RangeValueContainer) placeHolder;
			// Both ends must match under SearchFilterOption.equals; filter ids are not compared.
			if (getLowValue().equals(rvc.getLowValue()) && getHighValue().equals(rvc.getHighValue())) {
				result = true;
			}
		}
		return result;
	}

	@Override
	public boolean isChecked() {
		return false;
	}
}
