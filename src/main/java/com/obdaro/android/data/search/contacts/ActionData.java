/*
 * Wraps one contact operation as an action verb plus optional ContactData, to be sent as JSON.
 * Null members are left out when serialized, so a GET with no contact id produces only the action
 * key. The static factories pick the verb, and the annotated constructor also lets Jackson build
 * instances from JSON.
 */
package com.obdaro.android.data.search.contacts;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class ActionData  implements Serializable  {

    private static final String ACTION = "action";
    private static final String DATA = "data";
    private ActionEnum action;
    private ContactData data;

    /**
     * A null id yields no data object at all rather than an empty ContactData. Otherwise the data
     * carries only the id, with the listing id and the fields left null.
     */
    public static ActionData createForGetContact(String contactId) {
        if(contactId == null) {
            return new ActionData(ActionEnum.GET, null);
        } else {
            return new ActionData(ActionEnum.GET, new ContactData(contactId, null, null));
        }
    }

    public static ActionData createForAddContact(ContactData contactData) {
        return new ActionData(ActionEnum.ADD, contactData);
    }

    public static ActionData createForEditContact(ContactData contactData) {
        return new ActionData(ActionEnum.EDIT, contactData);
    }

    public static ActionData createForAddListingToCart(ContactData contactData) {
        return new ActionData(ActionEnum.ADD_LISTING_TO_CART, contactData);
    }

    public ActionData(@JsonProperty(ACTION) ActionEnum action,
                      @JsonProperty(DATA) ContactData data) {
        this.action = action;
        this.data = data;
    }

    public ActionEnum getAction() {
        return action;
    }

    public ContactData getData() {
        return data;
    }

    /**
     * DELETE has no factory here, so it can only be set through the public constructor or by
     * deserialization.
     */
    public enum ActionEnum {
        GET,
        ADD,
        EDIT,
        ADD_LISTING_TO_CART,
        DELETE
    }
}
