/*
 * Hosts the main screen, staying registered on the event bus from creation until destruction. Once
 * the app state is initialized, it passes the activity's intent and the app bus to
 * StartupIntentParser on the app's background handler. On resume it posts a subbranding event if
 * the app is initialized, and otherwise shows a loading fragment.
 */
package com.obdaro.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceScreen;

import com.obdaro.android.R;
import com.obdaro.android.data.events.SubbrandingEvent;
import com.obdaro.android.data.startup.StartupIntentParser;

public class MainActivity extends NavDrawerActivity implements PreferenceListFragment.OnPreferenceAttachedListener {
    private static final String TAG = MainActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // register() is paired with unregister() in onDestroy, so bus membership spans the
        // activity's whole life.
        register();
        // If the app is not yet initialized, the intent is not parsed here.
        if (getApp().getState().isInitialized()) {
            Handler bgHandler = getApp().getBgHandler();
            bgHandler.post(new Runnable() {
                @Override
                public void run() {
                    StartupIntentParser.parse(getIntent(), getApp().getBus());
                }
            });
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Runs the same background parse as onCreate, each time this existing instance receives a
        // new intent.
        if (getApp().getState().isInitialized()) {
            Handler bgHandler = getApp().getBgHandler();
            bgHandler.post(new Runnable() {
                @Override
                public void run() {
                    StartupIntentParser.parse(getIntent(), getApp().getBus());
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy() keeps bus deliveries from reaching the activity
        // while its superclass tears it down.
        unregister();
        super.onDestroy();
    }

    @Override
    protected void onResumeInitialized() {
        // Posted through the UI-side bus helper each time the activity resumes after
        // initialization.
        postToBusForUi(new SubbrandingEvent(true, null));
    }

    @Override
    protected void onResumeNotInitialized() {
        // Until initialization finishes, the content is a loading fragment swapped in with fade
        // animations.
        setFragment(new LoadingFragment(), R.anim.abc_fade_in, R.anim.abc_fade_out, false);
    }

    /**
     * Required by OnPreferenceAttachedListener; attached preference screens get no handling here.
     */
    @Override
    public void onPreferenceAttached(PreferenceScreen root, int xmlId) {

    }
}
