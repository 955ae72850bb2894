/*
 * Reports loading progress as a text resource id paired with a Type. The two factories cover the
 * common cases, and the public constructor allows any combination.
 */
package com.obdaro.android.data.events;

public class LoadingEvent {
    public static LoadingEvent createLoadRequest() {
        // -1 marks that there is no text resource for a plain load request.
        return new LoadingEvent(-1, Type.REQUEST);
    }

    public static LoadingEvent createText(int iTextResourceId) {
        // A null type is turned into NONE by the constructor, so getType never returns null.
        return new LoadingEvent(iTextResourceId, null);
    }

    public static enum Type {
        REQUEST,
        NONE,
        LOCATION,
        SUBBRANDING,
        CACHE,
        STATIC_FILES,
        AUTHENTICATION,
        CONTACTS,
        COMPLETE;
    }

    private int textResourceId;
    private Type type;

    public LoadingEvent(int iTextResourceId, Type iType) {
        textResourceId = iTextResourceId;
        if (iType == null) {
            type = Type.NONE;
        } else {
            type = iType;
        }
    }

    public int getTextResourceId() {
        return textResourceId;
    }

    public Type getType() {
        return type;
    }
}
