/*
 * Extends SwipeRefreshLayout so that pull-to-refresh is held back while a load-more footer is in
 * its doing state, and so that a chosen child decides whether content can still scroll up. After
 * inflation it scans its direct children: a LoadMoreLQRRecyclerView supplies its footer and a
 * ScrollView becomes the scroll-up child. canChildScrollUp checks the footer state first, then the
 * scroll-up child, and falls back to the base class last.
 */
package com.elvedor.android.commonres.widget

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.widget.AbsListView
import android.widget.ScrollView

import androidx.core.view.ViewCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class FixedSwipeRefreshLayout : SwipeRefreshLayout {
    /**
     * When set, this view alone decides whether content can scroll up; it is filled by
     * onFinishInflate for a ScrollView child or by setScrollUpChild.
     */
    private var mScrollUpChild: View? = null
    private var loadMoreFooterView: LoadMoreFooterView? = null

    /**
     * 设置当前加载更多View
     *
     * @param loadMoreFooterView
     */
    fun setLoadMoreFooterView(loadMoreFooterView: LoadMoreFooterView) {
        this.loadMoreFooterView = loadMoreFooterView
    }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    fun setScrollUpChild(view: View) {
        mScrollUpChild = view
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        val childCount = this.childCount
        for (i in 0..childCount) {
            val child = this.getChildAt(i)
            if (child is LoadMoreLQRRecyclerView) {
                setLoadMoreFooterView((child as LoadMoreLQRRecyclerView).loadMoreFooterView)
            } else if (child is ScrollView) {
                setScrollUpChild(child)
            }
        }
    }

    override fun canChildScrollUp(): Boolean {
        //现在是加载更多状态
        if (loadMoreFooterView != null && loadMoreFooterView!!.currentLoadMoreState == LoadMoreState.doing)
            return true
        if (mScrollUpChild != null) {
            // Below API 14 a list counts as scrolled when its first visible item is past position
            // 0 or the first child's top sits above the top padding, e.g. top -10 with padding 0
            // gives true.
            return if (Build.VERSION.SDK_INT < 14) {
                if (mScrollUpChild is AbsListView) {
                    val absListView = mScrollUpChild as AbsListView?
                    (absListView!!.childCount > 0 && (absListView.firstVisiblePosition > 0 || absListView.getChildAt(0)
                            .top < absListView.paddingTop))
                } else {
                    ViewCompat.canScrollVertically(
                        mScrollUpChild!!,
                        -1
                    ) || mScrollUpChild!!.scrollY > 0
                }
            } else mScrollUpChild!!.canScrollVertically(-1)
        }
        return super.canChildScrollUp()
    }
}
