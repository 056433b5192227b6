/*
 * Paged list holder; every field defaults to null, and per_page alone is a String.
 */
package com.elvedor.android.commonsdk.api

import java.util.ArrayList

data class PageableListData<T>(
        var total: Int? = null,
        var per_page: String? = null,
        var current_page: Int? = null,
        var last_page: Int? = null,
        var data: ArrayList<T>? = null
)
