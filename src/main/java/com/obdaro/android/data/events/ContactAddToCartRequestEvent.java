package com.obdaro.android.data.events;

/**
 * Bus request to add the listing to the contact's cart, both identified by id.
 */
public class ContactAddToCartRequestEvent {

    private String contactId;
    private String listingId;

    public ContactAddToCartRequestEvent(String contactId, String listingId) {
        this.contactId = contactId;
        this.listingId = listingId;
    }

    public String getContactId() {
        return contactId;
    }

    public String getListingId() {
        return listingId;
    }
}
