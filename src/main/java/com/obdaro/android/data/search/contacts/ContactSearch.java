/*
 * Request body for a contact operation, made up of app metadata, user data and the ActionData to
 * perform. Jackson writes each part under its field name. The fields are final and are set only
 * through the constructor.
 */
package com.obdaro.android.data.search.contacts;

import com.obdaro.android.data.search.AppMetaData;
import com.obdaro.android.data.search.UserData;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonProperty;

public class ContactSearch implements Serializable  {

    @JsonProperty
    private final AppMetaData metaData;
    @JsonProperty
    private final UserData userData;
    @JsonProperty
    private final ActionData actionData;

    public ContactSearch(final AppMetaData metaData,
                         final UserData userData,
                         final ActionData actionData) {

        this.metaData = metaData;
        this.userData = userData;
        this.actionData = actionData;
    }
}
