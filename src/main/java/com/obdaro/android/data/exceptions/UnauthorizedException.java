/*
 * Hard error whose message is the generic unauthorized string resource, formatted with a detail
 * string followed by two newlines.
 */
package com.obdaro.android.data.exceptions;

import android.content.Context;

import com.obdaro.android.R;

public class UnauthorizedException extends GlobalException
{
	public UnauthorizedException(Context activity)
	{
		// With no detail, the format argument becomes just the two newlines.
		this(activity, "");
	}
	
	public UnauthorizedException(Context activity, int message)
	{
		this(activity, activity.getString(message));
	}
	
	private UnauthorizedException(Context activity, String message)
	{
		super(activity, R.string.generic_error_unauthorized, message + "\n\n");
	}

	@Override
	public boolean isHardException()
	{
		return true;
	}
}
