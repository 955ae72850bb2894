/*
 * Hosts the login pager as a modal screen and defines the tab positions, consumer at 0 and agent
 * at 1, that LoginViewPagerAdapter switches on. It posts an ActionBarToggleEvent both when its
 * view is built and on each resume. It registers itself in onResume and unregisters in onPause, so
 * it stays registered only while resumed.
 */
package com.obdaro.android.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdaro.android.data.events.ActionBarInfoChangeEvent;
import com.obdaro.android.data.events.ActionBarToggleEvent;

public class LoginDummyFragment extends ViewPagerDummyFragment {
    public static final String ARG_TAB_INDEX = "ARG_TAB_INDEX";

    private static final String TAG = LoginDummyFragment.class.getSimpleName();


    /**
     * These positions match the title order in LoginViewPagerAdapter.getTabTitles.
     */
    public static final int CONSUMER_INDEX = 0;
    public static final int AGENT_INDEX = 1;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(false);

        postToBus(new ActionBarToggleEvent(false, true));

        return super.onCreateView(inflater, container, savedInstanceState);
    }


    @Override
    public void onResume() {
        super.onResume();
        postToBus(new ActionBarToggleEvent(false, true));
        register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        unregister(this);
    }

    @Override
    public boolean isModal() {
        return true;
    }

    @Override
    public ActionBarInfoChangeEvent getActionBarInfo(DoAppActivityInterface activity, boolean initialRequest) {
        return ActionBarInfoChangeEvent.create();
    }
}
