/*
 * Turns app analytics into Google Analytics hits. The constructor picks tracking ids once and
 * builds a tracker for each non-blank id. Ids come from a debug string resource in dev or super
 * builds and from getExtList() otherwise. The three @Subscribe handlers turn dimension, exception
 * and event objects from the bus into hits. startSession opens a new session and then calls
 * trackDimension directly with the logged-in user's profile, so those dimension hits land in that
 * session. Every hit that is built goes unchanged to both trackers when both exist.
 */
package com.obdaro.android.publishers;

import com.obdaro.android.DoAppApplication;
import com.obdaro.android.R;
import com.obdaro.android.data.metrics.GoogleAnalyticDimension;
import com.obdaro.android.data.metrics.GoogleAnalyticEvent;
import com.obdaro.android.data.metrics.GoogleAnalyticMetricException;
import com.obdaro.android.util.Log;
import com.obdaro.android.util.Utils;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders.AppViewBuilder;
import com.google.android.gms.analytics.HitBuilders.EventBuilder;
import com.google.android.gms.analytics.HitBuilders.ExceptionBuilder;
import com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder;
import com.google.android.gms.analytics.Tracker;
import com.squareup.otto.Subscribe;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * Forwards bus events to up to two Google Analytics trackers, one for ObdaRo and one for the
 * publisher. Either tracker is null when no usable id exists, so every send is guarded and goes to
 * whichever trackers exist.
 */
public final class MetricManager extends BaseManager {
    @SuppressWarnings("unused")
    private static final String TAG = MetricManager.class.getSimpleName();


    /**
     * Both trackers are set only in the constructor and stay null when their id is null or blank,
     * which is why every send below checks them.
     */
    private Tracker doappTracker; // ObdaRo
    private Tracker clientTracker; // Publisher


    @Subscribe
    public void trackDimension(GoogleAnalyticDimension actionEvent) {
        Log.i(TAG, "trackDimension(" + actionEvent.getUserType() + "," + actionEvent.getUserGender() + "," + actionEvent.getUserBirthYear() + "," + actionEvent.getUserRelationshipStatus() + ")");

        String userType = actionEvent.getUserType();
        String userGender = actionEvent.getUserGender();
        String userBirthYear = actionEvent.getUserBirthYear();
        String userRelationshipStatus = actionEvent.getUserRelationshipStatus();

        // Only Male or Female in any letter case pass, rewritten to one spelling: "FEMALE" becomes
        // "Female", while a value such as "other" leaves null and no gender hit is sent.
        String userGenderNormalized = null;
        if (userGender != null) {
            if (userGender.equalsIgnoreCase("Male")) {
                userGenderNormalized = "Male";
            } else if (userGender.equalsIgnoreCase("Female")) {
                userGenderNormalized = "Female";
            }
        }

        // Each non-null value goes out as its own screen-view hit carrying one custom dimension:
        // slot 1 for type, 2 for gender, 3 for birth year and 4 for relationship status. A full
        // profile therefore costs four hits per tracker. These hits carry whatever screen name
        // trackEvent last set on the tracker.
        if (userType != null) {
            Map<String, String> params = new ScreenViewBuilder().setCustomDimension(1, userType).build();

            if (doappTracker != null) {
                doappTracker.send(params);
            }

            if (clientTracker != null) {
                clientTracker.send(params);
            }
        }
        if (userGenderNormalized != null) {
            Map<String, String> params = new ScreenViewBuilder().setCustomDimension(2, userGenderNormalized).build();

            if (doappTracker != null) {
                doappTracker.send(params);
            }

            if (clientTracker != null) {
                clientTracker.send(params);
            }
        }
        if (userBirthYear != null) {
            Map<String, String> params = new ScreenViewBuilder().setCustomDimension(3, userBirthYear).build();

            if (doappTracker != null) {
                doappTracker.send(params);
            }

            if (clientTracker != null) {
                clientTracker.send(params);
            }
        }
        if (userRelationshipStatus != null) {
            Map<String, String> params = new ScreenViewBuilder().setCustomDimension(4, userRelationshipStatus).build();

            if (doappTracker != null) {
                doappTracker.send(params);
            }

            if (clientTracker != null) {
                clientTracker.send(params);
            }
        }
    }

    @Subscribe
    public void trackException(GoogleAnalyticMetricException exceptionEvent) {
        Log.d(TAG, "trackException(" + exceptionEvent.getMessage() + ")");

        // Always reported as non-fatal, with the event's message as the description.
        Map<String, String> params = new ExceptionBuilder().setDescription(exceptionEvent.getMessage()).setFatal(false).build();

        if (doappTracker != null) {
            doappTracker.send(params);
        }

        if (clientTracker != null) {
            clientTracker.send(params);
        }

    }

    @Subscribe
    public void trackEvent(GoogleAnalyticEvent actionEvent) {
        // A non-null screen selects a screen view and ignores category, action, label and value;
        // otherwise an event hit is built from those four fields.
        if (actionEvent.getScreen() != null) {
            Log.i(TAG, "trackView(" + actionEvent.getScreen() + ")");

            if (doappTracker != null) {
                // setScreenName stays on the tracker, so later hits from this manager, dimension
                // hits included, also carry this screen name.
                doappTracker.setScreenName(actionEvent.getScreen());
                doappTracker.send(new ScreenViewBuilder().build());
            }

            if (clientTracker != null) {
                clientTracker.setScreenName(actionEvent.getScreen());
                clientTracker.send(new ScreenViewBuilder().build());

            }
        } else {
            Log.i(TAG, "trackEvent(" + actionEvent.getCategory() + "," + actionEvent.getAction() + "," + actionEvent.getLabel() + "," + actionEvent.getValue() + ")");

            Map<String, String> params = new EventBuilder().setCategory(actionEvent.getCategory()).setAction(actionEvent.getAction()).setLabel(actionEvent.getLabel()).setValue(actionEvent.getValue()).build();

            if (doappTracker != null) {
                doappTracker.send(params);
            }

            if (clientTracker != null) {
                clientTracker.send(params);
            }
        }
    }


    public MetricManager(DoAppApplication app) {
        super(app);

        String doappTrackingId = null;
        String clientTrackingId = null;

        // Hits are queued on the device and dispatched in batches every 60 seconds instead of one
        // by one.
        GoogleAnalytics.getInstance(getContext()).setLocalDispatchPeriod(60);

        // Dev and super builds report only to the debug tracker; clientTrackingId stays null, so
        // no publisher tracker is created for them.
        if (getApp().isDevApp() || getApp().isSuperApp()) {
            doappTrackingId = getContext().getString(R.string.debug_analytic_tracker);
        } else {
            doappTrackingId = getExtList().getGoogleAnalyticsDoAppTrackingId();
            clientTrackingId = getExtList().getGoogleAnalyticsClientTrackingId();
        }

        GoogleAnalytics analytics = GoogleAnalytics.getInstance(getContext());

        // A null or whitespace-only id gives a null tracker rather than a tracker with a bad id;
        // for example "  " trims to length 0 and is skipped.
        if ((doappTrackingId != null) && (doappTrackingId.trim().length() > 0)) {
            doappTracker = analytics.newTracker(doappTrackingId);
            // Hits from both trackers carry the state's link id as app name and the app version.
            doappTracker.setAppName(getState().getLinkId());
            doappTracker.setAppVersion(Utils.getAppVersion());

            doappTracker.enableAdvertisingIdCollection(true);
        } else {
            doappTracker = null;
        }

        if ((clientTrackingId != null) && (clientTrackingId.trim().length() > 0)) {
            clientTracker = analytics.newTracker(clientTrackingId);
            clientTracker.setAppName(getState().getLinkId());
            clientTracker.setAppVersion(Utils.getAppVersion());

            clientTracker.enableAdvertisingIdCollection(true);
        } else {
            clientTracker = null;
        }
    }

    public void startSession() {
        Log.i(TAG, "start session");

        // The new-session hit is sent before any dimension hit so the profile dimensions below are
        // recorded inside the new session.
        Map<String, String> params = new AppViewBuilder().setNewSession().build();

        if (doappTracker != null) {
            doappTracker.send(params);
        }

        if (clientTracker != null) {
            clientTracker.send(params);
        }

        SessionManager sessionManager = getSessionManager();

        // With no session manager or no user data, only the session hit is sent.
        if (sessionManager != null && sessionManager.getUserData() != null) {
            String gender = sessionManager.getUserData().getExtras().getGender();
            Date birthday = sessionManager.getUserData().getExtras().getBirthday();
            String relationshipStatus = sessionManager.getUserData().getExtras().getRelationshipStatus();

            String year = null;
            // Only the year of the birthday is kept, read in the device's default time zone; a
            // null birthday leaves year null, and dimension 3 is skipped.
            if (birthday != null) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(birthday);
                year = String.valueOf(cal.get(Calendar.YEAR));
            }

            // The two checks are independent: if both report logged in, two dimension rounds go
            // out, Agent first and then Consumer; if neither does, no dimensions are sent.
            if (sessionManager.isAgentLoggedIn()) {
                // Called directly, not through the bus, so these hits reach the trackers before
                // startSession returns.
                trackDimension(new GoogleAnalyticDimension("Agent", gender, year, relationshipStatus));
            }

            if (sessionManager.isConsumerLoggedIn()) {
                trackDimension(new GoogleAnalyticDimension("Consumer", gender, year, relationshipStatus));
            }
        }
    }

    /**
     * Only logs; no hit is sent here to end the session.
     */
    public void endSession() {
        Log.i(TAG, "close session");
    }
}
