/*
 * Feedback event that also carries app metadata. Jackson serializes it through getJSON as a
 * two-level map rather than from its fields.
 */
package com.obdaro.android.data.feedback;

import com.obdaro.android.data.events.FeedbackRequestEvent;
import com.obdaro.android.data.search.AppMetaData;

import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonValue;

/**
 * Feedback request that is exported to JSON manually as a map.
 */
public class FeedbackData extends FeedbackRequestEvent
{
    private static final String DEVICE_TYPE_VALUE = "ANDROID",
            METADATA_KEY   = "metaData",
            FEEDBACK_KEY   = "feedback",
            TYPE_KEY       = "type",
            EMAIL_KEY      = "email",
            DEVICE_TYPE_KEY= "device",
            DETAILS_KEY    = "message";
    private AppMetaData metaData;

    public FeedbackData(AppMetaData data, FeedbackUserType userType, String iEmail, String inUIDetails)
    {
        super(userType,iEmail,inUIDetails);
        metaData = data;
    }

    public AppMetaData getMetaData()
    {
        return metaData;
    }

    @JsonValue
    public HashMap<String,Object> getJSON()
    {
        HashMap<String,Object> results = new HashMap<String, Object>();

        if (metaData != null)
        {
            results.put(METADATA_KEY, metaData);
        }

        HashMap<String,String> feedback = new HashMap<String, String>();
        if (getType() != null)
            feedback.put(TYPE_KEY, getType().name());
        if (getEmail() != null)
            feedback.put(EMAIL_KEY, getEmail());
        if (getDetails() != null)
            feedback.put(DETAILS_KEY, getDetails());
        // Put unconditionally, so the feedback map always has at least the device entry, even when
        // every user field is null.
        feedback.put(DEVICE_TYPE_KEY, DEVICE_TYPE_VALUE);

        results.put(FEEDBACK_KEY, feedback);

        return results;
    }
}
