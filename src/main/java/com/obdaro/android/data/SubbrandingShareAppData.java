/*
 * Bundles app metadata with contact-generation data into a payload that is both Jackson- and
 * Java-serializable, written under the keys "metaData" and "generateContact".
 */
package com.obdaro.android.data;

import com.obdaro.android.data.search.AppMetaData;
import com.obdaro.android.publishers.SubbrandingManager;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public final class SubbrandingShareAppData implements Serializable {
	
	private static final long serialVersionUID = 5378019473425953787L;
	private static final String METADATA_KEY = "metaData";
	@JsonProperty(value = METADATA_KEY)
	private final AppMetaData metaData;
	
	private static final String GENERATE_CONTACT_KEY = "generateContact";
	@JsonProperty(value = GENERATE_CONTACT_KEY)
	private final SubbrandingShareAppGenerateContactData generateContact;

	public SubbrandingShareAppData(AppMetaData iMetaData, String agentCode, String contactName, String contact, SubbrandingManager.ContactType type) {
		// Wraps the single contact and type in one-element lists, giving the same joined strings
		// as the list form with one entry.
		this(iMetaData, agentCode, contactName, Collections.singletonList(contact), Collections.singletonList(type));
	}
	
	public SubbrandingShareAppData(AppMetaData iMetaData, String agentCode, String contactName, List<String> contacts, List<SubbrandingManager.ContactType> types) {
		super();
		this.metaData = iMetaData;
		// The contact lists are joined into strings by this nested constructor, and the lists
		// themselves are not kept.
		this.generateContact = new SubbrandingShareAppGenerateContactData(agentCode, contactName, contacts, types);
	}

	public AppMetaData getMetaData() {
		return metaData;
	}

	public SubbrandingShareAppGenerateContactData getGenerateContact() {
		return generateContact;
	}
}
