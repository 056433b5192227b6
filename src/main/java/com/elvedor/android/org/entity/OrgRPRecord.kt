/*
 * Describes one record row: cash as a string, member name, rank, integer owner and admin flags,
 * and the user's CoreUserInfo.
 */
package com.elvedor.android.org.entity

import com.elvedor.android.commonres.entity.CoreUserInfo

data class OrgRPRecord(var cash: String?,
                       var member_name: String?,
                       var rank: String?,//手气最佳图标
                       var is_owner: Int?,
                       var is_admin: Int?,
                       var user: CoreUserInfo?
)
