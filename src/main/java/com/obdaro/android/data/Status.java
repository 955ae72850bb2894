/*
 * Enumerates success and failure outcomes, each carrying the JSON string that getJson and toString
 * return.
 */
package com.obdaro.android.data;

public enum Status implements JsonEnum {
	SUCCESS("success"),
	FAIL("fail");
	
	private final String json;

	private Status(String iJson) {
		this.json = iJson;
	}

	@Override
	public String getJson() {
		return json;
	}	
	
	@Override
	public String toString() {
		return getJson();
	}
}
