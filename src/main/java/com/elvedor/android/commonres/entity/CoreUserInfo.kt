/*
 * Holds a user's profile; Gson reads the JSON keys hx_user and id into the renamed fields
 * hx_user_id and user_id.
 */
package com.elvedor.android.commonres.entity

import com.google.gson.annotations.SerializedName

data class CoreUserInfo(
    @SerializedName("hx_user")
    var hx_user_id: String?,
    @SerializedName("id")
    var user_id: String?,
    var nick_name: String?,
    var avatar: String?,
    var coloured_name: String?
)
