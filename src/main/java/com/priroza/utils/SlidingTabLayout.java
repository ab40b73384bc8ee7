/*
 * Horizontally scrolling strip of text tabs kept in step with a ViewPager. setViewPager rebuilds
 * the tabs from the pager's adapter and adds a page listener. A tab click sets the pager's current
 * item. Each page selection redraws the inner strip and scrolls to the selected tab. The strip
 * draws the dividers and the underline itself in onDraw, reading the outer view's colorizer and
 * pager, so nothing is drawn until both are set. setDistributeEvenly only affects tabs built by a
 * later setViewPager call.
 */
package com.priroza.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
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
 * Tab strip over a ViewPager: one tab per page titled by the adapter's getPageTitle. Tapping a
 * tab shows its page; the current page's tab is underlined in the colorizer's indicator color,
 * with divider lines between tabs in its divider color.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Supplies colors by position; getDividerColor receives the index of the tab to the left of
     * the divider.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);

        int getDividerColor(int position);
    }

    private final TabStrip tabStrip;
    private ViewPager viewPager;
    private boolean distributeEvenly;
    private TabColorizer tabColorizer;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Filling the viewport lets evenly weighted tabs stretch across the full width when they
        // fit.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        this.tabColorizer = tabColorizer;
        // Redraws so new colors show at once; onDraw draws nothing while the colorizer is null.
        tabStrip.invalidate();
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        // Old tabs are removed before the null check, so passing null leaves an empty strip.
        tabStrip.removeAllViews();
        if (viewPager == null) return;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                tabStrip.invalidate();
                View tab = tabStrip.getChildAt(position);
                // Scrolls the selected tab's left edge to the viewport's left, as far as the
                // scroll range allows.
                if (tab != null) smoothScrollTo(tab.getLeft(), 0);
            }
        });
        PagerAdapter adapter = viewPager.getAdapter();
        // 16 dp in pixels, for example 32 px at density 2, used as padding on all four sides of
        // each tab.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        // A null adapter yields no tabs.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTypeface(Typeface.DEFAULT_BOLD);
            tab.setPadding(padding, padding, padding, padding);
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SlidingTabLayout.this.viewPager.setCurrentItem(position);
                }
            });
            // Width 0 with weight 1 splits the strip's width equally among the tabs; otherwise
            // each tab is as wide as its title plus padding.
            LinearLayout.LayoutParams params = distributeEvenly
                    ? new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            tabStrip.addView(tab, params);
        }
    }

    private class TabStrip extends LinearLayout {
        private final Paint paint = new Paint();

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default; without this call no divider or underline
            // appears.
            setWillNotDraw(false);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (tabColorizer == null || viewPager == null) return;
            float density = getResources().getDisplayMetrics().density;
            for (int i = 0; i < getChildCount(); i++) {
                View tab = getChildAt(i);
                if (i > 0) {
                    paint.setColor(tabColorizer.getDividerColor(i - 1));
                    // The divider is 1 dp wide at the tab's left edge and spans the middle half of
                    // the strip's height, for example 25 to 75 px when the height is 100.
                    canvas.drawRect(tab.getLeft(), getHeight() / 4f, tab.getLeft() + density, getHeight() * 3 / 4f, paint);
                }
                if (i == viewPager.getCurrentItem()) {
                    paint.setColor(tabColorizer.getIndicatorColor(i));
                    // The underline is 3 dp tall along the strip's bottom and spans the current
                    // tab's full width.
                    canvas.drawRect(tab.getLeft(), getHeight() - 3 * density, tab.getRight(), getHeight(), paint);
                }
            }
        }
    }
}
