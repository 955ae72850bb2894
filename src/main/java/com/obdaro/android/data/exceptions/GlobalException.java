/*
 * Base for app exceptions whose message is looked up from an Android string resource and formatted
 * with optional arguments; each subclass reports whether it is a hard error.
 */
package com.obdaro.android.data.exceptions;

import android.content.Context;

import com.obdaro.android.R;

public abstract class GlobalException extends Exception
{
	public GlobalException(Context activity)
	{
		this(activity, R.string.generic_error_message);
	}
	
	public GlobalException(Context activity, int message)
	{
		this(activity, message, new Object[0]);
	}
	
	public GlobalException(Context activity, int message, Object ... args)
	{
		super(activity.getString(message, args));
	}
	
	public abstract boolean isHardException();
}
