/*
 * Mutable data class with eleven nullable fields; equals, hashCode and copy use all of them.
 */
package com.elvedor.android.im.entity

data class IMGroupInfo(
    var groupname: String?,
    var avatar_group: String?,
    var nick_format: String?,
    var code: String?,
    var description: String?,
    var call_board: String?,
    var rank: String?,
    var member_name: String?,

    var member_count: Int?,
    var is_owner: Int?,
    var is_admin: Int?
)
