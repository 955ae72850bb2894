/*
 * Reports a failed detail search as both a SearchEvent and a TerribleFailureEvent, carrying a
 * message and the exception that caused the failure.
 */
package com.obdaro.android.data.events;

import android.content.Context;

public class DetailSearchFailedEvent extends SearchEvent implements TerribleFailureEvent
{

    private String message;
    private Exception exception;

    public DetailSearchFailedEvent(String iMessage, Exception iException)
    {
        message = iMessage;
        exception = iException;
    }

    @Override
    public String getMessage(Context context)
    {
        return message;
    }

    public Exception getException()
    {
        return exception;
    }

}
