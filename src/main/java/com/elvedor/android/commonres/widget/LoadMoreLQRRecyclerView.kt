/*
 * Wraps LQRRecyclerView with a LoadMoreFooterView and maps paging outcomes to footer states. The
 * footer is created along with this view but only appears once initLoadingFooterView adds it to
 * the adapter. FixedSwipeRefreshLayout finds it through the loadMoreFooterView property.
 */
package com.elvedor.android.commonres.widget

import android.content.Context
import android.util.AttributeSet

import androidx.recyclerview.widget.RecyclerView

import io.library.android.adapter.LQRAdapterForRecyclerView
import io.library.android.recyclerview.LQRRecyclerView

/**
 * 加载更多的RecyclerView(包括加载中，加载数据已经加载完毕，加载异常，点击重新加载)
 */
class LoadMoreLQRRecyclerView : LQRRecyclerView {
    val loadMoreFooterView: LoadMoreFooterView = LoadMoreFooterView(context)

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    fun initLoadingFooterView(adapter: LQRAdapterForRecyclerView<*>) {
        adapter.addFooterView(loadMoreFooterView)
    }

    init {
        setLoadingMoreEnabled(true)
    }

    /**
     * 加载更多中
     */
    fun loadMoreDoing() {
        loadMoreFooterView.changeLoadMoreState(LoadMoreState.doing)
        //保证当前添加Footer后划到底部。
        val adapter: RecyclerView.Adapter<*>? = getAdapter()
        if (adapter != null) {
            // For a getItemCount of 21 the target is position 20, the last one; with no adapter,
            // nothing scrolls.
            smoothMoveToPosition(adapter.getItemCount() - 1)
        }
    }

    /**
     * 加载更多完毕
     */
    fun loadMoreDone() {
        loadMoreComplete()
        loadMoreFooterView.changeLoadMoreState(LoadMoreState.done)
    }

    /**
     * 没有更多数据了
     */
    fun noMoreData() {
        setLoadingMoreEnabled(false)
        loadMoreFooterView.changeLoadMoreState(LoadMoreState.noMore)
    }

    fun loadMoreError(retryClick: OnClickListener) {
        loadMoreComplete()
        loadMoreFooterView.changeLoadMoreState(LoadMoreState.error)
        // The listener is set after the state change, which works because the retry panel's
        // handler reads it only at click time.
        loadMoreFooterView.setReloadListener(retryClick)
    }
}
