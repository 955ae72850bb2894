/*
 * Empty marker interface; it declares no methods or state.
 */
package com.obdaro.android.ui;

public interface ViewPagerFragment {}
