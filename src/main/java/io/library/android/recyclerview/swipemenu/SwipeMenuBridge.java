package io.library.android.recyclerview.swipemenu;

/**
 * Describes a clicked swipe-menu item (which side, which item) and can close the row's menu.
 */
public class SwipeMenuBridge {

    private final SwipeMenuLayout mLayout;
    private final int mDirection;
    private final int mPosition;

    SwipeMenuBridge(SwipeMenuLayout layout, int direction, int position) {
        mLayout = layout;
        mDirection = direction;
        mPosition = position;
    }

    /**
     * Slides the row's open menu closed.
     */
    public void closeMenu() {
        mLayout.smoothCloseMenu();
    }

    /**
     * {@link SwipeMenu#LEFT_DIRECTION} or {@link SwipeMenu#RIGHT_DIRECTION}.
     */
    public int getDirection() {
        return mDirection;
    }

    /**
     * The item's index in its menu, in the order the items were added.
     */
    public int getPosition() {
        return mPosition;
    }
}
