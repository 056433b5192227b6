/*
 * Gson maps the JSON keys title and content onto notify_title and notify_content.
 */
package com.elvedor.android.org.entity

import com.google.gson.annotations.SerializedName

data class OrgSysNotificationDetail(
        @SerializedName("title") var notify_title: String?,
        @SerializedName("content") var notify_content: String?
)
