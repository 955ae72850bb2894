/*
 * Builds a row of equal-width text tabs from a ViewPager adapter's page titles and listens to that
 * pager. Scroll callbacks from the pager move the indicator position and offset held in TabStrip,
 * which redraws the coloured bar under the current tab, sliding it toward the next one. Tapping a
 * tab sets the pager's current page, and the resulting callbacks move the indicator. setViewPager
 * must be called after the pager has its adapter, since the tabs are built only at that point.
 */
package com.obdaro.android.util.thirdparty.slidingtabs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tab strip for a ViewPager: one tab per page title, filling the width. Tapping a tab selects its
 * page, and an indicator under the tabs follows the pager as it scrolls.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private static final int INDICATOR_HEIGHT_DP = 3;
    private static final int TAB_PADDING_DP = 12;

    private final TabStrip tabStrip;
    private final PageListener pageListener = new PageListener();
    private ViewPager viewPager;
    private int textColor = Color.BLACK;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to at least the visible width so the weighted tabs can fill it.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * Colours of the indicator under the selected tab, taken in turn by tab position.
     */
    public void setSelectedIndicatorColors(int... colors) {
        // For example, two colours on four tabs give tab 2 the first colour and tab 3 the second.
        tabStrip.indicatorColors = colors;
        tabStrip.invalidate();
    }

    public void setTextColor(int color) {
        textColor = color;
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            ((TextView) tabStrip.getChildAt(i)).setTextColor(color);
        }
    }

    /**
     * Rebuilds the tabs from the pager's adapter and follows the pager from now on.
     */
    public void setViewPager(ViewPager viewPager) {
        // Old tabs are cleared even when the new pager is null, leaving an empty strip.
        tabStrip.removeAllViews();
        if (this.viewPager != null) {
            // Detaches from the previous pager so its scrolling no longer moves this strip's
            // indicator.
            this.viewPager.removeOnPageChangeListener(pageListener);
        }
        this.viewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(pageListener);
            populateTabStrip();
        }
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    private void populateTabStrip() {
        final PagerAdapter adapter = viewPager.getAdapter();
        // A pager without an adapter gets no tabs; calling setViewPager again after setting the
        // adapter builds them.
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setAllCaps(true);
            tab.setTextColor(textColor);
            tab.setPadding(dp(TAB_PADDING_DP), dp(TAB_PADDING_DP), dp(TAB_PADDING_DP), dp(TAB_PADDING_DP));
            tab.setText(adapter.getPageTitle(i));
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            // Zero width with weight 1 gives every tab an equal share of the strip's width.
            tabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        // Puts the indicator under the pager's current page at once, before any scroll callback
        // arrives.
        tabStrip.onPageScrolled(viewPager.getCurrentItem(), 0f);
    }

    private void scrollToTab(int position, float offset) {
        View tab = tabStrip.getChildAt(position);
        if (tab != null) {
            // Scrolls so that the left edge of the view is part of the way across the tab,
            // matching how far the pager has moved; a position with no tab is ignored.
            scrollTo(tab.getLeft() + (int) (offset * tab.getWidth()), 0);
        }
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            tabStrip.onPageScrolled(position, positionOffset);
            scrollToTab(position, positionOffset);
        }

        @Override
        public void onPageSelected(int position) {
            // Resets the offset so the indicator sits fully under the selected tab.
            tabStrip.onPageScrolled(position, 0f);
            scrollToTab(position, 0f);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    /**
     * The row of tabs; draws the indicator under the selected one, sliding toward the next as
     * the pager scrolls.
     */
    private class TabStrip extends LinearLayout {
        private final Paint indicatorPaint = new Paint();
        private int[] indicatorColors = {Color.BLUE};
        private int selectedPosition;
        private float selectionOffset;

        TabStrip(Context context) {
            super(context);
            // A LinearLayout skips onDraw by default; without this the indicator is never drawn.
            setWillNotDraw(false);
            setOrientation(HORIZONTAL);
        }

        void onPageScrolled(int position, float offset) {
            selectedPosition = position;
            selectionOffset = offset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            View selected = getChildAt(selectedPosition);
            if (selected == null) {
                return;
            }
            int left = selected.getLeft();
            int right = selected.getRight();
            View next = getChildAt(selectedPosition + 1);
            // For example, a selected tab at 0 to 200, the next tab at 200 to 400 and an offset of
            // 0.25 give an indicator from 50 to 250.
            if (selectionOffset > 0f && next != null) {
                left = (int) (left + selectionOffset * (next.getLeft() - left));
                right = (int) (right + selectionOffset * (next.getRight() - right));
            }
            indicatorPaint.setColor(indicatorColors[selectedPosition % indicatorColors.length]);
            // A bar 3 dp high along the bottom edge of the strip.
            canvas.drawRect(left, getHeight() - dp(INDICATOR_HEIGHT_DP), right, getHeight(), indicatorPaint);
        }
    }
}
