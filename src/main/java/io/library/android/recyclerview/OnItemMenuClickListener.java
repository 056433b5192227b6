/*
 * Called when a swipe menu item is clicked, with its menu bridge and list position.
 */
package io.library.android.recyclerview;

import io.library.android.recyclerview.swipemenu.SwipeMenuBridge;

public interface OnItemMenuClickListener {
    void onItemClick(SwipeMenuBridge menuBridge, int position);
}
