package io.library.android.indicator;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.LinkedList;

import io.library.android.indicator.slidebar.ScrollBar;

/**
 * Ties an {@link Indicator} to a ViewPager: one adapter gives both the tabs and the pages, a tab
 * click shows its page, and page scrolling moves the indicator.
 */
public class IndicatorViewPager {

    private final Indicator mIndicator;
    private final ViewPager mViewPager;
    private IndicatorPagerAdapter mAdapter;
    private boolean mClickIndicatorAnim = true;

    public IndicatorViewPager(Indicator indicator, ViewPager viewPager) {
        mIndicator = indicator;
        mViewPager = viewPager;
        indicator.setOnItemSelectListener(new Indicator.OnItemSelectedListener() {
            @Override
            public void onItemSelected(View selectItemView, int select, int preSelect) {
                int tabCount = getTabCount();
                if (tabCount == 0) {
                    return;
                }
                // In a looping pager the page for the tab is taken from the current round.
                int current = mViewPager.getCurrentItem();
                mViewPager.setCurrentItem(current - current % tabCount + select, mClickIndicatorAnim);
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                int tabCount = getTabCount();
                if (tabCount > 0) {
                    mIndicator.onPageScrolled(position % tabCount, positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                int tabCount = getTabCount();
                if (tabCount > 0) {
                    mIndicator.setCurrentItem(position % tabCount, true);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    private int getTabCount() {
        return mAdapter == null ? 0 : mAdapter.getIndicatorAdapter().getCount();
    }

    /**
     * Shows the adapter's tabs in the indicator and its pages in the ViewPager.
     */
    public void setAdapter(IndicatorPagerAdapter adapter) {
        mAdapter = adapter;
        mIndicator.setAdapter(adapter.getIndicatorAdapter());
        mViewPager.setAdapter(adapter.getPagerAdapter());
        int tabCount = getTabCount();
        if (tabCount > 0) {
            mIndicator.setCurrentItem(mViewPager.getCurrentItem() % tabCount, false);
        }
    }

    /**
     * Whether a tab click scrolls smoothly to its page (default) or jumps there.
     */
    public void setClickIndicatorAnim(boolean anim) {
        mClickIndicatorAnim = anim;
    }

    public void setIndicatorScrollBar(ScrollBar scrollBar) {
        mIndicator.setScrollBar(scrollBar);
    }

    public void setIndicatorOnTransitionListener(Indicator.OnTransitionListener listener) {
        mIndicator.setOnTransitionListener(listener);
    }

    /**
     * An adapter that gives an indicator's tabs and a ViewPager's pages.
     */
    public interface IndicatorPagerAdapter {

        Indicator.IndicatorAdapter getIndicatorAdapter();

        PagerAdapter getPagerAdapter();

        /** Rebuilds the tabs and the pages. */
        void notifyDataSetChanged();
    }

    /**
     * Tabs given as views and pages given as fragments.
     */
    public static abstract class IndicatorFragmentPagerAdapter implements IndicatorPagerAdapter {

        private final FragmentPagerAdapter mPagerAdapter;
        private final Indicator.IndicatorAdapter mIndicatorAdapter = new Indicator.IndicatorAdapter() {
            @Override
            public int getCount() {
                return IndicatorFragmentPagerAdapter.this.getCount();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return getViewForTab(position, convertView, parent);
            }
        };

        @SuppressWarnings("deprecation")
        public IndicatorFragmentPagerAdapter(FragmentManager fragmentManager) {
            // The one-argument form still tells the fragments whether they are the visible page.
            mPagerAdapter = new FragmentPagerAdapter(fragmentManager) {
                @NonNull
                @Override
                public Fragment getItem(int position) {
                    return getFragmentForPage(position);
                }

                @Override
                public int getCount() {
                    return IndicatorFragmentPagerAdapter.this.getCount();
                }
            };
        }

        public abstract int getCount();

        /**
         * The tab view at this position; convertView is the old tab view to reuse, or null.
         */
        public abstract View getViewForTab(int position, View convertView, ViewGroup container);

        public abstract Fragment getFragmentForPage(int position);

        @Override
        public Indicator.IndicatorAdapter getIndicatorAdapter() {
            return mIndicatorAdapter;
        }

        @Override
        public PagerAdapter getPagerAdapter() {
            return mPagerAdapter;
        }

        @Override
        public void notifyDataSetChanged() {
            mIndicatorAdapter.notifyDataSetChanged();
            mPagerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Tabs and pages both given as views; removed page views are passed back for reuse.
     */
    public static abstract class IndicatorViewPagerAdapter implements IndicatorPagerAdapter {

        private boolean mLoop;
        private final LinkedList<View> mRecycledPages = new LinkedList<>();

        private final PagerAdapter mPagerAdapter = new PagerAdapter() {
            @Override
            public int getCount() {
                int count = IndicatorViewPagerAdapter.this.getCount();
                return mLoop && count > 0 ? Integer.MAX_VALUE : count;
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                int count = IndicatorViewPagerAdapter.this.getCount();
                View page = getViewForPage(position % count, mRecycledPages.poll(), container);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
                mRecycledPages.add((View) object);
            }

            @Override
            public int getItemPosition(@NonNull Object object) {
                return IndicatorViewPagerAdapter.this.getItemPosition(object);
            }
        };

        private final Indicator.IndicatorAdapter mIndicatorAdapter = new Indicator.IndicatorAdapter() {
            @Override
            public int getCount() {
                return IndicatorViewPagerAdapter.this.getCount();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return getViewForTab(position, convertView, parent);
            }
        };

        public abstract int getCount();

        /**
         * The tab view at this position; convertView is the old tab view to reuse, or null.
         */
        public abstract View getViewForTab(int position, View convertView, ViewGroup container);

        /**
         * The page view at this position; convertView is a removed page view to reuse, or null.
         */
        public abstract View getViewForPage(int position, View convertView, ViewGroup container);

        /**
         * Whether the pages repeat endlessly: the pager then reports a very large page count and
         * page n shows item n modulo the count.
         */
        public void setLoop(boolean loop) {
            mLoop = loop;
            mPagerAdapter.notifyDataSetChanged();
        }

        /**
         * As {@link PagerAdapter#getItemPosition(Object)}: return
         * {@link PagerAdapter#POSITION_NONE} to have a page rebuilt on notifyDataSetChanged.
         */
        public int getItemPosition(Object object) {
            return PagerAdapter.POSITION_UNCHANGED;
        }

        @Override
        public Indicator.IndicatorAdapter getIndicatorAdapter() {
            return mIndicatorAdapter;
        }

        @Override
        public PagerAdapter getPagerAdapter() {
            return mPagerAdapter;
        }

        @Override
        public void notifyDataSetChanged() {
            mIndicatorAdapter.notifyDataSetChanged();
            mPagerAdapter.notifyDataSetChanged();
        }
    }
}
