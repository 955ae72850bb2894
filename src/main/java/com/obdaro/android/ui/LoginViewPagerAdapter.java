/*
 * Supplies the two login tabs to a ViewPager, building a LoginConsumerFragment or a
 * LoginAgentFragment on demand and titling them from string resources. The tab count and titles
 * come from getTabTitles, whose order has to match LoginDummyFragment's CONSUMER_INDEX and
 * AGENT_INDEX.
 */
package com.obdaro.android.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.obdaro.android.AppState;
import com.obdaro.android.R;

public class LoginViewPagerAdapter extends FragmentStatePagerAdapter {
    private final Bundle args;

    /**
     * Index 0 is the consumer title and index 1 the agent title, so getCount always returns 2.
     */
    public static String[] getTabTitles(Context context) {
        String[] titles = {
                context.getString(R.string.consumer_login_actionbar_title),
                context.getString(R.string.agent_login_actionbar_title)};
        return titles;
    }

    private String[] titles;
    private Fragment consumerLoginFrag;
    private Fragment agentLoginFrag;


    public LoginViewPagerAdapter(Context context, AppState state, android.support.v4.app.FragmentManager fm, Bundle args) {
        super(fm);
        titles = getTabTitles(context);
        this.args = args;
    }

    /**
     * Keeps one instance per tab and reuses it on later calls; any position other than AGENT_INDEX
     * yields the consumer fragment. Each returned fragment is given the same args bundle.
     */
    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        switch (position) {
            case LoginDummyFragment.AGENT_INDEX:
                if (agentLoginFrag == null) {
                    agentLoginFrag = new LoginAgentFragment();
                }
                fragment = agentLoginFrag;
                break;
            default:
                if (consumerLoginFrag == null) {
                    consumerLoginFrag = new LoginConsumerFragment();
                }
                fragment = consumerLoginFrag;
                break;
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Out-of-range positions get an empty title rather than an exception.
        return position >= 0 && position < titles.length ? titles[position] : "";
    }

    @Override
    public int getCount() {
        return titles.length;
    }
}
