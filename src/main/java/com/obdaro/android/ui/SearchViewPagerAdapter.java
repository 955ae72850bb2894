/*
 * Supplies the map, gallery and list fragments to a ViewPager by fixed index, each built from the
 * same argument Bundle, with tab titles read once from resources in the constructor. Page count
 * comes from SearchViewMode, whose three values match the three titles.
 */
package com.obdaro.android.ui;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.obdaro.android.R;

public class SearchViewPagerAdapter extends FragmentStatePagerAdapter {

	public static final int INDEX_MAP = 0;
	public static final int INDEX_GALLERY = 1;
	public static final int INDEX_LIST = 2;

	private final String[] titles;
	private final Bundle args;

	public SearchViewPagerAdapter(Context context, android.support.v4.app.FragmentManager fm, Bundle iArgs) {
		super(fm);
		Resources res = context.getResources();
		// Title order must follow the INDEX_ constants, which differ from the enum's declaration
		// order.
		this.titles = new String[] {
				res.getString(R.string.search_tab_text_map),
				res.getString(R.string.search_tab_text_gallery),
				res.getString(R.string.search_tab_text_list)
		};
		this.args = iArgs;
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment;
		switch (position) {
			case INDEX_GALLERY:
				fragment = FragmentManager.getGalleryFragment(args);
				break;
			case INDEX_LIST:
				fragment = FragmentManager.getListFragment(args);
				break;
			case INDEX_MAP:
				// fall through
			default:
				// Any unknown position also yields the map fragment.
				fragment = FragmentManager.getMapFragment(args);
				break;
		}
		return fragment;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Out-of-range positions get an empty title instead of an exception.
		return (position >= 0 && position < this.titles.length) ? this.titles[position] : "";
	}

	@Override
	public int getCount() {
		return SearchViewMode.values().length;
	}
}
