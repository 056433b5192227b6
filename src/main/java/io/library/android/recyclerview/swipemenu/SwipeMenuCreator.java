/*
 * Fills the left and right menus for the item at the given position.
 */
package io.library.android.recyclerview.swipemenu;

public interface SwipeMenuCreator {
    void onCreateMenu(SwipeMenu leftMenu, SwipeMenu rightMenu, int position);
}
