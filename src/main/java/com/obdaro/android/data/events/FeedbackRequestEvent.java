/*
 * Carries one feedback submission: the user type, email and details text, all fixed at
 * construction. FeedbackResultEvent keeps a reference back to this object.
 */
package com.obdaro.android.data.events;

import com.obdaro.android.data.feedback.FeedbackUserType;

public class FeedbackRequestEvent
{

	private final FeedbackUserType type;
	private final String email;
	private final String details;

	public FeedbackRequestEvent(
		FeedbackUserType type,
		String email,
		String details)
	{
		this.type = type;
		this.email = email;
		this.details = details;
	}

	public FeedbackUserType getType()
	{
		return type;
	}

	public String getEmail()
	{
		return email;
	}

	public String getDetails()
	{
		return details;
	}
}
