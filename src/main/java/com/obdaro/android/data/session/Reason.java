/*
 * Lists login failure reasons with the strings used for them in JSON; toString returns that
 * string, so PIN_PASS prints as PIN-PASS and DUPLICATE_USER as DUP-USER.
 */
package com.obdaro.android.data.session;

import com.obdaro.android.data.JsonEnum;

public enum Reason implements JsonEnum {
	FAIL("FAIL"), PIN_PASS("PIN-PASS"), DUPLICATE_USER("DUP-USER"), VALIDATE(
			"VALIDATE");

	private String json;

	private Reason(final String iJson) {
		json = iJson;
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
