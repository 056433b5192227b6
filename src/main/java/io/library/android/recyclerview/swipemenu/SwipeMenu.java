package io.library.android.recyclerview.swipemenu;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of one side's swipe menu of a row, filled by a {@link SwipeMenuCreator}.
 */
public class SwipeMenu {

    /** The menu on the row's left side, shown by swiping right. */
    public static final int LEFT_DIRECTION = 1;
    /** The menu on the row's right side, shown by swiping left. */
    public static final int RIGHT_DIRECTION = -1;

    private final int mDirection;
    private final List<SwipeMenuItem> mMenuItems = new ArrayList<>();

    SwipeMenu(int direction) {
        mDirection = direction;
    }

    /**
     * Adds an item after the ones already added; its index is its menu position.
     */
    public void addMenuItem(SwipeMenuItem item) {
        mMenuItems.add(item);
    }

    int getDirection() {
        return mDirection;
    }

    List<SwipeMenuItem> getMenuItems() {
        return mMenuItems;
    }
}
