package com.obdaro.android.data.search.listings.filters;

import android.content.Context;

import com.obdaro.android.data.session.UserAuthority;
import com.obdaro.android.publishers.SessionManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonValue;

/**
 * Value for a BOOLEAN filter. The chosen option's value string is TRUE ("1") or FALSE ("0"), and
 * the label is the only text ever displayed.
 */
public class BooleanValueContainer extends BaseFilterValue {
	private static final long serialVersionUID = 5596470587732690919L;

	public static final String FALSE = "0";
	public static final String TRUE = "1";

	protected static final String VALUE_KEY = "value";

	private SearchFilterOption value;

	private String label;

	/**
	 * Constructor that accepts the values for using Jackson Deserialization
	 */
	@JsonCreator
	public BooleanValueContainer(@JsonProperty(FILTER_ID_KEY) final String iFilterId,
			@JsonProperty(VALUE_KEY) final SearchFilterOption iValue) {

		super(iFilterId, SearchFilterType.BOOLEAN);

		this.value = iValue;
		this.label = "";

	}

	/**
	 * Constructor that accepts the filter to fill out basic information from
	 */
	public BooleanValueContainer(SearchFilter filter) {
		super(filter);
		// The value stays null until setValue or toggleValue runs. It must be set before
		// getJsonValue, getValueEntries, isTrue or equalsType use it.
		label = filter.getLabel();
	}

	@Override
	public String getDisplayableValue(final Context iContext, final boolean displayLabel) {

		// Only the label is shown, so with displayLabel false the result is empty and
		// getFilterValue always returns "".
		final StringBuffer sb = new StringBuffer();
		if (displayLabel) {
			sb.append(this.label);
		}
		return sb.toString();

	}

	@Override
	public boolean isDefaultValue() {
		// Anything but TRUE counts as default, including FALSE.
		return !BooleanValueContainer.isTrue(this);
	}

	/**
	 * Sets the value for the filter value
	 */
	public void setValue(final SearchFilterOption iValue) {

		this.value = iValue;

	}

	/**
	 * Sets the label to display with the value
	 */
	public void setLabel(final String iLabel) {

		this.label = iLabel;

	}

	@Override
	public String getLabel() {

		return this.label;

	}

	/**
	 * Clears the contained value
	 */
	public void unsetValue() {

		this.value = null;

	}

	@JsonValue
	public HashMap<String, Object> getJsonValue() {

		// Serialized form, e.g. {filter_id: ..., filter_type: BOOLEAN, value: "1"}. Only the
		// option's value string is written, not the option itself.
		final HashMap<String, Object> result = new HashMap<String, Object>();
		result.put(FILTER_ID_KEY, this.getFilterId());
		result.put(FILTER_TYPE_KEY, this.getFilterValueType());
		result.put(VALUE_KEY, this.value.getValue());
		return result;

	}

	/**
	 * Returns the SearchFilterOption for this Boolean value container
	 */
	public SearchFilterOption getValue() {

		return this.value;

	}

	@Override
	public boolean isChecked() {

		// Unlike isTrue, this accepts a null value. It needs a set, non-default option whose value
		// is "1".
		return this.value != null && !this.value.isDefault() && "1".equals(this.value.getValue());

	}

	@Override
	public List<SearchFilterOption> getSearchFilterOptions() {
		// The list holds null when no value is set.
		return Collections.singletonList(getValue());
	}

	@Override
	public Map<String, Object> getValueEntries() {
		final Map<String, Object> result = new HashMap<String, Object>();
		result.put(VALUE_KEY, this.value.getValue());

		return result;
	}

	/**
	 * Util method to determine whether the given value is a boolean value set to true.
	 * 
	 * @param sfv
	 *            SearchFilterValue from which the value is to be extracted
	 * @return true if sfv is a BooleanValueContainer whose option value is {@link #TRUE}, false otherwise
	 */
	public static boolean isTrue(final SearchFilterValue sfv) {
		final boolean result;
		if (sfv instanceof BooleanValueContainer) {
			result = TRUE.equals(((BooleanValueContainer) sfv).getValue().getValue());
		} else
			result = false;
		return result;
	}

	public static SearchFilterOption getOption(final SearchFilterValue sfv) {
		SearchFilterOption result = null;
		if (sfv instanceof BooleanValueContainer) {
			result = ((BooleanValueContainer) sfv).getValue();
		}
		return result;
	}

	/**
	 * A null or unknown current value flips to TRUE, so the first toggle of an unset box turns it
	 * on.
	 */
	private static String getOppositeValue(final String currentValue) {
		final String result;
		if (TRUE.equals(currentValue)) {
			result = FALSE;
		} else if (FALSE.equals(currentValue)) {
			result = TRUE;
		} else {
			result = TRUE;
		}
		return result;
	}

	public void toggleValue(SessionManager sesh, SearchFilter filter) {
		UserAuthority auth = sesh.getUserAuthority();
		// With no authority in the session, options for every authority are considered.
		if (auth == null) {
			auth = UserAuthority.ALL;
		}
		final String newValue = getOppositeValue(this.value == null ? null : this.value.getValue());
		final List<SearchFilterOption> options = filter.getOptions(auth);
		// Takes the first visible option whose value matches. If none matches, the value is left
		// unchanged.
		for (final SearchFilterOption sfo : options) {
			final String optionValue = sfo.getValue();
			if (newValue.equals(optionValue)) {
				this.setValue(sfo);
				break;
			}
		}
	}

	@Override
	public boolean equalsType(SearchFilterValue placeHolder) {
		boolean result = false;
		if ((placeHolder != null) && placeHolder instanceof BooleanValueContainer) {
			final BooleanValueContainer bvc = (BooleanValueContainer) placeHolder;
			// Compares the selected options, so this side's value must be set.
			result = this.getValue().equals(bvc.getValue());
			return result;
		}
		return result;
	}

}
