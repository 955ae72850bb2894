/*
 * Header row for the filter list that shows only the text of its string resource, with no value,
 * icon, toggle or disclosure arrow, and always reports unchecked and default.
 */
package com.obdaro.android.ui;

import android.content.Context;

public class FilterListHeader implements FilterListRowInterface {

    private final int value;

    public FilterListHeader(int stringResourceId) {
        value = stringResourceId;
    }

    @Override
    public String getFilterName(Context context) {
        return context.getString(value);
    }

    @Override
    public String getFilterValue(Context context) {
        return null;
    }

    @Override
    public boolean isChecked() {
        return false;
    }

    @Override
    public int getIcon() {
        return 0;
    }

    @Override
    public boolean showSelectableIndicator() {
        return false;
    }

    @Override
    public boolean isDefaultValue() {
        return true;
    }
}
