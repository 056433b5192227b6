/*
 * Gson maps the JSON key create_time onto create_timestamp, and only id lacks a default.
 */
package com.elvedor.android.im.entity

import com.google.gson.annotations.SerializedName

data class ImExprs(var id: Int?, var image: String? = null, @SerializedName("create_time") var create_timestamp: Long? = null)
