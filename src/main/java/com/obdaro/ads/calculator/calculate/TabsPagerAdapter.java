package com.obdaro.ads.calculator.calculate;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * Pages of the calculator, in the order of its action-bar tabs: payments, then affordability.
 */
public class TabsPagerAdapter extends FragmentPagerAdapter {

	public TabsPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int index) {
		if (index == 0) {
			return new PaymentsFragment();
		}
		return new AffordabilityFragment();
	}

	@Override
	public int getCount() {
		return 2;
	}
}
