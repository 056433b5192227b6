package io.library.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import io.library.android.recyclerview.OnItemMenuClickListener;
import io.library.android.recyclerview.swipemenu.SwipeMenuBridge;
import io.library.android.recyclerview.swipemenu.SwipeMenuCreator;
import io.library.android.recyclerview.swipemenu.SwipeMenuLayout;

/**
 * A RecyclerView adapter over a list of items: each row is inflated from a layout id (the view
 * type) and filled by {@link #convert}. It can be shown through a header-and-footer adapter, and
 * its rows can carry swipe menus.
 */
public abstract class LQRAdapterForRecyclerView<T> extends RecyclerView.Adapter<LQRViewHolderForRecyclerView> {

    private final Context mContext;
    private final LayoutInflater mInflater;
    private final int mItemLayoutId;
    private List<T> mData;

    private HeaderAndFooterAdapter mHeaderAndFooterAdapter;
    private OnItemClickListener mOnItemClickListener;
    private SwipeMenuCreator mSwipeMenuCreator;
    private OnItemMenuClickListener mOnItemMenuClickListener;

    /**
     * For one row layout. The list is used as the adapter's data (a new one if null).
     */
    public LQRAdapterForRecyclerView(Context context, List<T> data, int itemLayoutId) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mData = data == null ? new ArrayList<T>() : data;
        mItemLayoutId = itemLayoutId;
    }

    /**
     * For several row layouts: the subclass overrides {@link #getItemViewType(int)} to return the
     * layout id of each row.
     */
    public LQRAdapterForRecyclerView(Context context, List<T> data) {
        this(context, data, 0);
    }

    /**
     * Fills one row.
     */
    public abstract void convert(LQRViewHolderForRecyclerView helper, T item, int position);

    /**
     * The row's layout id; the view type is the layout id inflated for the row.
     */
    @Override
    public int getItemViewType(int position) {
        return mItemLayoutId;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @NonNull
    @Override
    public LQRViewHolderForRecyclerView onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = mInflater.inflate(viewType, parent, false);
        if (mSwipeMenuCreator != null) {
            SwipeMenuLayout swipeMenuLayout = new SwipeMenuLayout(mContext);
            swipeMenuLayout.setContentView(itemView);
            itemView = swipeMenuLayout;
        }
        return new LQRViewHolderForRecyclerView(mContext, itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull final LQRViewHolderForRecyclerView holder, int position) {
        View contentView = holder.itemView;
        if (holder.itemView instanceof SwipeMenuLayout) {
            SwipeMenuLayout swipeMenuLayout = (SwipeMenuLayout) holder.itemView;
            contentView = swipeMenuLayout.getContentView();
            swipeMenuLayout.bindMenus(mSwipeMenuCreator, position, new OnItemMenuClickListener() {
                @Override
                public void onItemClick(SwipeMenuBridge menuBridge, int adapterPosition) {
                    if (mOnItemMenuClickListener != null && adapterPosition != RecyclerView.NO_POSITION) {
                        mOnItemMenuClickListener.onItemClick(menuBridge, adapterPosition - holder.mPositionOffset);
                    }
                }
            });
        }
        if (mOnItemClickListener != null) {
            contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int dataPosition = holder.getDataPosition();
                    if (mOnItemClickListener != null && dataPosition != RecyclerView.NO_POSITION) {
                        mOnItemClickListener.onItemClick(holder, (ViewGroup) holder.itemView.getParent(), v, dataPosition);
                    }
                }
            });
        }
        // convert runs last, so a click listener it sets on the row replaces the one above.
        convert(holder, getItem(position), position);
    }

    public T getItem(int position) {
        return mData.get(position);
    }

    /**
     * The adapter's own list; changes made to it directly need a notify call.
     */
    public List<T> getData() {
        return mData;
    }

    /**
     * Replaces all rows with a copy of the list (empty if null).
     */
    public void setData(List<T> data) {
        mData = data == null ? new ArrayList<T>() : new ArrayList<>(data);
        notifyDataSetChangedWrapper();
    }

    /**
     * Appends the items after the current rows.
     */
    public void addMoreData(List<T> data) {
        if (data == null || data.isEmpty()) {
            return;
        }
        int start = mData.size();
        mData.addAll(data);
        notifyItemRangeInserted(start, data.size());
    }

    /**
     * Same as {@link #addMoreData(List)}.
     */
    public void addData(List<T> data) {
        addMoreData(data);
    }

    public void addItem(int position, T item) {
        mData.add(position, item);
        notifyItemInserted(position);
        // Rows after the new one are rebound so their positions are current.
        notifyItemRangeChanged(position, mData.size() - position);
    }

    public void addFirstItem(T item) {
        addItem(0, item);
    }

    public void addLastItem(T item) {
        addItem(mData.size(), item);
    }

    public void removeItem(int position) {
        mData.remove(position);
        notifyItemRemoved(position);
        // Rows after the removed one are rebound so their positions are current.
        notifyItemRangeChanged(position, mData.size() - position);
    }

    public void setItem(int position, T item) {
        mData.set(position, item);
        notifyItemChanged(position);
    }

    public void clearData() {
        mData.clear();
        notifyDataSetChangedWrapper();
    }

    /**
     * Refreshes every row, in this adapter and in its header-and-footer adapter.
     */
    public void notifyDataSetChangedWrapper() {
        // The header-and-footer adapter observes this one and forwards the change.
        notifyDataSetChanged();
    }

    /**
     * The adapter to set on the list when headers or footers are used: it shows the header
     * views, then this adapter's rows, then the footer views.
     */
    public RecyclerView.Adapter<RecyclerView.ViewHolder> getHeaderAndFooterAdapter() {
        if (mHeaderAndFooterAdapter == null) {
            mHeaderAndFooterAdapter = new HeaderAndFooterAdapter(this);
        }
        return mHeaderAndFooterAdapter;
    }

    public void addHeaderView(View headerView) {
        getHeaderAndFooterAdapter();
        mHeaderAndFooterAdapter.addHeaderView(headerView);
    }

    public void addFooterView(View footerView) {
        getHeaderAndFooterAdapter();
        mHeaderAndFooterAdapter.addFooterView(footerView);
    }

    public OnItemClickListener getOnItemClickListener() {
        return mOnItemClickListener;
    }

    /**
     * Rows bound after this call report clicks to the listener.
     */
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    /**
     * Makes each row swipeable to show the menus the creator fills; set it before the adapter is
     * set on the list.
     */
    public void setSwipeMenuCreator(SwipeMenuCreator swipeMenuCreator) {
        mSwipeMenuCreator = swipeMenuCreator;
    }

    public void setOnItemMenuClickListener(OnItemMenuClickListener onItemMenuClickListener) {
        mOnItemMenuClickListener = onItemMenuClickListener;
    }
}
