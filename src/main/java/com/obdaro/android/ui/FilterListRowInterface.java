/*
 * Row contract read by FilterListAdapter; @JsonIgnore keeps the checked state and icon out of
 * Jackson serialization of implementing types.
 */
package com.obdaro.android.ui;

import android.content.Context;

import org.codehaus.jackson.annotate.JsonIgnore;

public interface FilterListRowInterface {
    public String getFilterName(Context context);
    public String getFilterValue(Context context);
    public boolean isDefaultValue();
    @JsonIgnore
    public boolean isChecked();
    @JsonIgnore
    public int getIcon();
    public boolean showSelectableIndicator();

}
