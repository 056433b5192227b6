package io.library.android.indicator;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

import io.library.android.indicator.slidebar.ScrollBar;

/**
 * A row of tabs with one selected tab, usually driven by a ViewPager through
 * {@link IndicatorViewPager}.
 */
public interface Indicator {

    void setAdapter(IndicatorAdapter adapter);

    /** Selects a tab without telling the item-selected listener. */
    void setCurrentItem(int item, boolean anim);

    int getCurrentItem();

    /** The tab view at this position, or null. */
    View getItemView(int position);

    /** Told when the user clicks a tab. */
    void setOnItemSelectListener(OnItemSelectedListener listener);

    void setOnTransitionListener(OnTransitionListener listener);

    void setScrollBar(ScrollBar scrollBar);

    /** Moves the scroll bar and the tab transitions along with a scrolling page. */
    void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

    /**
     * Told when the user clicks a tab.
     */
    interface OnItemSelectedListener {
        void onItemSelected(View selectItemView, int select, int preSelect);
    }

    /**
     * Styles a tab by how much it is selected: {@code selectPercent} is 1 for the selected tab, 0
     * for the others, and in between for the two tabs a scrolling page lies between.
     */
    interface OnTransitionListener {
        void onTransition(View view, int position, float selectPercent);
    }

    /**
     * Supplies the tab views of an indicator.
     */
    abstract class IndicatorAdapter {

        private final DataSetObservable mDataSetObservable = new DataSetObservable();

        public abstract int getCount();

        /**
         * The tab view at this position; convertView is the tab view previously at this
         * position, or null.
         */
        public abstract View getView(int position, View convertView, ViewGroup parent);

        /** Rebuilds the tabs of the indicators showing this adapter. */
        public void notifyDataSetChanged() {
            mDataSetObservable.notifyChanged();
        }

        public void registerDataSetObserver(DataSetObserver observer) {
            mDataSetObservable.registerObserver(observer);
        }

        public void unregisterDataSetObserver(DataSetObserver observer) {
            mDataSetObservable.unregisterObserver(observer);
        }
    }
}
