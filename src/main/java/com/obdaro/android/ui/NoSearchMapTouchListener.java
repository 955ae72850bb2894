/*
 * Map touch listener that adds nothing to DefaultMapTouchListener and only passes the map fragment
 * to its constructor.
 */
package com.obdaro.android.ui;

public class NoSearchMapTouchListener extends DefaultMapTouchListener
{
	public NoSearchMapTouchListener(SearchMapFragment iMapFragment)
	{
	    super(iMapFragment);
    }
}
