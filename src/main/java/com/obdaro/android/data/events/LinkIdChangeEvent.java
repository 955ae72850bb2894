/*
 * Carries a new link id string, stored as given.
 */
package com.obdaro.android.data.events;

public class LinkIdChangeEvent {

    private String linkId;

    public LinkIdChangeEvent(String iLinkId) {
        linkId = iLinkId;
    }

    public String getLinkId() {
        return linkId;
    }

}
