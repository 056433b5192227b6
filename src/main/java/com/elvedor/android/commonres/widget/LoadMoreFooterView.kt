/*
 * Shows one of three footer panels for paging: a loading panel, a no-more-data panel and a retry
 * panel. Construction inflates view_loadmore_footer into this layout, looks up the three
 * containers and hides them all. changeLoadMoreState records the state, which
 * FixedSwipeRefreshLayout reads, and makes at most one panel visible. In the error state it wires
 * the retry panel to whatever listener setReloadListener holds at click time.
 */
package com.elvedor.android.commonres.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

import com.elvedor.android.commonres.R

class LoadMoreFooterView : LinearLayout {
    private val loadMoreDoingContainer: LinearLayout
    private val noMoreDataContainer: LinearLayout
    private val reloadMoreContainer: LinearLayout

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * Null until the first changeLoadMoreState call; hideAllViews leaves it unchanged.
     */
    var currentLoadMoreState: LoadMoreState? = null
        private set

    private var reloadListener: OnClickListener? = null

    init {
        View.inflate(context, R.layout.view_loadmore_footer, this)
        loadMoreDoingContainer = findViewById<View>(R.id.loadMoreDoingContainer) as LinearLayout
        noMoreDataContainer = findViewById<View>(R.id.noMoreDataContainer) as LinearLayout
        reloadMoreContainer = findViewById<View>(R.id.reloadMoreContainer) as LinearLayout
        hideAllViews()
    }

    fun setReloadListener(listener: OnClickListener) {
        this.reloadListener = listener
    }

    fun hideAllViews() {
        loadMoreDoingContainer.visibility = View.GONE
        noMoreDataContainer.visibility = View.GONE
        reloadMoreContainer.visibility = View.GONE
    }

    fun changeLoadMoreState(state: LoadMoreState) {
        currentLoadMoreState = state
        when (state) {
            // done hides all panels just as hideAllViews does, but it also records the state.
            LoadMoreState.done -> {
                loadMoreDoingContainer.visibility = View.GONE
                noMoreDataContainer.visibility = View.GONE
                reloadMoreContainer.visibility = View.GONE
            }
            LoadMoreState.doing -> {
                loadMoreDoingContainer.visibility = View.VISIBLE
                noMoreDataContainer.visibility = View.GONE
                reloadMoreContainer.visibility = View.GONE
            }
            LoadMoreState.error -> {
                loadMoreDoingContainer.visibility = View.GONE
                noMoreDataContainer.visibility = View.GONE
                reloadMoreContainer.visibility = View.VISIBLE
                // The handler reads reloadListener only when clicked, so a listener set after this
                // call, as loadMoreError does, is still used; with none set, the click does
                // nothing.
                reloadMoreContainer.setOnClickListener(object : OnClickListener {
                    override fun onClick(v: View) {
                        if (null != reloadListener) {
                            reloadListener!!.onClick(v)
                        }
                    }
                })
            }
            LoadMoreState.noMore -> {
                loadMoreDoingContainer.visibility = View.GONE
                noMoreDataContainer.visibility = View.VISIBLE
                reloadMoreContainer.visibility = View.GONE
            }
            else -> {
            }
        }
    }
}
