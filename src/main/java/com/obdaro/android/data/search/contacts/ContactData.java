/*
 * Holds one contact as an id, an optional listing id and a list of ContactField entries, mapped to
 * JSON under "contact_id", "listing_id" and "fields". Callers read the fields as stored or in UI
 * order through getSortedFieldsForUi, and replace or append entries with setField.
 */
package com.obdaro.android.data.search.contacts;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

public class ContactData implements Serializable {

    private static final String TAG = ContactData.class.getSimpleName();
    private static final String CONTACT_ID = "contact_id";
    private static final String LISTING_ID = "listing_id";
    private static final String CONTACT_FIELDS = "fields";

    private String contactId;
    private String listingId;
    private List<ContactField> fields;

    public ContactData(@JsonProperty(CONTACT_ID) String contactId,
                       @JsonProperty(LISTING_ID) String listingId,
                       @JsonProperty(CONTACT_FIELDS) ArrayList<ContactField> fields) {
        this.contactId = contactId;
        this.listingId = listingId;
        this.fields = fields;
    }

    @JsonProperty(CONTACT_ID)
    public String getContactId() {
        return contactId;
    }

    @JsonProperty(LISTING_ID)
    public String getListingId() {
        return listingId;
    }

    @JsonProperty(CONTACT_FIELDS)
    public List<ContactField> getFields() {
        return fields;
    }

    /**
     * Sorts the stored list in place by each field's numeric position, so getFields afterwards
     * returns the same reordered list. JsonIgnore keeps this getter out of the JSON.
     */
    @JsonIgnore
    public List<ContactField> getSortedFieldsForUi() {
        Collections.sort(fields, ContactField.COMPARATOR);
        return fields;
    }

    /**
     * Matching uses ContactField.equals, so an entry with the same position and web-service key is
     * replaced in its slot. For example, a field at position 3 with key "email" overwrites the
     * existing one, while a field with a new key is appended at the end. The fields list must be
     * non-null.
     */
    public void setField(ContactField contactField) {
        int index = fields.indexOf(contactField);

        if(index != -1) {
            fields.set(index, contactField);
        } else {
            fields.add(contactField);
        }
    }
}
