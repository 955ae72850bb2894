/*
 * Holds a list of child view ids and an optional scroll view id that callers register on this
 * pager after it is built. Both constructors call init, so the list exists before addNoSwipeChild
 * can be used. The scroll view is looked up by id on each request, which gives null when no id is
 * set or the match is not a ScrollView.
 */
package com.obdaro.android.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class DetailListingViewPager extends ViewPager {

    private static final String TAG = DetailListingViewPager.class.getSimpleName();

    /**
     * Ids are appended in call order, and the same id may be added more than once.
     */
    private List<Integer> noSwipeChildren;
    /**
     * Boxed, so null means no scroll view id has been set.
     */
    private Integer noSwipeScrollView;

    public DetailListingViewPager(Context context) {
        super(context);
        init();
    }

    public DetailListingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        noSwipeChildren = new ArrayList<>();
    }

    public void addNoSwipeChild(int id) {
        noSwipeChildren.add(id);
    }

    public void setNoSwipeScrollView(Integer scrollView) {
        this.noSwipeScrollView = scrollView;
    }

    private ScrollView getNoSwipeScrollView() {
        if (noSwipeScrollView == null) return null;
        // Searches this pager and its descendants on every call, so a missing view or an id on
        // another view type gives null.
        final View v = findViewById(noSwipeScrollView);
        if (v instanceof ScrollView) {
            return (ScrollView) v;
        } else {
            return null;
        }
    }


}
