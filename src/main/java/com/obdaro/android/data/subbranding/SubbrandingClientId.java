/*
 * Holds an agent code that Jackson writes under the key subBrandedClientId, for example
 * {"subBrandedClientId":"X1"} for the code X1.
 */
package com.obdaro.android.data.subbranding;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonProperty;

public final class SubbrandingClientId implements Serializable {

	private static final long serialVersionUID = -926330533230952631L;

	private static final String SUBBRANDED_CLIENT_ID = "subBrandedClientId";

	@JsonProperty( SUBBRANDED_CLIENT_ID )
	private final String subBrandedClientId;

	public SubbrandingClientId( final String agentCode ) {
		subBrandedClientId = agentCode;
	}

	public String getSubBrandedClientId() {
		return subBrandedClientId;
	}

}
