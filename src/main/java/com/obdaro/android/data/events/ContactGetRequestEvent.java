/*
 * Requests a single contact by its id; the id is stored as given.
 */
package com.obdaro.android.data.events;

public class ContactGetRequestEvent {

    private String contactId;

    public ContactGetRequestEvent(String contactId) {
        this.contactId = contactId;
    }

    public String getContactId() {
        return contactId;
    }
}
