package com.obdaro.android.ui;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.obdaro.android.R;

public abstract class ViewPagerDummyFragment extends BaseFragment {

	/**
	 * If this fragment is a dummy in the viewpager then it has been set as the tag
	 * Otherwise, return null
	 */
	public static ViewPagerDummyFragment getDummyFragment(Activity activity) {
		if(activity == null) {
			return null;
		}
		// The dummy fragment is found through the tag of the activity's R.id.viewpager view. Any
		// other tag type yields null.
		final View v = activity.findViewById(R.id.viewpager);
		final ViewPager comp = (ViewPager) v;
		final Object tag = comp.getTag();
		if (tag instanceof ViewPagerDummyFragment) {
			return (ViewPagerDummyFragment) tag;
		}
		return null;
	}
	
}
