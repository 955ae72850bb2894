/*
 * Delivers a fetched contact's data to subscribers; the ContactData reference is held exactly as
 * it was passed in.
 */
package com.obdaro.android.data.events;

import com.obdaro.android.data.search.contacts.ContactData;

public class ContactGetResultEvent {

    ContactData contactData;

    public ContactGetResultEvent(ContactData contactData) {
        this.contactData = contactData;
    }

    public ContactData getContactData() {
        return contactData;
    }

}
