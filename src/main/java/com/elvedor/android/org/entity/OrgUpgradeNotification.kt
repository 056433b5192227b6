/*
 * Gson reads the JSON key name into notify_title and content into notify_content, and every field
 * is a nullable string.
 */
package com.elvedor.android.org.entity

import com.google.gson.annotations.SerializedName

data class OrgUpgradeNotification(
        var id : String?,
        @SerializedName("name") var notify_title: String?,
        @SerializedName("content") var notify_content: String?,
        @SerializedName("image") var image:String?,
        var create_time:String?
)
