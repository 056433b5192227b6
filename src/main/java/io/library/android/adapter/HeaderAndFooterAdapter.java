/*
 * Wraps a row adapter so that a list of header views comes before its rows and a list of footer
 * views comes after them. Each position is split by the header count and the wrapped adapter's
 * count. Headers and footers get view types from two reserved negative ranges and holders that
 * only hold their view. Row positions are shifted back by the header count before the wrapped
 * adapter creates or binds them, and an observer on the wrapped adapter shifts each of its changes
 * forward by the same count.
 */
package io.library.android.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows header views, then the rows of an {@link LQRAdapterForRecyclerView}, then footer views;
 * changes notified by the wrapped adapter are forwarded with the header count added.
 */
class HeaderAndFooterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Header types run upward from this value, one per header index, and footer types start at
     * half of it, so the two ranges stay apart until there are 2^30 headers.
     */
    private static final int HEADER_VIEW_TYPE_BASE = Integer.MIN_VALUE;
    private static final int FOOTER_VIEW_TYPE_BASE = Integer.MIN_VALUE / 2;

    private final LQRAdapterForRecyclerView<?> mInnerAdapter;
    private final List<View> mHeaderViews = new ArrayList<>();
    private final List<View> mFooterViews = new ArrayList<>();

    HeaderAndFooterAdapter(LQRAdapterForRecyclerView<?> innerAdapter) {
        mInnerAdapter = innerAdapter;
        mInnerAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                // Wrapped row 0 sits after all headers, so with two headers a change at wrapped
                // position 3 is reported at position 5.
                notifyItemRangeChanged(positionStart + mHeaderViews.size(), itemCount);
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                notifyItemRangeChanged(positionStart + mHeaderViews.size(), itemCount, payload);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyItemRangeInserted(positionStart + mHeaderViews.size(), itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyItemRangeRemoved(positionStart + mHeaderViews.size(), itemCount);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                // A single-item move maps directly with the header shift; a move of several items
                // is refreshed as a whole.
                if (itemCount == 1) {
                    notifyItemMoved(fromPosition + mHeaderViews.size(), toPosition + mHeaderViews.size());
                } else {
                    notifyDataSetChanged();
                }
            }
        });
    }

    void addHeaderView(View headerView) {
        mHeaderViews.add(headerView);
        // Headers come first, so the new header's position is the old header count.
        notifyItemInserted(mHeaderViews.size() - 1);
    }

    void addFooterView(View footerView) {
        mFooterViews.add(footerView);
        // Called after the add, so the last position is the new footer.
        notifyItemInserted(getItemCount() - 1);
    }

    @Override
    public int getItemCount() {
        return mHeaderViews.size() + mInnerAdapter.getItemCount() + mFooterViews.size();
    }

    @Override
    public int getItemViewType(int position) {
        int headerCount = mHeaderViews.size();
        int innerCount = mInnerAdapter.getItemCount();
        if (position < headerCount) {
            return HEADER_VIEW_TYPE_BASE + position;
        }
        // With two headers and five rows, position 8 is footer index 8 - 2 - 5 = 1, type
        // FOOTER_VIEW_TYPE_BASE + 1.
        if (position >= headerCount + innerCount) {
            return FOOTER_VIEW_TYPE_BASE + position - headerCount - innerCount;
        }
        return mInnerAdapter.getItemViewType(position - headerCount);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The type carries the index into the header list, so the header at that index is wrapped
        // as is.
        if (viewType >= HEADER_VIEW_TYPE_BASE && viewType < HEADER_VIEW_TYPE_BASE + mHeaderViews.size()) {
            return new FixedViewHolder(mHeaderViews.get(viewType - HEADER_VIEW_TYPE_BASE));
        }
        if (viewType >= FOOTER_VIEW_TYPE_BASE && viewType < FOOTER_VIEW_TYPE_BASE + mFooterViews.size()) {
            return new FixedViewHolder(mFooterViews.get(viewType - FOOTER_VIEW_TYPE_BASE));
        }
        return mInnerAdapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Header and footer holders show a fixed view and need no binding; a row holder gets the
        // header count as its offset so its click callbacks report data positions.
        if (holder instanceof LQRViewHolderForRecyclerView) {
            LQRViewHolderForRecyclerView rowHolder = (LQRViewHolderForRecyclerView) holder;
            rowHolder.mPositionOffset = mHeaderViews.size();
            mInnerAdapter.onBindViewHolder(rowHolder, position - mHeaderViews.size());
        }
    }

    /**
     * Holds a header or footer view; one without layout params spans the list's width.
     */
    private static class FixedViewHolder extends RecyclerView.ViewHolder {
        FixedViewHolder(View itemView) {
            super(itemView);
            if (itemView.getLayoutParams() == null) {
                itemView.setLayoutParams(new RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
    }
}
