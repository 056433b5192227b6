package com.elvedor.android.commonsdk.api

/**
 * An API response whose data is a list.
 */
open class APIResponseListData<T> : APIResponse() {
    var data: ArrayList<T>? = null
}
