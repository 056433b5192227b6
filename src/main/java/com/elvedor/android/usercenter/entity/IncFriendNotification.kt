/*
 * Pairs a friend notification's creation time with its user, both nullable.
 */
package com.elvedor.android.usercenter.entity

import com.elvedor.android.commonres.entity.CoreUserInfo

data class IncFriendNotification(
        var create_time: String?,
        var user: CoreUserInfo?
)
