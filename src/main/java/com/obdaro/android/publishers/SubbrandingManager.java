/*
 * Keeps the app branded for one listing agent. doSubbranding reads the code saved in the
 * PREFS_SUBBRANDING preferences and posts it to the sub-branding web service. On success it keeps
 * the returned agent in memory and re-saves that agent's code; on a rejection it clears both. It
 * then posts a SubbrandingEvent with the outcome. The agent and its image live only in memory,
 * while the code persists across runs.
 */
package com.obdaro.android.publishers;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.obdaro.android.DoAppApplication;
import com.obdaro.android.data.Status;
import com.obdaro.android.data.events.SubbrandingEvent;
import com.obdaro.android.data.subbranding.BrandedAgentResult;
import com.obdaro.android.data.subbranding.SubbrandingClientIdValidationData;
import com.obdaro.android.db.table.subbranded_agents.ListingAgent;
import com.obdaro.android.util.json.JsonUtil;

public class SubbrandingManager extends BaseManager {
    @SuppressWarnings("unused")
    private static final String TAG = SubbrandingManager.class.getSimpleName();

    /**
     * Non-null exactly when the app is branded; set by setAgent and cleared by unsetAgent.
     */
    private ListingAgent agent;
    private Bitmap agentImage;

    public final static String PREFS_AGENT_CODE = "PREFS_AGENT_CODE";
    public final static String PREFS_AGENT_ID = "PREFS_AGENT_ID";

    public static enum ContactType {
        EMAIL, SMS, UNKNOWN
    }


    public SubbrandingManager(DoAppApplication app) {
        super(app);

    }

    public boolean doSubbranding() {
        String message = null;
        String subbrandingCode = getAgentCode();
        // A missing or whitespace-only code skips the web call, but the event is still posted with
        // the current state.
        if ((subbrandingCode != null) && (subbrandingCode.trim().length() > 0)) {
            BrandedAgentResult result = validateSubbrandedClientId(subbrandingCode);
            // A null result leaves both the agent and the stored code unchanged, so a later call
            // retries with the same code.
            if (result != null) {
                // Status.SUCCESS is the receiver, so a null status counts as a failure instead of
                // throwing.
                if (Status.SUCCESS.equals(result.getStatus())) {
                    setAgent(result.getListingAgent(), result.getListingAgent().getCode());
                } else {
                    // invalid code supplied;
                    message = result.getMessage();

                    // Clearing the stored code means later calls skip validation until a new code
                    // is saved.
                    unsetAgent();
                }
            }
        }

        postToBus(new SubbrandingEvent(isSubbranded(), message));

        return isSubbranded();
    }

    /**
     * Reflects only the in-memory agent: a saved code alone counts as not branded until
     * doSubbranding succeeds in this run or setAgent is called.
     */
    public boolean isSubbranded() {
        return agent != null;
    }

    public void setAgent(ListingAgent network, String code) {
        agent = network;

        setAgentInPrefs(code);

        // The crash-handler metadata is refreshed later on the UI handler's thread, not within
        // this call.
        getApp().getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                DoAppApplication.setCrashHandlerMetadata(getMetaData());
            }
        });
    }

    public void unsetAgent() {
        agent = null;
        setAgentInPrefs(null);

        getApp().getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                DoAppApplication.setCrashHandlerMetadata(getMetaData());
            }
        });
    }

    public ListingAgent getSelectedAgent() {
        return agent;
    }

    public void setAgentInPrefs(String code) {
        SharedPreferences prefs = getContext().getSharedPreferences("PREFS_SUBBRANDING", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        // A null code removes the key, since SharedPreferences treats putString with null like
        // remove; commit writes synchronously before returning.
        ed.putString(PREFS_AGENT_CODE, code);
        ed.commit();
    }

    public String getAgentCode() {
        SharedPreferences prefs = getContext().getSharedPreferences("PREFS_SUBBRANDING", Context.MODE_PRIVATE);
        String ret = null;

        if (prefs != null) {
            ret = prefs.getString(PREFS_AGENT_CODE, null);
        }

        return ret;
    }

    public String getAgentId() {
        SharedPreferences prefs = getContext().getSharedPreferences("PREFS_SUBBRANDING", Context.MODE_PRIVATE);
        String ret = null;

        if (prefs != null) {
            // Reads the same preferences file as getAgentCode, under a different key; null when
            // that key is absent.
            ret = prefs.getString(PREFS_AGENT_ID, null);
        }

        return ret;
    }

    public void setSelectedAgentImage(Bitmap bitmap) {
        agentImage = bitmap;
    }

    public Bitmap getSelectedAgentImage() {
        return agentImage;
    }

    /**
     * Sends the code along with getMetaData() and getUserData() to the URL from getExtList();
     * doSubbranding treats a null result as no answer.
     */
    public BrandedAgentResult validateSubbrandedClientId(String subbrandingClientId) {
        String agentRequestUrl = getExtList().getSubbrandingWebServiceUrl();
        BrandedAgentResult ret =
                JsonUtil.postAndParse(agentRequestUrl,
                        new SubbrandingClientIdValidationData(getMetaData(), getUserData(), subbrandingClientId),
                        BrandedAgentResult.class);

        return ret;
    }

}
