/*
 * Implements the right menu's geometry with RIGHT_DIRECTION = -1, so expressions of the form
 * -width * direction give +width, the offset at which the menu is fully open. Wanted offsets are
 * clamped to the range 0 to the menu width.
 */
package io.library.android.recyclerview.swipemenu;

import android.view.View;
import android.widget.OverScroller;

/**
 * The right-side menu: shown by swiping the row left, open at scroll offset +menu width.
 */
class RightHorizontal extends Horizontal {

    RightHorizontal(View menuView) {
        super(SwipeMenu.RIGHT_DIRECTION, menuView);
    }

    @Override
    public boolean isMenuOpen(int viewLeft) {
        // With direction -1 the judge equals the menu width, e.g. 120 for a 120-pixel menu, so any
        // offset of 120 or more counts as open; a zero-width menu is never open.
        int judge = -getMenuView().getWidth() * getDirection();
        return viewLeft >= judge && judge != 0;
    }

    @Override
    public boolean isMenuOpenNotEqual(int viewLeft) {
        // Strict form of the check above: a 120-pixel menu needs an offset above 120.
        return viewLeft > -getMenuView().getWidth() * getDirection();
    }

    @Override
    public void autoOpenMenu(OverScroller scroller, int dx, int duration) {
        // Scrolls from |dx| by the remaining width: from 50 on a 120-pixel menu it moves 70 to
        // reach 120.
        scroller.startScroll(Math.abs(dx), 0, getMenuView().getWidth() - Math.abs(dx), 0, duration);
    }

    @Override
    public void autoCloseMenu(OverScroller scroller, int dx, int duration) {
        // Runs from -|dx| up to 0; SwipeMenuLayout.computeScroll takes the absolute value of the
        // scroller position and reapplies this menu's direction, so the sign here does not matter.
        scroller.startScroll(-Math.abs(dx), 0, Math.abs(dx), 0, duration);
    }

    @Override
    public Checker checkXY(int x, int y) {
        mChecker.x = x;
        mChecker.y = y;
        // shouldResetSwipe comes from the unclamped x, so a negative wanted offset does not set it
        // even though it clamps to 0.
        mChecker.shouldResetSwipe = mChecker.x == 0;
        if (mChecker.x < 0) mChecker.x = 0;
        if (mChecker.x > getMenuView().getWidth()) mChecker.x = getMenuView().getWidth();
        return mChecker;
    }

    @Override
    public boolean isClickOnContentView(int contentViewWidth, float x) {
        // With a 1080-wide row and a 120-wide menu open, touches left of x = 960 land on the
        // content.
        return x < contentViewWidth - getMenuView().getWidth();
    }
}
