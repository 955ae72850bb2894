/*
 * Soft error whose message comes from a string resource; isHardException always returns false.
 */
package com.obdaro.android.data.exceptions;

import android.content.Context;

public class InitializationException extends GlobalException
{
	public InitializationException(Context activity, int message)
	{
		super(activity, message);
	}

	@Override
	public boolean isHardException()
	{
		return false;
	}
}
