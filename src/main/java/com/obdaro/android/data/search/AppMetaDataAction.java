/*
 * Metadata actions whose JSON and toString forms are both the constant's name, e.g.
 * LOG_VIEWED_EULA.
 */
package com.obdaro.android.data.search;

import com.obdaro.android.data.JsonEnum;

public enum AppMetaDataAction implements JsonEnum
{
	GET,
	DELETE,
	PUT,
	LOG_VIEWED_EULA;

	@Override
	public String getJson()
	{
		return name();
	}

	@Override
	public String toString()
	{
		return getJson();
	}
}
