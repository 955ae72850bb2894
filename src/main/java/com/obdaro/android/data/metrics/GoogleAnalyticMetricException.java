/*
 * Plain holder, not a Throwable, that pairs a message with a cause.
 */
package com.obdaro.android.data.metrics;

public class GoogleAnalyticMetricException
{
	private final String message;
	private final Throwable throwable;
	
	public GoogleAnalyticMetricException(String iMessage, Throwable iThrowable)
	{
		// A null message falls back to iThrowable's message, so iThrowable must then be non-null.
		if(iMessage == null)
			message = iThrowable.getMessage();
		else
			message = iMessage;
		throwable = iThrowable;
	}
	
	public GoogleAnalyticMetricException(Throwable iThrowable)
	{
		this(null, iThrowable);
	}

	public Throwable getThrowable()
	{
		return throwable;
	}

	public String getMessage()
	{
		return message;
	}
}
