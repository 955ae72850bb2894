/*
 * Carries two flags for a subscriber: whether to show the action bar and whether to show its tabs,
 * both fixed when the event is built.
 */
package com.obdaro.android.data.events;

public class ActionBarToggleEvent {

	boolean showActionBar;
	boolean showTabs;
	
	public ActionBarToggleEvent(boolean showActionBar, boolean showTabs) {
		this.showActionBar = showActionBar;
		this.showTabs = showTabs;
	}

	public boolean isShowActionBar() {
		return showActionBar;
	}

	public boolean isShowTabs() {
		return showTabs;
	}
	
}
