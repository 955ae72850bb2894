package com.obdaro.android.data.metrics;

/**
 * A bus event carrying the logged-in user's custom dimensions for the analytics trackers; any of
 * them may be null.
 */
public class GoogleAnalyticDimension
{
	private final String userType;
	private final String userGender;
	private final String userBirthYear;
	private final String userRelationshipStatus;

	public GoogleAnalyticDimension(String iUserType, String iUserGender, String iUserBirthYear, String iUserRelationshipStatus)
	{
		userType = iUserType;
		userGender = iUserGender;
		userBirthYear = iUserBirthYear;
		userRelationshipStatus = iUserRelationshipStatus;
	}

	public String getUserType()
	{
		return userType;
	}

	public String getUserGender()
	{
		return userGender;
	}

	public String getUserBirthYear()
	{
		return userBirthYear;
	}

	public String getUserRelationshipStatus()
	{
		return userRelationshipStatus;
	}
}
