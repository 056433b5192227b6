/*
 * Gson maps the JSON keys name, content and image onto these properties, while id and create_time
 * use their own names as keys.
 */
package com.elvedor.android.org.entity

import com.google.gson.annotations.SerializedName

data class OrgSystemNotification(
        var id : String?,
        @SerializedName("name") var notify_title: String?,
        @SerializedName("content") var notify_content: String?,
        @SerializedName("image") var image:String?,
        var create_time:String?
)
