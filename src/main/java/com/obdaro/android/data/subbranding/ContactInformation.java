/*
 * Contract for the contact details a screen shows: names, links, phone numbers, email, photo,
 * title, one primary contact as a type and value pair, and a press handler.
 */
package com.obdaro.android.data.subbranding;

import android.content.Context;
import android.util.Pair;

import com.obdaro.android.db.table.subbranded_agents.ListingAgent;

public interface ContactInformation {
	boolean showMoreButton();

	void onContactInfoAreaPress(Context context);

	String getBusinessName();

	String getPersonalWebLink();

	String getContactCell();

	String getContactEmail();

	String getContactPhone();

	Pair< ListingAgent.ContactItemType, String > getPrimaryContactPoint();

	String getOwnerTitle();

	String getProfilePhoto();
}
