package io.library.android.recyclerview.touch;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Told by {@link io.library.android.recyclerview.LQRRecyclerView} when the user drags a row onto
 * another one or swipes a row away.
 */
public interface OnItemMoveListener {

    /**
     * A dragged row is over the target row; return true if the rows were swapped.
     */
    boolean onItemMove(RecyclerView.ViewHolder srcHolder, RecyclerView.ViewHolder targetHolder);

    /**
     * A row was swiped out of the list.
     */
    void onItemDismiss(RecyclerView.ViewHolder srcHolder);
}
