package io.library.android.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The RecyclerView holder of one row of an {@link LQRAdapterForRecyclerView}: caches the row's
 * views by id and offers chainable setters for them.
 */
public class LQRViewHolderForRecyclerView extends RecyclerView.ViewHolder implements LQRViewHolder {

    private final Context mContext;
    private final SparseArray<View> mViews = new SparseArray<>();

    /**
     * Number of rows shown before the adapter's data (the headers) when the row is shown through
     * the header-and-footer adapter; 0 otherwise.
     */
    int mPositionOffset;

    public LQRViewHolderForRecyclerView(Context context, View itemView) {
        super(itemView);
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int viewId) {
        View view = mViews.get(viewId);
        if (view == null) {
            view = itemView.findViewById(viewId);
            if (view != null) {
                mViews.put(viewId, view);
            }
        }
        return (T) view;
    }

    public LQRViewHolderForRecyclerView setText(int viewId, CharSequence text) {
        TextView textView = getView(viewId);
        textView.setText(text);
        return this;
    }

    /**
     * Sets the text colour from a colour resource.
     */
    public LQRViewHolderForRecyclerView setTextColor(int viewId, @ColorRes int colorRes) {
        TextView textView = getView(viewId);
        textView.setTextColor(ContextCompat.getColor(mContext, colorRes));
        return this;
    }

    /**
     * Sets the text colour from a colour value (ARGB).
     */
    public LQRViewHolderForRecyclerView setTextIntColor(int viewId, @ColorInt int color) {
        TextView textView = getView(viewId);
        textView.setTextColor(color);
        return this;
    }

    public LQRViewHolderForRecyclerView setViewVisibility(int viewId, int visibility) {
        getView(viewId).setVisibility(visibility);
        return this;
    }

    public LQRViewHolderForRecyclerView setBackgrounResource(int viewId, @DrawableRes int backgroundRes) {
        getView(viewId).setBackgroundResource(backgroundRes);
        return this;
    }

    /**
     * The row's index in the adapter's data, or {@link RecyclerView#NO_POSITION}.
     */
    int getDataPosition() {
        int position = getAdapterPosition();
        return position == RecyclerView.NO_POSITION ? position : position - mPositionOffset;
    }
}
