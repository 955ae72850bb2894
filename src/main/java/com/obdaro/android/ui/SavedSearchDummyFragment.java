/*
 * Supplies the action bar info for the saved-searches page: every request, initial or not, gets
 * the saved searches menu title and nothing else.
 */
package com.obdaro.android.ui;

import com.obdaro.android.R;
import com.obdaro.android.data.events.ActionBarInfoChangeEvent;

/**
 * Dummy fragment behind the saved-searches view pager (SavedSearchViewPagerAdapter).
 */
public class SavedSearchDummyFragment extends ViewPagerDummyFragment {

    @Override
    public ActionBarInfoChangeEvent getActionBarInfo(DoAppActivityInterface activity, boolean initialRequest) {
        return ActionBarInfoChangeEvent.create(R.string.menu_item_savedsearches);
    }
}
