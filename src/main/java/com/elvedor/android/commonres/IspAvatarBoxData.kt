/*
 * Holds an optional avatar pendant string and an optional expiry time.
 */
package com.elvedor.android.commonres

data class IspAvatarBoxData(
        var avatar_pendant: String?,
        var expire_time: Long?
)
