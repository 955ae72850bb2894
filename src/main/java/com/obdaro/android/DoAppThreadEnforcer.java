package com.obdaro.android;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * Restricts all access for a given event bus to the handler specified in constructor
 * The default BG Handler is recommended (app.getBgHandler())
 */
public class DoAppThreadEnforcer implements ThreadEnforcer {
    private Handler handler;

    public DoAppThreadEnforcer(Handler handler) {
        this.handler = handler;
    }


    @Override
    public void enforce(Bus bus) {
        // A thread without a looper gets null from myLooper, which never matches, so the call
        // throws. handler must be non-null.
        if (handler.getLooper() != Looper.myLooper()) {
            throw new IllegalStateException("Event bus " + bus + " accessed from non-background " +
                    "thread " + Looper.myLooper() + " make sure to use state.getBgHandler()");
        }
    }
}
