package com.obdaro.android.data.events;

import com.obdaro.android.util.json.GenericJsonResult;

/**
 * Bus result of saving a contact: the web service's answer, stored exactly as given (may be null).
 */
public class ContactSaveResultEvent {

    private GenericJsonResult result;

    public ContactSaveResultEvent(GenericJsonResult result) {
        this.result = result;
    }

    public GenericJsonResult getResult() {
        return result;
    }
}
