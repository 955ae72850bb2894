/*
 * Raw key-value map of returned data. Its static helpers read fixed keys and cast the values into
 * a login result, a message string or a subbranding agent.
 */
package com.obdaro.android.data.search;

import com.obdaro.android.data.session.LoginReturnInfo;
import com.obdaro.android.data.session.Reason;
import com.obdaro.android.db.table.subbranded_agents.ListingAgent;

import java.util.HashMap;

/**
 * Returned data, read by key into login and subbranding results.
 */
public class ReturnInfo extends HashMap
{
	public static LoginReturnInfo createForLogin(ReturnInfo returnInfo)
	{
		// Each value is cast to its expected type, so a value of another type throws
		// ClassCastException, while a missing key passes null through.
		return new LoginReturnInfo((Reason) returnInfo.get("reason"),
				(Boolean) returnInfo.get("pin"),
				(String) returnInfo.get("message"));
	}

	public static String getMessage(ReturnInfo returnInfo)
	{
		return (String) returnInfo.get("message");
	}

	public static ListingAgent createForSubbranding(ReturnInfo returnInfo)
	{
		// Reads fifteen string keys in the constructor's argument order, so that order matters:
		// lname is passed seventh, after email and phone, not next to fname.
		return new ListingAgent(
				(String) returnInfo.get("id"),
				(String) returnInfo.get("global_unique_id"),
				(String) returnInfo.get("code"),
				(String) returnInfo.get("fname"),
				(String) returnInfo.get("email"),
				(String) returnInfo.get("phone"),
				(String) returnInfo.get("lname"),
				(String) returnInfo.get("title"),
				(String) returnInfo.get("cphone"),
				(String) returnInfo.get("website"),
				(String) returnInfo.get("agentimg"),
				(String) returnInfo.get("linkedin"),
				(String) returnInfo.get("twitter"),
				(String) returnInfo.get("facebook"),
				(String) returnInfo.get("launch_external"));
	}
}
