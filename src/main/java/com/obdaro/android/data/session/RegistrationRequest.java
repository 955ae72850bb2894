/*
 * Registration payload that is read from JSON through the annotated constructor and written back
 * through getJsonValue, which adds the full name and opt-in flag to the login fields from the
 * superclass.
 */
package com.obdaro.android.data.session;

import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonValue;

public class RegistrationRequest extends LoginRequest {
	private static final String JSON_FULL_NAME = "full_name";
	private static final String JSON_OPT_IN = "opt_in";

	private int optIn;
	private String fullName;

	@JsonCreator
	public RegistrationRequest(@JsonProperty(JSON_FULL_NAME) final String iFullName,
							   @JsonProperty("user_name") final String iUsername,
							   @JsonProperty("password") final String iPassword,
							   @JsonProperty(JSON_OPT_IN) final boolean isSpammed) {
		// Every registration is sent as a USER login.
		super(LoginType.USER, iUsername, iPassword);
		// The flag is kept as 1 or 0 so that getJsonValue writes it as the string "1" or "0".
		optIn = isSpammed ? 1 : 0;
		fullName = iFullName;
	}

	@Override
	@JsonValue
	public HashMap<String, String> getJsonValue() {
		final HashMap<String, String> result = super.getJsonValue();
		result.put(JSON_OPT_IN, String.valueOf(optIn));
		result.put(JSON_FULL_NAME, fullName);
		return result;
	}
}
