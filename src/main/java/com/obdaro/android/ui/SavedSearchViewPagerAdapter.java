/*
 * Supplies the saved-search pager with one or two tabs. It shows the local tab always and adds the
 * remote tab only when an agent is logged in and a remote name is configured. Each tab's fragment
 * is created on first request and kept in a field for reuse.
 */
package com.obdaro.android.ui;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.obdaro.android.AppState;
import com.obdaro.android.R;
import com.obdaro.android.data.ExtListEnum;

public class SavedSearchViewPagerAdapter extends FragmentStatePagerAdapter {
	private final String[] titles;
	private Fragment savedSearchFrag;
	private Fragment retsSavedSearchFrag;

	/**
	 * Returns one title when the user is logged out or the remote name is missing, and two titles
	 * otherwise. The array's length sets the page count.
	 */
	public static String[] getTabTitles(Context context, AppState state) {
		String title;
		title = state
				.getExtList()
				.getString(ExtListEnum.REMOTE_SAVED_SEARCH_NAME);
		String[] res;
		boolean loggedIn = state.getSessionManager().isAgentLoggedIn();
		if (!loggedIn || title == null) {
			res = new String[] { context.getString(R.string.saved_searches_doapp_tab_title) };
		} else {
			res = new String[] {
					context.getString(R.string.saved_searches_doapp_tab_title),
					title };
		}
		return res;
	}

	public SavedSearchViewPagerAdapter(Context context, AppState state,
			FragmentManager fm) {
		super(fm);
		titles = getTabTitles(context, state);
	}

	/**
	 * Index 1 gives the remote list. Index 0 and any other index give the cloud list, so an
	 * unexpected index never yields null.
	 */
	@Override
	public Fragment getItem(int i) {
		Fragment frag = null;
		switch (i) {
		case 1:
			if (retsSavedSearchFrag == null) {
				retsSavedSearchFrag = new SavedSearchRetsFragment();
			}
			frag = retsSavedSearchFrag;
			break;
		case 0:
		default:
			if (savedSearchFrag == null) {
				savedSearchFrag = new CloudSavedSearchFragment();
			}
			frag = savedSearchFrag;
			break;
		}

		return frag;
	}

	@Override
	public CharSequence getPageTitle(int i) {
		// An index outside the title array returns an empty title instead of throwing.
		if (i >= 0 && i < titles.length) {
			return titles[i];
		} else {
			return "";
		}
	}

	@Override
	public int getCount() {
		return titles.length;
	}

}
