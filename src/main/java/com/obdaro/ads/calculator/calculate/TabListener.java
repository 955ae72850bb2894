package com.obdaro.ads.calculator.calculate;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBar.Tab;

/**
 * Moves the pager to the page of the selected tab. The pager's adapter holds the pages, so the
 * tab's fragment is not added here.
 */
public class TabListener implements ActionBar.TabListener {

	private final ViewPager pager;

	public TabListener(Fragment fragment, ViewPager pager) {
		this.pager = pager;
	}

	@Override
	public void onTabSelected(Tab tab, FragmentTransaction ft) {
		pager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(Tab tab, FragmentTransaction ft) {
	}
}
