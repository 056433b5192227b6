/*
 * Plain data holder for one group member, pairing group-level fields with a nested CoreUserInfo.
 */
package com.elvedor.android.im.entity

import com.elvedor.android.commonres.entity.CoreUserInfo

data class IMGroupMember(var hx_group_id: String?,var is_admin: Int?, var is_block: Int?, var is_shutup: Int?,var is_owner: Int?, var rank: String?, var member_name: String?, var user: CoreUserInfo?)
