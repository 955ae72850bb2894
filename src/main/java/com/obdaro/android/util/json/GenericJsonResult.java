/*
 * Holds the status and return info that Jackson fills from a response's "status" and "return_info"
 * fields through the annotated constructor; getMessage hands the return info to
 * ReturnInfo.getMessage.
 */
package com.obdaro.android.util.json;

import com.obdaro.android.data.Status;
import com.obdaro.android.data.search.ReturnInfo;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class GenericJsonResult implements Serializable
{
	private Status status;
	private ReturnInfo returnInfo;
	
	@JsonCreator
	public GenericJsonResult( @JsonProperty("status") Status status, @JsonProperty("return_info") ReturnInfo returnInfo)
	{
		this.status = status;
		this.returnInfo = returnInfo;
	}
	
	public Status getStatus()
	{
		return this.status;
	}
	
	public String getMessage()
	{
		return ReturnInfo.getMessage(returnInfo);
	}
}
