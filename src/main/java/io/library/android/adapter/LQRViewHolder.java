package io.library.android.adapter;

import android.view.View;

/**
 * A row holder that looks up the views of one list row by id; passed to {@link OnItemClickListener}.
 */
public interface LQRViewHolder {

    /**
     * Returns the view with this id inside the row, or null if there is none.
     */
    <T extends View> T getView(int viewId);
}
