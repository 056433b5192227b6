/*
 * Wraps a paged list response and works out page state from the nested current and last page
 * fields.
 */
package com.elvedor.android.commonsdk.api

/**
 * @desc: 分页模型封装
 */
class APIPageableResponseListData<T> : APIResponse() {
    var data: PageableListData<T>? = null
    //当前页数据
    val pageableData: ArrayList<T>?
        get() = data?.data
    //是否更多数据
    val hasMoreData: Boolean get() {
            // Missing page fields default to 1, so null data reads as current page 1 of last page
            // 1.
            val currentPage = data?.current_page ?: 1
            val lastPage = data?.last_page ?: 1
            return currentPage <= lastPage
        }

    //是否最后一页
    val isLastPage: Boolean get() = data?.current_page ?: 1 == data?.last_page ?: 1

    //是否空数据
    val isEmptyData get() =  pageableData?.isEmpty()?: true

}
