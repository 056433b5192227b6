/*
 * Shows one child view per adapter position in a horizontal row and tracks a selected position
 * plus a scroll position with an offset. The adapter's observer, setAdapter and updateTabs rebuild
 * the children, passing each position's old view back to the adapter. Tab clicks go through
 * setCurrentItem, which resets the scroll state to the chosen tab, while onPageScrolled moves it
 * between tabs. Both paths give each tab a transition fraction, pass the position to the scroll
 * bar and invalidate, so that dispatchDraw paints the bar from the interpolated bounds of the
 * current and next tab.
 */
package io.library.android.indicator;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import io.library.android.indicator.slidebar.ScrollBar;

/**
 * A horizontal row of tabs laid out side by side, each tab keeping its own layout params; it
 * marks the selected tab and draws the scroll bar.
 */
public class FixedIndicatorView extends LinearLayout implements Indicator {

    private IndicatorAdapter mAdapter;
    /**
     * Any change the adapter reports rebuilds all tabs.
     */
    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            updateTabs();
        }
    };

    private int mSelectedPosition;
    /** Where the bar lies: between tab mScrollPosition and the next one, mScrollOffset of the way. */
    private int mScrollPosition;
    private float mScrollOffset;

    private OnItemSelectedListener mOnItemSelectedListener;
    private OnTransitionListener mOnTransitionListener;
    private ScrollBar mScrollBar;

    public FixedIndicatorView(Context context) {
        this(context, null);
    }

    public FixedIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    @Override
    public void setAdapter(IndicatorAdapter adapter) {
        if (mAdapter != null) {
            // Stops the old adapter's changes from rebuilding this view.
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mDataSetObserver);
        }
        updateTabs();
    }

    /**
     * Asks the adapter for every tab view again, passing each position's old view to reuse.
     */
    private void updateTabs() {
        List<View> oldTabs = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            oldTabs.add(getChildAt(i));
        }
        removeAllViews();
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        for (int i = 0; i < count; i++) {
            // The old view is handed back by index only; the adapter decides whether to reuse it.
            View tab = mAdapter.getView(i, i < oldTabs.size() ? oldTabs.get(i) : null, this);
            final int position = i;
            // Each rebuilt tab gets a new listener bound to its current index.
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTabClick(position);
                }
            });
            // Keeps the tab's own LinearLayout params; any other or missing params are replaced by
            // wrap-content width and full height.
            LayoutParams params = tab.getLayoutParams() instanceof LayoutParams
                    ? (LayoutParams) tab.getLayoutParams()
                    : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            addView(tab, params);
        }
        // Clamps the selection into the new tab range; with no tabs the bounds cross and it
        // becomes 0.
        mSelectedPosition = Math.max(0, Math.min(mSelectedPosition, count - 1));
        mScrollPosition = mSelectedPosition;
        mScrollOffset = 0;
        applySelection();
    }

    private void onTabClick(int position) {
        // Captured before setCurrentItem overwrites the selection, so the listener sees both the
        // old and the new position.
        int preSelect = mSelectedPosition;
        setCurrentItem(position, true);
        if (mOnItemSelectedListener != null) {
            mOnItemSelectedListener.onItemSelected(getChildAt(position), position, preSelect);
        }
    }

    @Override
    public void setCurrentItem(int item, boolean anim) {
        // Out-of-range items are ignored and the selection stays as it was.
        if (item < 0 || item >= getChildCount()) {
            return;
        }
        mSelectedPosition = item;
        mScrollPosition = item;
        mScrollOffset = 0;
        applySelection();
    }

    @Override
    public int getCurrentItem() {
        return mSelectedPosition;
    }

    @Override
    public View getItemView(int position) {
        return getChildAt(position);
    }

    /** Marks the selected tab and gives each tab its full or zero transition. */
    private void applySelection() {
        for (int i = 0; i < getChildCount(); i++) {
            View tab = getChildAt(i);
            tab.setSelected(i == mSelectedPosition);
            if (mOnTransitionListener != null) {
                mOnTransitionListener.onTransition(tab, i, i == mSelectedPosition ? 1f : 0f);
            }
        }
        if (mScrollBar != null) {
            // The bar is told to rest exactly at the scroll position, with no offset or pixel
            // shift.
            mScrollBar.onPageScrolled(mScrollPosition, mScrollOffset, 0);
        }
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        mScrollPosition = position;
        mScrollOffset = positionOffset;
        if (mOnTransitionListener != null) {
            for (int i = 0; i < getChildCount(); i++) {
                // At position 2 with offset 0.3, tab 2 gets 0.7, tab 3 gets 0.3 and all others 0.
                float percent = i == position ? 1 - positionOffset : i == position + 1 ? positionOffset : 0f;
                mOnTransitionListener.onTransition(getChildAt(i), i, percent);
            }
        }
        if (mScrollBar != null) {
            mScrollBar.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
        invalidate();
    }

    @Override
    public void setOnItemSelectListener(OnItemSelectedListener listener) {
        mOnItemSelectedListener = listener;
    }

    @Override
    public void setOnTransitionListener(OnTransitionListener listener) {
        mOnTransitionListener = listener;
        // Applied at once so the new listener starts from the current selection.
        applySelection();
    }

    @Override
    public void setScrollBar(ScrollBar scrollBar) {
        mScrollBar = scrollBar;
        applySelection();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // A centred bar is drawn before the tabs so they paint over it; other bars are drawn
        // after, on top of them.
        if (mScrollBar != null && mScrollBar.getGravity() == ScrollBar.Gravity.CENTER) {
            drawScrollBar(canvas);
            super.dispatchDraw(canvas);
        } else {
            super.dispatchDraw(canvas);
            drawScrollBar(canvas);
        }
    }

    /** Draws the bar centred under the tab it lies at, sliding towards the next tab. */
    private void drawScrollBar(Canvas canvas) {
        int count = getChildCount();
        if (mScrollBar == null || count == 0) {
            return;
        }
        // The scroll position is clamped into 0..count-1 so a value outside the current tabs still
        // names an existing tab.
        int position = Math.max(0, Math.min(mScrollPosition, count - 1));
        View tab = getChildAt(position);
        View nextTab = position + 1 < count ? getChildAt(position + 1) : null;
        float center = (tab.getLeft() + tab.getRight()) / 2f;
        float tabWidth = tab.getWidth();
        if (nextTab != null) {
            // Example: current centre 50 and width 100, next centre 150 and width 60, offset 0.5
            // give centre 100 and width 80.
            center += ((nextTab.getLeft() + nextTab.getRight()) / 2f - center) * mScrollOffset;
            tabWidth += (nextTab.getWidth() - tabWidth) * mScrollOffset;
        }
        int barWidth = mScrollBar.getWidth((int) tabWidth);
        int barHeight = mScrollBar.getHeight(getHeight());
        View slideView = mScrollBar.getSlideView();
        // The slide view is measured to exactly the bar size and laid out at the origin; the
        // canvas translation below places it.
        slideView.measure(MeasureSpec.makeMeasureSpec(barWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(barHeight, MeasureSpec.EXACTLY));
        slideView.layout(0, 0, barWidth, barHeight);
        float top;
        switch (mScrollBar.getGravity()) {
            case TOP:
                top = 0;
                break;
            case CENTER:
                top = (getHeight() - barHeight) / 2f;
                break;
            // Any gravity other than TOP and CENTER puts the bar against the bottom edge.
            default:
                top = getHeight() - barHeight;
                break;
        }
        // Restoring to the saved count undoes the translation before anything else draws.
        int saveCount = canvas.save();
        canvas.translate(center - barWidth / 2f, top);
        slideView.draw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
