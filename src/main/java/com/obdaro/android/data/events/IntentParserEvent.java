package com.obdaro.android.data.events;

import com.obdaro.android.data.startup.StartupIntentAction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * EventBus class carrying the parsed action and parameters of the intent
 * that was started through us
 */
public class IntentParserEvent implements Serializable {

    /**
     * These defaults are always replaced by the constructor, so a null argument leaves the field
     * null.
     */
    private StartupIntentAction action = StartupIntentAction.NONE;
    private List<String> params = new ArrayList<String>();

    public IntentParserEvent(StartupIntentAction iAction, List<String> iParams) {
        action = iAction;
        // The list is kept by reference, so later changes by the caller show up here.
        params = iParams;
    }

    public StartupIntentAction getAction() {
        return action;
    }

    public List<String> getParams() {
        return params;
    }

}
