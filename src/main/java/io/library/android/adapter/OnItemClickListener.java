package io.library.android.adapter;

import android.view.View;
import android.view.ViewGroup;

/**
 * Called when a row of an {@link LQRAdapterForRecyclerView} is clicked.
 */
public interface OnItemClickListener {

    /**
     * @param helper   the clicked row's holder
     * @param parent   the list that shows the row
     * @param itemView the clicked view
     * @param position the row's index in the adapter's data (headers not counted)
     */
    void onItemClick(LQRViewHolder helper, ViewGroup parent, View itemView, int position);
}
