package com.elvedor.android.org.entity

/**
 * 建群填写的信息
 */
data class OrgCreateGroup(


        /**
         * 环信群id
         */
        var hx_group_id: String?,

        /**
         * 群名称
         */
        var groupname: String?,

        /**
         * 群的头像
         */
        var avatar_group: String?
)
