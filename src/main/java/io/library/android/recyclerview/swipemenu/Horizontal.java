package io.library.android.recyclerview.swipemenu;

import android.view.View;
import android.widget.OverScroller;

/**
 * The geometry of one side's swipe menu in a {@link SwipeMenuLayout}: which way it opens, the
 * scroll range that shows it, and whether a touch lands on the row's content. Positions are the
 * layout's horizontal scroll offset (negative shows the left menu, positive the right one).
 */
abstract class Horizontal {

    private final int mDirection;
    private final View mMenuView;
    protected final Checker mChecker = new Checker();

    Horizontal(int direction, View menuView) {
        mDirection = direction;
        mMenuView = menuView;
    }

    public int getDirection() {
        return mDirection;
    }

    public View getMenuView() {
        return mMenuView;
    }

    /** True when the scroll offset shows the whole menu. */
    public abstract boolean isMenuOpen(int viewLeft);

    /** True when the scroll offset goes past the whole menu. */
    public abstract boolean isMenuOpenNotEqual(int viewLeft);

    /**
     * Starts the scroller from the magnitude of the offset dx to the menu width; the layout
     * scrolls to that magnitude on this menu's side.
     */
    public abstract void autoOpenMenu(OverScroller scroller, int dx, int duration);

    /** Starts the scroller from the magnitude of the offset dx back to 0. */
    public abstract void autoCloseMenu(OverScroller scroller, int dx, int duration);

    /** Clamps a wanted scroll offset to this menu's range. */
    public abstract Checker checkXY(int x, int y);

    /** True when a touch at x (in the row, menu open) lands on the content, not on the menu. */
    public abstract boolean isClickOnContentView(int contentViewWidth, float x);

    /**
     * A clamped scroll offset.
     */
    public static final class Checker {
        public int x;
        public int y;
        /** Set when the offset is exactly 0, where the other side's menu may take over. */
        public boolean shouldResetSwipe;
    }
}
