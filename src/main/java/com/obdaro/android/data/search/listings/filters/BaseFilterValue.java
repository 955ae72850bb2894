/*
 * Shared base for filter values: it stores the filter id and filter type, serialized under
 * "filter_id" and "filter_type", and supplies defaults for the SearchFilterValue methods.
 * Subclasses provide the label, the displayable text and the value entries, and toString,
 * getFilterName and getFilterValue all go through those. Equality and hashing look only at the
 * filter id, while the subclasses compare what they hold through equalsType.
 */
package com.obdaro.android.data.search.listings.filters;

import android.content.Context;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;

public abstract class BaseFilterValue implements SearchFilterValue {

	private static final long serialVersionUID = 1061567021087394832L;

	protected final static String FILTER_ID_KEY = "filter_id";
	protected final static String FILTER_TYPE_KEY = "filter_type";
	protected final static String TYPE_KEY = "type";

	@JsonProperty(FILTER_ID_KEY)
	private final String filterId;

	@JsonProperty(FILTER_TYPE_KEY)
	private final SearchFilterType filterType;

	public BaseFilterValue(final String iFilterId, final SearchFilterType iFilterType) {
		this.filterId = iFilterId;
		this.filterType = iFilterType;
	}

	/**
	 * Copies the id and type from the filter definition, so the filter must not be null.
	 */
	public BaseFilterValue(SearchFilter filter) {
		this(filter.getFilterId(), filter.getType());
	}

	/**
	 * Subclasses return only their value keys here, such as "value" or "min" and "max", without
	 * the id and type.
	 */
	public abstract Map<String, Object> getValueEntries();

	@Override
	public int getIcon() {
		return 0;
	}

	@Override
	public String getFilterId() {

		return this.filterId;

	}

	@Override
	public SearchFilterType getFilterValueType() {

		return this.filterType;

	}

	@Override
	public boolean showSelectableIndicator() {

		return false;

	}

	@Override
	public boolean isDefaultValue() {
		return false; // default for extended classes
	}

	/**
	 * Passes a null Context with the label flag set, so every subclass's displayable text must
	 * cope with a missing Context.
	 */
	public String toString() {

		return this.getDisplayableValue(null, true);

	}

	@Override
	public String getFilterName(final Context iContext) {

		return this.getLabel(); // default implementation, override if necessary

	}

	@Override
	public String getFilterValue(final Context iContext) {

		return this.getDisplayableValue(iContext, false);

	}

	@Override
	public boolean equals(Object that) {

		// Two values of the same filter are equal whatever they hold, for example two range values
		// with different lows.
		return (that != null && that instanceof BaseFilterValue) && this.getFilterId().equals(
				((BaseFilterValue) that).getFilterId());

	}

	@Override
	public int hashCode() {

		// Hashes the id alone so that it stays consistent with equals.
		return this.filterId == null ? 0 : this.filterId.hashCode();

	}

}
