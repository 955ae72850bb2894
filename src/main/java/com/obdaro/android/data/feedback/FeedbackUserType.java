/*
 * Roles a feedback sender can pick, each carrying the label returned by getDisplayableName.
 */
package com.obdaro.android.data.feedback;

public enum FeedbackUserType
{
    HOME("Home Buyer"),
    AGENT("Real Estate Agent"),
    BROKER("Real Estate Broker"),
    OTHER("Other (mention in feedback");

    private String displayName;

    private FeedbackUserType(String displayable)
    {
        this.displayName = displayable;
    }

    public String getDisplayableName()
    {
        return displayName;
    }
}
