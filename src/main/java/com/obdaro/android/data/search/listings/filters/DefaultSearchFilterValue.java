/*
 * Stands for a filter with nothing selected: it always reports itself as the default value, is
 * never checked, and has no options and no value entries. SearchFilter builds one of these as each
 * filter's unset value and passes in the text to show. That text is returned as given, whatever
 * the label flag or Context, and equalsType compares two such values by that text.
 */
package com.obdaro.android.data.search.listings.filters;

import android.content.Context;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DefaultSearchFilterValue extends BaseFilterValue {
	private static final long serialVersionUID = -7831957611413252517L;

	String label;
	String displayableValue;

	public DefaultSearchFilterValue(SearchFilter filter, String displayableValue) {
		super(filter);
		this.label = filter.getLabel();
		this.displayableValue = displayableValue;
	}

	@Override
	public boolean isChecked() {
		return false;
	}

	@Override
	public String getDisplayableValue(Context iContext, boolean displayLabel) {
		return displayableValue;
	}

	@Override
	public boolean isDefaultValue() {
		return true;
	}

	@Override
	public Map<String, Object> getValueEntries() {
		return Collections.emptyMap();
	}

	@Override
	public List<SearchFilterOption> getSearchFilterOptions() {
		return Collections.emptyList();
	}

	@Override
	public boolean equalsType(SearchFilterValue placeHolder) {
		boolean result = false;
		if ((placeHolder != null) && placeHolder instanceof DefaultSearchFilterValue) {
			DefaultSearchFilterValue rvc = (DefaultSearchFilterValue) placeHolder;
			// A null Context is fine here because the displayable text ignores it.
			result = this.getDisplayableValue(null, true).equals(rvc.getDisplayableValue(null, true));
			return result;
		}
		return result;
	}

	@Override
	public String getLabel() {
		return label;
	}

}
