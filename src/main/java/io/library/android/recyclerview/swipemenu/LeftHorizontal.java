/*
 * Geometry rules for a swipe menu on the left side of an item, passing 1 as the direction to the
 * Horizontal base. The menu counts as open once the scroll position reaches minus the menu width.
 * checkXY clamps positions between that value and zero.
 */
package io.library.android.recyclerview.swipemenu;

import android.view.View;
import android.widget.OverScroller;

class LeftHorizontal extends Horizontal {

    public LeftHorizontal(View mMenuView) {
        super(1, mMenuView);
    }

    @Override
    public boolean isMenuOpen(int viewLeft) {
        // For a 200-pixel menu and direction 1, judge is -200, so positions of -200 or less count
        // as open. A zero-width menu never counts as open.
        int judge = -getMenuView().getWidth() * getDirection();
        return viewLeft <= judge && judge != 0;
    }

    @Override
    public boolean isMenuOpenNotEqual(int viewLeft) {
        return viewLeft < -getMenuView().getWidth() * getDirection();
    }

    @Override
    public void autoOpenMenu(OverScroller scroller, int dx, int duration) {
        // With dx -50 and width 200, the scroll starts at 50 and moves by 150, ending at the full
        // menu width.
        scroller.startScroll(Math.abs(dx), 0, getMenuView().getWidth() - Math.abs(dx), 0, duration);
    }

    @Override
    public void autoCloseMenu(OverScroller scroller, int dx, int duration) {
        scroller.startScroll(-Math.abs(dx), 0, Math.abs(dx), 0, duration);
    }

    @Override
    public Checker checkXY(int x, int y) {
        mChecker.x = x;
        mChecker.y = y;
        mChecker.shouldResetSwipe = false;
        // This is tested before clamping, so only an exact 0 requests a reset. A positive x is
        // clamped to 0 but leaves the flag false.
        if (mChecker.x == 0) mChecker.shouldResetSwipe = true;
        if (mChecker.x >= 0) mChecker.x = 0;
        // With width 200, an x of -250 becomes -200, so x always ends within [-200, 0].
        if (mChecker.x <= -getMenuView().getWidth())
            mChecker.x = -getMenuView().getWidth();
        return mChecker;
    }

    @Override
    public boolean isClickOnContentView(int contentViewWidth, float xVelocity) {
        return xVelocity > getMenuView().getWidth();
    }
}
