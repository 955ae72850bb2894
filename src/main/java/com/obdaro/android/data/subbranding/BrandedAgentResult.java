/*
 * Jackson-built response to a branded-agent request, holding a status and return info; the message
 * and the ListingAgent are both derived from the return info through static helpers on ReturnInfo
 * each time they are asked for.
 */
package com.obdaro.android.data.subbranding;

import com.obdaro.android.data.Status;
import com.obdaro.android.data.search.ReturnInfo;
import com.obdaro.android.db.table.subbranded_agents.ListingAgent;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class BrandedAgentResult implements Serializable {

	private Status status;
	private ReturnInfo returnInfo;

	@JsonCreator
	public BrandedAgentResult(
	  @JsonProperty( "status" ) final Status status,
	  @JsonProperty( "return_info" ) final ReturnInfo returnInfo ) {
		this.status = status;
		this.returnInfo = returnInfo;
	}

	public Status getStatus() {
		return status;
	}

	public String getMessage() {
		return ReturnInfo.getMessage( returnInfo );
	}

	public ListingAgent getListingAgent() {
		return ReturnInfo.createForSubbranding( returnInfo );
	}

}
