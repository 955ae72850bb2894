package com.obdaro.android.data.events;

import com.obdaro.android.util.json.GenericJsonResult;

/**
 * Bus result of adding a listing to a contact's cart: the web service's answer, stored exactly as given (may be null).
 */
public class ContactAddToCartResultEvent {

    private GenericJsonResult result;

    public ContactAddToCartResultEvent(GenericJsonResult result) {
        this.result = result;
    }

    public GenericJsonResult getResult() {
        return result;
    }
}
