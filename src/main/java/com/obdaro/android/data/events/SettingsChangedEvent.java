/*
 * Pairs a SharedPreferences instance with the changed key; both fields are package-visible and not
 * final, so code in this package can reassign them.
 */
package com.obdaro.android.data.events;

import android.content.SharedPreferences;

public class SettingsChangedEvent {
	
	SharedPreferences sharedPreferences;
	String key;
	
	public SettingsChangedEvent(SharedPreferences iSharedPreferences, String iKey) {
		this.sharedPreferences = iSharedPreferences; 
		this.key = iKey;
	}
	
	public SharedPreferences getSharedPreferences() {
		return this.sharedPreferences;
	}
	
	public String getKey() {
		return this.key;
	}
}
