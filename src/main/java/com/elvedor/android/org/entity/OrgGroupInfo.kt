package com.elvedor.android.org.entity

/**
 * 群的属性
 */
data class OrgGroupInfo(
        /**
         * 群的名称
         */
        var groupname: String?,

        /**
         * 群的头像
         */
        var avatar_group: String?,

        /**
         * 群名称格式
         */
        var nick_format: String?,


        /**
         * 群标识
         */
        var code: String?,

        /**
         * 群描述
         */
        var description: String?,

        /**
         * 群公告
         */
        var call_board: String?,

        /**
         * 群等级
         */
        var rank: String?,

        /**
         * 成员名称
         */
        var member_name: String?,

        /**
         * 成员规模
         */
        var member_count: Int?,

        /**
         * 群主
         */
        var is_owner: Int?,
        /**
         * 群管
         */
        var is_admin:Int?
)
