/*
 * Reads contact fields directly from a ListingAgent.
 */
package com.obdaro.android.data.subbranding;

import android.util.Pair;

import com.obdaro.android.db.table.subbranded_agents.ListingAgent;

public final class SubbrandedAgentContactInformation {

	private final ListingAgent agent;

	public SubbrandedAgentContactInformation( final ListingAgent agent ) {
		this.agent = agent;
	}

	public String getBusinessName() {
		// Joins first and last name with a space: "Ann" and "Lee" give "Ann Lee", a null last name
		// gives "Ann ", and both null give an empty string.
		StringBuilder businessName = new StringBuilder();
		businessName.append( agent.getName() != null ? agent.getName() + " " : "" );
		businessName.append(agent.getLastName() != null ? agent.getLastName() : "");
		return businessName.toString();
	}

	public String getOwnerTitle() {
		return agent.getOwnerTitle();
	}

	public Pair< ListingAgent.ContactItemType, String > getPrimaryContactPoint() {
		return agent.getPrimaryContact();
	}

}
