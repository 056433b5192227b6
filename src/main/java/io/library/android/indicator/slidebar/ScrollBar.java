package io.library.android.indicator.slidebar;

import android.view.View;

/**
 * The bar an {@link io.library.android.indicator.Indicator} draws under (or over, or behind) the
 * selected tab and slides between tabs while the pages scroll.
 */
public interface ScrollBar {

    /** Where the bar sits vertically in the indicator. */
    enum Gravity {
        TOP, BOTTOM, CENTER
    }

    /** The view drawn as the bar; it is measured and laid out at the size asked below. */
    View getSlideView();

    /** The bar's width in pixels, given the width of the tab under it. */
    int getWidth(int tabWidth);

    /** The bar's height in pixels, given the indicator's height. */
    int getHeight(int tabHeight);

    Gravity getGravity();

    /**
     * Told before each redraw while pages scroll: the bar lies between tab {@code position} and
     * the next one, {@code positionOffset} (0..1) of the way.
     */
    void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);
}
