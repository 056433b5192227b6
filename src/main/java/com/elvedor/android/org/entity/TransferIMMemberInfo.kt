/*
 * Mutable data class holding one group member's chat ids, avatar, nickname and rank.
 */
package com.elvedor.android.org.entity

data class TransferIMMemberInfo (
    var hx_group_id: String = "",
    var hx_user_id: String? = null,
    var user_id: String? = null,
    var userAvatar: String? = null,
    var userGroupNickname: String? = null,
    var userGroupRank: String? = null
)
