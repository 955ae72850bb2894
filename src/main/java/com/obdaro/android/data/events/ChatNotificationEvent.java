/*
 * Carries what a chat notification needs: a Context, a url, the unread count, the agent's name,
 * the message text and the agent's image. The full constructor sets all of them. The count-only
 * constructor sets just the context and the count and leaves the rest null, so consumers must
 * handle null url, name, message and image.
 */
package com.obdaro.android.data.events;

import android.content.Context;
import android.graphics.Bitmap;

public class ChatNotificationEvent {
    /**
     * The Context reference is kept for as long as the event object lives.
     */
    private final Context context;

    private final String url;
    private final int unreadCount;
    private final String agentName;
    private final String message;
    private final Bitmap agentImage;

    public ChatNotificationEvent(Context iContext, String iUrl, int iUnreadCount,
                                 String iAgentName, String iMessage, Bitmap iAgentImage) {
        context = iContext;
        url = iUrl;
        unreadCount = iUnreadCount;
        agentName = iAgentName;
        message = iMessage;
        agentImage = iAgentImage;
    }

    /**
     * Count-only form: getUrl, getAgentName, getMessage and getAgentImage all return null for
     * events built this way.
     */
    public ChatNotificationEvent(Context iContext, int iUnreadCount) {
        context = iContext;
        url = null;
        unreadCount = iUnreadCount;
        agentName = null;
        message = null;
        agentImage = null;
    }

    public Context getContext() {
        return context;
    }

    public String getUrl() {
        return url;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public String getAgentName() {
        return agentName;
    }

    public String getMessage() {
        return message;
    }

    public Bitmap getAgentImage() {
        return agentImage;
    }
}
