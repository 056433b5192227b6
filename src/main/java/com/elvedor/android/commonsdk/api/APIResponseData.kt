package com.elvedor.android.commonsdk.api

/**
 * An API response whose data is one object.
 */
open class APIResponseData<T> : APIResponse() {
    var data: T? = null
}
