/*
 * Request body for checking an agent code, written by Jackson with the keys metaData, userData and
 * requestAgent.
 */
package com.obdaro.android.data.subbranding;

import com.obdaro.android.data.search.AppMetaData;
import com.obdaro.android.data.search.UserData;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonProperty;

public final class SubbrandingClientIdValidationData implements Serializable {

	private static final long serialVersionUID = 2839273641425872215L;

	private static final String VALIDATE_CONTACT_KEY = "requestAgent";

	@JsonProperty( "metaData" )
	private final AppMetaData metaData;

	@JsonProperty( "userData" )
	private final UserData userData;

	@JsonProperty( VALIDATE_CONTACT_KEY )
	private final SubbrandingClientId validateContact;

	public SubbrandingClientIdValidationData( final AppMetaData iMetaData, final UserData iUserData, final String agentCode ) {
		metaData = iMetaData;
		userData = iUserData;
		// The code is wrapped rather than stored as a string so that it is written as a nested
		// object, for example "requestAgent":{"subBrandedClientId":"X1"}.
		validateContact = new SubbrandingClientId( agentCode );
	}

	public AppMetaData getMetaData() {
		return metaData;
	}

	public UserData getUserData() {
		return userData;
	}

	public SubbrandingClientId getValidateContact() {
		return validateContact;
	}

}
