/*
 * Reports the outcome of a feedback submission and keeps the original request, so subscribers can
 * tell which submission the outcome belongs to. The constructor is private, so createSuccess and
 * createFailure are the only way to build one.
 */
package com.obdaro.android.data.events;

public class FeedbackResultEvent
{

	public static FeedbackResultEvent createSuccess(FeedbackRequestEvent request)
	{
		return new FeedbackResultEvent(true, request);
	}

	public static FeedbackResultEvent createFailure(FeedbackRequestEvent request)
	{
		return new FeedbackResultEvent(false, request);
	}

	private final boolean success;
	private final FeedbackRequestEvent request;

	private FeedbackResultEvent(boolean iSuccess, FeedbackRequestEvent iRequest)
	{
		success = iSuccess;
		request = iRequest;
	}

	public boolean isSuccess()
	{
		return success;
	}

	public FeedbackRequestEvent getRequest()
	{
		return request;
	}
}
