package com.elvedor.android.commonres.widget

/**
 * 加载更多状态
 */
enum class LoadMoreState {
    /**
     * 加载更多
     */
    doing,
    /**
     * 加载更多完成
     */
    done,
    /**
     * 加载错误
     */
    error,
    /**
     * 没有更多数据了
     */
    noMore
}
