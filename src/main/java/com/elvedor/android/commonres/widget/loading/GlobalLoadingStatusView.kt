/*
 * Rebuilds its only child on each setStatus call: a loading layout, a retry layout with a button,
 * or an empty view configured from the passed data, and each one sends clicks to the holder's
 * status callback with the current status. Success, or any other value, leaves it with no
 * children, and success also hides it.
 */
package com.elvedor.android.commonres.widget.loading

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton

import com.elvedor.android.commonres.R
import com.elvedor.android.commonres.widget.CommonBigEmptyView

import io.galvafen.library.mvp.util.UIUtils
import io.library.android.loading.Gloading

/**
 * 全局加载状态视图：加载中、重试、空数据，加载成功时隐藏
 */
class GlobalLoadingStatusView(private val holder: Gloading.Holder) : FrameLayout(holder.context) {
    private val mContext = holder.context
    /**
     * The callback may be null, in which case clicks on any status layout do nothing.
     */
    private val mClickCallBack = holder.statusClick
    fun setStatus(status: Int, data: Any? = null) {
        // Clearing first means a reused view never stacks an old status layout under the new one.
        this.removeAllViews()
        when (status) {
            STATUS_LOADING -> {
                val rootView =
                    LayoutInflater.from(mContext).inflate(R.layout.view_placeholder_loading, null)
                rootView.setOnClickListener { mClickCallBack?.clickWithStatus(status) }
                addView(rootView)
            }

            STATUS_RETRY -> {
                val rootView =
                    LayoutInflater.from(mContext).inflate(R.layout.view_placeholder_retry, null)
                rootView.findViewById<ImageButton>(R.id.view_retry)
                    .setOnClickListener { mClickCallBack?.clickWithStatus(status) }
                addView(rootView)
            }

            STATUS_EMPTY -> {
                val view = CommonBigEmptyView(mContext)
                // Empty status requires data to be a CommonEmptyData; null or any other type makes
                // this cast throw.
                data as CommonBigEmptyView.CommonEmptyData
                view.configure(data.emptyContent, data.emptyIcon, data.btnLabel) {
                    mClickCallBack?.clickWithStatus(status)
                }
                addView(view)
            }
        }
        //全局状态下,当数据加载成功时,就视为空白区域都不处理
        visibility = if (status == STATUS_SUCCESS) View.GONE else View.VISIBLE

    }

    init {
        setBackgroundColor(UIUtils.getColor(R.color.common_bg_content))
    }

    companion object {
        const val STATUS_LOADING: Int = 1//数据加载中
        const val STATUS_SUCCESS: Int = 2//数据加载成功
        const val STATUS_RETRY: Int = 3//数据加载重试
        const val STATUS_EMPTY: Int = 4//数据为空
    }
}
