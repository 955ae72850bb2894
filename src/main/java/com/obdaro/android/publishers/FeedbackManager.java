package com.obdaro.android.publishers;

import android.content.Context;
import android.content.SharedPreferences;

import com.obdaro.android.DoAppApplication;
import com.obdaro.android.data.ExtListEnum;
import com.obdaro.android.data.events.FeedbackRequestEvent;
import com.obdaro.android.data.events.FeedbackResultEvent;
import com.obdaro.android.data.feedback.FeedbackData;
import com.obdaro.android.data.feedback.FeedbackUserType;
import com.obdaro.android.util.Log;
import com.obdaro.android.util.json.JsonUtil;
import com.squareup.otto.Subscribe;

import java.net.HttpURLConnection;

/**
 * Sends user feedback to the web service and remembers the email address from the last successful
 * submission.
 */
public class FeedbackManager extends BaseManager {
    private static final String TAG = FeedbackManager.class.getSimpleName();

    public FeedbackManager(DoAppApplication app) {
        super(app);
    }

    /**
     * get the email address previously used for feedback
     *
     * @return the email address or an empty string if none was saved
     */
    public String getEmailPreference() {
        return getPrefs().getString(PREF_EMAIL, "");
    }

    /**
     * set the email address to be remembered for future feedback data
     */
    public void setEmailPreference(String email) {
        setPrefs(PREF_EMAIL, email);
    }


    /**
     * Returns true only for HTTP 200. Any other code, or any exception, yields false; the
     * exception is logged and not rethrown.
     */
    public boolean submitFeedback(final FeedbackUserType type,
                                  final String email,
                                  final String details) {
        boolean success = false;

        final FeedbackData feedbackData = new FeedbackData(
                getMetaData(),
                type,
                email,
                details);

        try {
            // send the feedback data to the web service
            final String url = getExtList().getString(ExtListEnum.FEEDBACK_WEB_SERVICE_URL);
            final int response = JsonUtil.postForResponseCode(url, feedbackData);

            // if the response code is 200 then the feedback was
            // submitted successfully, otherwise we will assume
            // it failed.
            if (response == HttpURLConnection.HTTP_OK) {
                success = true;
            }
        } catch (Exception e) {
            // There was some sort of problem
            Log.e(TAG, "Failed to submit feedback");
        }

        return success;
    }


    /**
     * Preference file and key. Renaming either loses the previously saved email address.
     */
    private static final String PREFS_FEEDBACK = "PREFS_FEEDBACK";
    private static final String PREF_EMAIL = "PREF_EMAIL";

    private SharedPreferences getPrefs() {
        return getContext().getSharedPreferences(PREFS_FEEDBACK, Context.MODE_PRIVATE);
    }

    private void setPrefs(String key, String value) {
        // commit() writes synchronously on the calling thread.
        getPrefs().edit().putString(key, value).commit();
    }

    @Subscribe
    public void onFeedbackEvent(FeedbackRequestEvent request) {

        final FeedbackResultEvent result;

        if ( submitFeedback( request.getType(), request.getEmail(), request.getDetails() ) ) {
            result = FeedbackResultEvent.createSuccess(request);
            // The email address is saved only after a successful submission, so a failed attempt
            // never replaces the remembered address.
            setEmailPreference(request.getEmail());
        } else {
            result = FeedbackResultEvent.createFailure(request);

        }

        postToBus( result );
    }
}
