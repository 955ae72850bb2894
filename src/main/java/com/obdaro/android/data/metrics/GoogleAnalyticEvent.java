package com.obdaro.android.data.metrics;

/**
 * A bus event for the analytics trackers: either a screen view (screen only) or an event of a
 * category and action, with an optional label and value (0 when not given).
 */
public class GoogleAnalyticEvent
{
	private final String screen;
	private final String category;
	private final String action;
	private final String label;
	private final long value;

	public GoogleAnalyticEvent(String iScreen)
	{
		this(iScreen, null, null, null, 0);
	}

	public GoogleAnalyticEvent(String iCategory, String iAction)
	{
		this(null, iCategory, iAction, null, 0);
	}

	public GoogleAnalyticEvent(String iCategory, String iAction, String iLabel)
	{
		this(null, iCategory, iAction, iLabel, 0);
	}

	public GoogleAnalyticEvent(String iCategory, String iAction, String iLabel, long iValue)
	{
		this(null, iCategory, iAction, iLabel, iValue);
	}

	private GoogleAnalyticEvent(String iScreen, String iCategory, String iAction, String iLabel, long iValue)
	{
		screen = iScreen;
		category = iCategory;
		action = iAction;
		label = iLabel;
		value = iValue;
	}

	public String getScreen()
	{
		return screen;
	}

	public String getCategory()
	{
		return category;
	}

	public String getAction()
	{
		return action;
	}

	public String getLabel()
	{
		return label;
	}

	public long getValue()
	{
		return value;
	}
}
