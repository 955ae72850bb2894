/*
 * Asks for the listings to be cleared; the flag tells the handler whether to post a
 * listings-changed event afterwards.
 */
package com.obdaro.android.data.events;

public class ClearListingsRequestEvent {
    private final boolean postListingsChangedEvent;

    public ClearListingsRequestEvent(boolean postListingsChangedEvent) {
        this.postListingsChangedEvent = postListingsChangedEvent;
    }

    public boolean isPostListingsChangedEvent() {
        return postListingsChangedEvent;
    }
}
