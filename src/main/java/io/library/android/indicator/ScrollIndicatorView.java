package io.library.android.indicator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

import io.library.android.indicator.slidebar.ScrollBar;

/**
 * A horizontally scrollable row of tabs (a {@link FixedIndicatorView} inside a
 * HorizontalScrollView) that keeps the selected tab centred in view.
 */
public class ScrollIndicatorView extends HorizontalScrollView implements Indicator {

    private final FixedIndicatorView mTabs;

    public ScrollIndicatorView(Context context) {
        this(context, null);
    }

    public ScrollIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        mTabs = new FixedIndicatorView(context);
        addView(mTabs, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setAdapter(IndicatorAdapter adapter) {
        mTabs.setAdapter(adapter);
    }

    @Override
    public void setCurrentItem(final int item, final boolean anim) {
        mTabs.setCurrentItem(item, anim);
        // Waits for layout so a tab added just now has its position.
        post(new Runnable() {
            @Override
            public void run() {
                int x = centeredScrollX(item, 0);
                if (anim) {
                    smoothScrollTo(x, 0);
                } else {
                    scrollTo(x, 0);
                }
            }
        });
    }

    @Override
    public int getCurrentItem() {
        return mTabs.getCurrentItem();
    }

    @Override
    public View getItemView(int position) {
        return mTabs.getItemView(position);
    }

    @Override
    public void setOnItemSelectListener(OnItemSelectedListener listener) {
        mTabs.setOnItemSelectListener(listener);
    }

    @Override
    public void setOnTransitionListener(OnTransitionListener listener) {
        mTabs.setOnTransitionListener(listener);
    }

    @Override
    public void setScrollBar(ScrollBar scrollBar) {
        mTabs.setScrollBar(scrollBar);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        mTabs.onPageScrolled(position, positionOffset, positionOffsetPixels);
        scrollTo(centeredScrollX(position, positionOffset), 0);
    }

    /**
     * The scroll offset that centres the point offset of the way from tab position to the next;
     * the scroll view clamps it to its range.
     */
    private int centeredScrollX(int position, float offset) {
        View tab = mTabs.getChildAt(position);
        if (tab == null) {
            return getScrollX();
        }
        float center = (tab.getLeft() + tab.getRight()) / 2f;
        View nextTab = mTabs.getChildAt(position + 1);
        if (nextTab != null) {
            center += ((nextTab.getLeft() + nextTab.getRight()) / 2f - center) * offset;
        }
        return (int) (center - getWidth() / 2f);
    }
}
