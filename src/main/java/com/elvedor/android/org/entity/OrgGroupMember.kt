/*
 * Holds one member's entry in a group: the group id, per-member Int and String values, and a
 * nested CoreUserInfo.
 */
package com.elvedor.android.org.entity

import com.elvedor.android.commonres.entity.CoreUserInfo

data class OrgGroupMember(
    var hx_group_id: String?,
    var is_admin: Int?,
    var is_block: Int?,
    var is_shutup: Int?,
    var is_owner: Int?,
    var expire_time: String?,
    var rank: String?,
    var member_name : String?,
    var user: CoreUserInfo?
)
