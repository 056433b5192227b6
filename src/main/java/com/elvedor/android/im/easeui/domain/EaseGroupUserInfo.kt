/*
 * Realm record of one user's details within one group, with denormalised group name and avatar. It
 * is keyed by uuid, so the same user gets a separate row in each group. uuid defaults to empty
 * text and is not derived here; generateUuid in EaseEntity builds it. copyFromMsgAttr updates the
 * descriptive fields.
 */
package com.elvedor.android.im.easeui.domain

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * 每个群中的用户详情
 */
open class EaseGroupUserInfo : RealmObject() {

    /**
     * 环信群id + hx_user_id
     */
    @PrimaryKey
    var uuid: String = ""

    /**
     * [变更时间]当前毫秒时间戳
     */
    var change_time: Long = 0


    /**
     * 聊天的环信id
     */
    var hx_user_id: String? = null

    /**
     * 真实的用户ID
     */
    var user_id: String? = null

    /**
     * [用户头像地址]
     */
    var userAvatar: String? = null

    /**
     * [昵称]
     */
    var userGroupNickname: String? = null

    /**
     * [等级]
     */
    var userGroupRank: String? = null

    /**
     * [成员角色] <br>
     * 1 -> 群主 <br>
     * 2 -> 管理员 <br>
     * 3 -> 普通成员 <br>
     */
    var user_role: String? = null

    /**
     * 环信群id
     */
    var hx_group_id: String = ""

    /**
     * 群名称
     */
    var groupname: String? = null

    /**
     * 群头像
     */
    var avatar_group: String? = null

    /**
     * Prints all eleven fields. Only the two non-null ids are quoted, and the nullable fields
     * print null when unset.
     */
    override fun toString(): String {
        return "EaseGroupUserInfo(uuid='$uuid', change_time=$change_time, hx_user_id=$hx_user_id, user_id=$user_id, userAvatar=$userAvatar, userGroupNickname=$userGroupNickname, userGroupRank=$userGroupRank, user_role=$user_role, hx_group_id='$hx_group_id', groupname=$groupname, avatar_group=$avatar_group)"
    }


}
