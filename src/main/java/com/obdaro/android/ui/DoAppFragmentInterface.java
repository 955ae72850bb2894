/*
 * Lists what a fragment exposes to shared code: bus posting, a modal flag, app state, hiding the
 * soft keyboard, and action bar info for a given host activity.
 */
package com.obdaro.android.ui;

import com.obdaro.android.AppState;
import com.obdaro.android.DoAppApplication;
import com.obdaro.android.data.events.ActionBarInfoChangeEvent;

public interface DoAppFragmentInterface {
    void postToBus(Object object);

    boolean isModal();

    DoAppApplication getApp();

    DoAppActivityInterface getDoAppActivity();

    AppState getState();

    void hideSoftKeyboard();

    ActionBarInfoChangeEvent getActionBarInfo(DoAppActivityInterface hostActivity, boolean isModelActivity);

}
