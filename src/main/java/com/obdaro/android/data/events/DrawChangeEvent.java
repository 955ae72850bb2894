/*
 * Carries a single DrawMode value to subscribers that follow the drawing state.
 */
package com.obdaro.android.data.events;

public class DrawChangeEvent
{
	private final DrawMode mode;

	public static enum DrawMode
	{
		PREPARE,
		START,
		COMPLETE,
		CANCEL,
		RESET,
	}

	public DrawChangeEvent(DrawMode mode)
	{
		this.mode = mode;
	}

	public DrawMode getMode()
	{
		return mode;
	}
}
