/*
 * Describes one search filter as delivered in JSON: its id, label, type, available options, and
 * how an unset value is shown. The constructor builds a DefaultSearchFilterValue as the unset
 * value. For STRLIST filters it also puts an option for that unset value at the front, so the
 * first entry means no selection. getOptions returns only the options the caller's authority
 * allows. The inverse min and max flags are stored here and only reported back.
 */
package com.obdaro.android.data.search.listings.filters;

import com.obdaro.android.data.session.UserAuthority;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class SearchFilter implements Serializable {
	private static final long serialVersionUID = -504236084867066943L;

	private static final String FILTER_PRESET_ID_KEY = "id";
	private static final String FILTER_PRESET_LABEL_KEY = "label";
	private static final String FILTER_PRESET_VALUES_KEY = "values";
	private static final String FILTER_PRESET_TYPE_KEY = "filter_type";
	private static final String FILTER_DEPENDENT_ON = "dependent_on";
	private static final String FILTER_DEFAULT_DISPLAY_KEY = "default_display";
	private static final String FILTER_INVERSE_MIN_KEY = "inverse_min";
	private static final String FILTER_INVERSE_MAX_KEY = "inverse_max";

	private final String filterId;
	private final String label;
	private final SearchFilterType type;
	private final List<SearchFilterOption> options;
	private final SearchFilterValue unsetValue;
	private final boolean inverseMin;
	private final boolean inverseMax;

	@JsonCreator
	public SearchFilter(@JsonProperty(FILTER_PRESET_ID_KEY) final String filterId,
			@JsonProperty(FILTER_PRESET_LABEL_KEY) final String label,
			@JsonProperty(FILTER_PRESET_TYPE_KEY) final SearchFilterType type,
			@JsonProperty(FILTER_DEFAULT_DISPLAY_KEY) final String unsetValue,
			@JsonProperty(FILTER_PRESET_VALUES_KEY) List<SearchFilterOption> options,
			@JsonProperty(FILTER_INVERSE_MIN_KEY) Boolean inverseMin,
			@JsonProperty(FILTER_INVERSE_MAX_KEY) Boolean inverseMax,
			@JsonProperty(FILTER_DEPENDENT_ON) String dependentOnString) {
		this.filterId = filterId;
		this.label = label;
		this.type = type;
		// A STRLIST filter with no options gets an empty mutable list so the default option can be
		// inserted below. Other types keep their options as given, which may be null.
		this.options = (options == null && SearchFilterType.STRLIST.equals(type))
				? new ArrayList<SearchFilterOption>() : options;
		// Boolean filters show their own label when unset. Other types use the JSON default
		// display text, or "Any " plus the label, giving "Any Price" for label "Price".
		if (SearchFilterType.BOOLEAN.equals(type)) {
			// Passing this before the constructor finishes depends on the id, label and type
			// already being assigned above, since the unset value reads exactly those three. Keep
			// those assignments before this point.
			this.unsetValue = new DefaultSearchFilterValue(this, label);
		}
		else {
			if (unsetValue == null) {
				this.unsetValue = new DefaultSearchFilterValue(this, "Any " + label);
			}
			else
				this.unsetValue = new DefaultSearchFilterValue(this, unsetValue);
		}
		// String lists get the unset value prepended as their first option
		if (SearchFilterType.STRLIST.equals(type)) {
			// Built from the unset value's label, which is the filter label, and its display text,
			// with authority ALL. Index 0 puts it ahead of every option from the JSON.
			SearchFilterOption defaultOption = new SearchFilterOption(this.unsetValue.getLabel(),
					this.unsetValue.getDisplayableValue(null, false), UserAuthority.ALL, false);
			this.options.add(0, defaultOption);
		}
		// A flag missing from the JSON counts as false.
		this.inverseMin = (inverseMin == null) ? false : inverseMin;
		this.inverseMax = (inverseMax == null) ? false : inverseMax;
	}

	public List<SearchFilterOption> getOptions(final UserAuthority currentAuthority) {

		// A null option list or a null authority yields an immutable empty list. Otherwise the
		// result is a new list of the options that pass the authority check, in their original
		// order.
		List<SearchFilterOption> result = Collections.emptyList();

		if ((this.options != null) && (currentAuthority != null)) {
			result = new ArrayList<SearchFilterOption>();

			for (final SearchFilterOption sfo : this.options) {

				if (UserAuthority.isAuthorized(currentAuthority, sfo.getAuth())) {

					result.add(sfo);

				}

			}
		}

		return result;

	}

	public String getLabel() {

		return label;

	}

	public String getFilterId() {

		return this.filterId;

	}

	public SearchFilterType getType() {

		return this.type;

	}

	public SearchFilterValue getUnsetValue() {
		return this.unsetValue;
	}

	@Override
	public String toString() {

		return this.getLabel();

	}

	public boolean shouldInverseMinList() {
		return this.inverseMin;
	}

	public boolean shouldInverseMaxList() {
		return this.inverseMax;
	}
}
