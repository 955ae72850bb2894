/*
 * Holds the contact-generation fields for a shared app: agent id, user name, a fixed return format
 * of "JSON", and the contacts and their types. The contacts and types are each flattened into one
 * " || "-separated string at construction. All fields are final and exposed through getters and
 * Jackson property names.
 */
package com.obdaro.android.data;

import com.obdaro.android.publishers.SubbrandingManager;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public final class SubbrandingShareAppGenerateContactData implements Serializable {
	
	private static final long serialVersionUID = -6862372359792350071L;
	private static final String AGENT_ID_KEY = "agentId";
	@JsonProperty(value = AGENT_ID_KEY)
	private final String agentId;
	
	private static final String USER_NAME_KEY = "userName";
	@JsonProperty(value = USER_NAME_KEY)
	private final String userName;
	
	private static final String RETURN_FORMAT_KEY = "returnFormat";
	private static final String RETURN_FORMAT_VALUE = "JSON";
	@JsonProperty(value = RETURN_FORMAT_KEY)
	private final String returnFormat;
	
	private static final String USER_CONTACT_SEPERATOR = " || ";
	private static final String USER_CONTACT_KEY = "userContact";
	@JsonProperty(value = USER_CONTACT_KEY)
	private final String userContact;
	
	private static final String USER_CONTACT_TYPE_KEY = "userContactType";
	@JsonProperty(value = USER_CONTACT_TYPE_KEY)
	private final String userContactType;

	public SubbrandingShareAppGenerateContactData(String agentCode, String contactName, List<String> contacts, List<SubbrandingManager.ContactType> contactTypes) {
		super();
		this.agentId = agentCode;
		this.userName = contactName;
		this.returnFormat = RETURN_FORMAT_VALUE;
		StringBuilder buf = new StringBuilder();
		// sep is empty before the first element and the separator afterwards, so ["a", "b"] joins
		// to "a || b" and an empty list gives an empty string.
		String sep = "";
		for (String string : contacts) {
			buf.append(sep).append(string);
			sep = USER_CONTACT_SEPERATOR;
		}
		this.userContact = buf.toString();
		StringBuilder typesBuf = new StringBuilder();
		sep = "";
		// Types are written by enum name and joined the same way; the two strings line up only by
		// position, and their counts are never compared.
		for (SubbrandingManager.ContactType type : contactTypes) {
			typesBuf.append(sep).append(type.name());
			sep = USER_CONTACT_SEPERATOR;
		}
		this.userContactType = typesBuf.toString();
	}

	public String getUserContact() {
		return userContact;
	}

	public String getUserContactType() {
		return userContactType;
	}

	public String getUserName() {
		return userName;
	}

	public String getAgentId() {
		return agentId;
	}

	public String getReturnFormat() {
		return returnFormat;
	}	
}
