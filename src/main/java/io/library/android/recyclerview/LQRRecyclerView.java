package io.library.android.recyclerview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.library.android.recyclerview.swipemenu.SwipeMenuLayout;
import io.library.android.recyclerview.touch.OnItemMoveListener;

/**
 * A RecyclerView with a vertical list by default, a grid column setting, a load-more callback
 * when the user scrolls to the last row, long-press drag and swipe of rows, and closing of open
 * swipe menus.
 */
public class LQRRecyclerView extends RecyclerView {

    private int mColumn = 1;

    private boolean mLoadingMoreEnabled;
    private boolean mLoadingMore;
    private LoadingListener mLoadingListener;
    private Adapter<?> mObservedAdapter;
    private final AdapterDataObserver mDataObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            // A new data set ends any pending load-more, e.g. after a refresh replaced the rows.
            mLoadingMore = false;
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            // So do rows appended by the load-more itself.
            mLoadingMore = false;
        }
    };

    private ItemTouchHelper mItemTouchHelper;
    private boolean mLongPressDragEnabled;
    private boolean mItemViewSwipeEnabled;
    private OnItemMoveListener mOnItemMoveListener;

    public LQRRecyclerView(Context context) {
        this(context, null);
    }

    public LQRRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // A layout manager given in XML is kept; otherwise the rows form a vertical list.
        if (getLayoutManager() == null) {
            setLayoutManager(new LinearLayoutManager(context));
        }
    }

    /**
     * Told when the user has scrolled to the last row.
     */
    public interface LoadingListener {
        void onLoadMore();
    }

    public void setLoadingListener(LoadingListener loadingListener) {
        mLoadingListener = loadingListener;
    }

    public boolean isLoadingMoreEnabled() {
        return mLoadingMoreEnabled;
    }

    /**
     * Turning load-more off also ends a pending load-more.
     */
    public void setLoadingMoreEnabled(boolean enabled) {
        mLoadingMoreEnabled = enabled;
        if (!enabled) {
            mLoadingMore = false;
        }
    }

    /**
     * Ends the pending load-more, so the next scroll to the last row calls onLoadMore again.
     */
    public void loadMoreComplete() {
        mLoadingMore = false;
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        if ((dy > 0 || dx > 0) && mLoadingMoreEnabled && !mLoadingMore && mLoadingListener != null) {
            Adapter<?> adapter = getAdapter();
            LayoutManager layoutManager = getLayoutManager();
            if (adapter != null && adapter.getItemCount() > 0 && layoutManager instanceof LinearLayoutManager
                    && ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition() == adapter.getItemCount() - 1) {
                mLoadingMore = true;
                mLoadingListener.onLoadMore();
            }
        }
    }

    @Override
    public void setAdapter(@Nullable Adapter adapter) {
        if (mObservedAdapter != null) {
            mObservedAdapter.unregisterAdapterDataObserver(mDataObserver);
        }
        super.setAdapter(adapter);
        mObservedAdapter = adapter;
        if (adapter != null) {
            adapter.registerAdapterDataObserver(mDataObserver);
        }
        mLoadingMore = false;
    }

    /**
     * Smoothly scrolls until the row at this adapter position is visible; ignored when out of
     * range.
     */
    public void smoothMoveToPosition(int position) {
        Adapter<?> adapter = getAdapter();
        if (adapter == null || position < 0 || position >= adapter.getItemCount()) {
            return;
        }
        smoothScrollToPosition(position);
    }

    /**
     * Sets the number of grid columns; applied by {@link #notifyRecyclerViewChanged()}.
     */
    public void setColumn(int column) {
        mColumn = column;
    }

    /**
     * Applies the column setting (a grid for more than one column, else a list, in the current
     * orientation) and redraws the rows.
     */
    public void notifyRecyclerViewChanged() {
        int orientation = VERTICAL;
        if (getLayoutManager() instanceof LinearLayoutManager) {
            orientation = ((LinearLayoutManager) getLayoutManager()).getOrientation();
        }
        if (mColumn > 1) {
            setLayoutManager(new GridLayoutManager(getContext(), mColumn, orientation, false));
        } else {
            setLayoutManager(new LinearLayoutManager(getContext(), orientation, false));
        }
        if (getAdapter() != null) {
            getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Slides every open swipe menu closed.
     */
    public void smoothCloseMenu() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof SwipeMenuLayout && ((SwipeMenuLayout) child).isMenuOpen()) {
                ((SwipeMenuLayout) child).smoothCloseMenu();
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // A touch outside the row whose menu is open closes that menu and goes no further.
            View touched = findChildViewUnder(e.getX(), e.getY());
            boolean closed = false;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child != touched && child instanceof SwipeMenuLayout && ((SwipeMenuLayout) child).isMenuOpen()) {
                    ((SwipeMenuLayout) child).smoothCloseMenu();
                    closed = true;
                }
            }
            if (closed) {
                // The list still records where the touch started, so a drag from here scrolls it.
                super.onInterceptTouchEvent(e);
                return true;
            }
        }
        return super.onInterceptTouchEvent(e);
    }

    /**
     * Lets the user reorder rows by long-press drag; moves are reported to the
     * {@link OnItemMoveListener}.
     */
    public void setLongPressDragEnabled(boolean enabled) {
        mLongPressDragEnabled = enabled;
        ensureItemTouchHelper();
    }

    /**
     * Lets the user swipe rows away; dismissals are reported to the {@link OnItemMoveListener}.
     */
    public void setItemViewSwipeEnabled(boolean enabled) {
        mItemViewSwipeEnabled = enabled;
        ensureItemTouchHelper();
    }

    public void setOnItemMoveListener(OnItemMoveListener onItemMoveListener) {
        mOnItemMoveListener = onItemMoveListener;
        ensureItemTouchHelper();
    }

    private void ensureItemTouchHelper() {
        if (mItemTouchHelper != null) {
            return;
        }
        mItemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull ViewHolder viewHolder) {
                LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager instanceof GridLayoutManager) {
                    return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN
                            | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
                }
                if (layoutManager instanceof LinearLayoutManager
                        && ((LinearLayoutManager) layoutManager).getOrientation() == HORIZONTAL) {
                    return makeMovementFlags(ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT,
                            ItemTouchHelper.UP | ItemTouchHelper.DOWN);
                }
                return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                        ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
            }

            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull ViewHolder viewHolder,
                                  @NonNull ViewHolder target) {
                return mOnItemMoveListener != null && mOnItemMoveListener.onItemMove(viewHolder, target);
            }

            @Override
            public void onSwiped(@NonNull ViewHolder viewHolder, int direction) {
                if (mOnItemMoveListener != null) {
                    mOnItemMoveListener.onItemDismiss(viewHolder);
                }
            }

            @Override
            public boolean isLongPressDragEnabled() {
                return mLongPressDragEnabled;
            }

            @Override
            public boolean isItemViewSwipeEnabled() {
                return mItemViewSwipeEnabled;
            }
        });
        mItemTouchHelper.attachToRecyclerView(this);
    }
}
