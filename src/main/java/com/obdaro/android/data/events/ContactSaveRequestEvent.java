/*
 * Asks for the given ContactData to be saved; the object reference is passed through unchanged to
 * the handler.
 */
package com.obdaro.android.data.events;

import com.obdaro.android.data.search.contacts.ContactData;

public class ContactSaveRequestEvent {

    ContactData contactData;

    public ContactSaveRequestEvent(ContactData contactData){
        this.contactData = contactData;
    }

    public ContactData getContactData() {
        return contactData;
    }
}
