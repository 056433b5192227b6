/*
 * Extension helpers for group-member and user commodity records. They build the member key from
 * the group and user ids and read the member's role code. copyFromMsgAttr merges member fields
 * carried by a message into a stored record and reports whether anything changed, so a caller can
 * skip writing when it returns false. The commodity helpers decide from expiry times whether a
 * decoration is still in effect.
 */
package com.elvedor.android.im.easeui.domain

import com.elvedor.android.commonres.UserActiveStoreUtil
import com.elvedor.android.commonsdk.util.APIDataHelper

/**
 * Builds the EaseGroupUserInfo key as group id, underscore, user id: group "g1" and user "u9" give
 * "g1_u9". A null hx_user_id is written into the key as the text "null".
 */
fun EaseGroupUserInfo.generateUuid(): String {
    return "${this.hx_group_id}_${this.hx_user_id}"
}

/**
 * Uses the same key format as generateUuid for callers that hold only the two ids. The two formats
 * must stay identical, or lookups by key will miss.
 */
fun formatEaseGroupUserInfoUUID(hx_group_id: String, hx_user_id: String): String {
    return "${hx_group_id}_${hx_user_id}"
}

/**
 * 是否在im群聊中是群主
 */
fun EaseGroupUserInfo.isOwner(): Boolean = "1" == this.user_role

/**
 * 是否在im群聊中是管理
 */
fun EaseGroupUserInfo.isManager(): Boolean = "2" == this.user_role

/**
 * 是否在im群聊中是成员
 */
fun EaseGroupUserInfo.isMember(): Boolean = "3" == this.user_role

/**
 * 从消息扩展属性更新群用户信息
 * @return 是否有更新
 */
fun EaseGroupUserInfo.copyFromMsgAttr(msgAttrUserInfo: EaseGroupUserInfo): Boolean {
    // Each block below passes both sides through the same getNonNullString call and compares them
    // in that form. A mismatch overwrites this record's field with the message's value and sets
    // this flag.
    var needUpdate = false
    // Here .let only binds the value to it and does not skip nulls, so a field missing from the
    // message still goes through the comparison.
    msgAttrUserInfo.userGroupNickname.let {
        val inputValue = APIDataHelper.getNonNullString(it, "")

        val currentValue = APIDataHelper.getNonNullString(this.userGroupNickname, "")
        if (currentValue != inputValue) {
            this.userGroupNickname = inputValue
            needUpdate = true
        }
    }
    msgAttrUserInfo.userGroupRank.let {
        val inputValue = APIDataHelper.getNonNullString(it, "")

        val currentValue = APIDataHelper.getNonNullString(this.userGroupRank, "")
        if (currentValue != inputValue) {
            this.userGroupRank = inputValue
            needUpdate = true
        }
    }
    // The role code read by isOwner, isManager and isMember is replaced here too, so a role change
    // carried in a message is picked up.
    msgAttrUserInfo.user_role.let {
        val inputValue = APIDataHelper.getNonNullString(it, "")

        val currentValue = APIDataHelper.getNonNullString(this.user_role, "")
        if (currentValue != inputValue) {
            this.user_role = inputValue
            needUpdate = true
        }
    }
    msgAttrUserInfo.userAvatar.let {
        val inputValue = APIDataHelper.getNonNullString(it, "")

        val currentValue = APIDataHelper.getNonNullString(this.userAvatar, "")
        if (currentValue != inputValue) {
            this.userAvatar = inputValue
            needUpdate = true
        }
    }
    msgAttrUserInfo.groupname.let {
        val inputValue = APIDataHelper.getNonNullString(it, "")

        val currentValue = APIDataHelper.getNonNullString(this.groupname, "")
        if (currentValue != inputValue) {
            this.groupname = inputValue
            needUpdate = true
        }
    }
    msgAttrUserInfo.avatar_group.let {
        val inputValue = APIDataHelper.getNonNullString(it, "")

        val currentValue = APIDataHelper.getNonNullString(this.avatar_group, "")
        if (currentValue != inputValue) {
            this.avatar_group = inputValue
            needUpdate = true
        }
    }
    // hx_user_id, hx_group_id, uuid and change_time are never copied, so the record keeps its key.
    msgAttrUserInfo.user_id.let {
        val inputValue = APIDataHelper.getNonNullString(it, "")

        val currentValue = APIDataHelper.getNonNullString(this.user_id, "")
        if (currentValue != inputValue) {
            this.user_id = inputValue
            needUpdate = true
        }
    }
    // True when at least one of the seven compared fields differed.
    return needUpdate
}

/**
 * 获取生效的头像框
 * 如果过期了则返回空串
 */
fun EaseUserCommodityInfo.getActiveAvatarBox(): String {
    // A permanent box stays in effect whatever its expiry time, so this check must come before the
    // time comparison.
    if (UserActiveStoreUtil.isPermanent(avatarBoxExpiredTime)) {
        return avatar_box.orEmpty()
    }

    // A null expiry time reads as 0, which is in the past, so a non-permanent box without an
    // expiry time gives empty text.
    if (System.currentTimeMillis() > (avatarBoxExpiredTime ?: 0L)) {
        return ""
    }

    return avatar_box.orEmpty()
}

/**
 * 获取生效的彩色昵称
 * 如果过期了则返回空串
 */
fun EaseUserCommodityInfo.getActiveColorfulNick(): String {
    if (UserActiveStoreUtil.isPermanent(colorfulNickExpiredTime)) {
        return colorful_nick.orEmpty()
    }

    // Follows the avatar box rules: permanent first, then a null expiry reads as 0 and counts as
    // expired.
    if (System.currentTimeMillis() > (colorfulNickExpiredTime ?: 0L)) {
        return ""
    }

    return colorful_nick.orEmpty()
}

/**
 * 检查聊天气泡是否过期
 * true : 过期，聊天气泡对方已过期
 */
fun EaseUserCommodityInfo.isChatBubbleExpired(): Boolean {
    // Inverts the sense of the two getters: true means expired. A permanent bubble is never
    // expired, and a null expiry time counts as expired.
    if (UserActiveStoreUtil.isPermanent(this.chatBubbleExpiredTime)) {
        return false
    }

    return System.currentTimeMillis() > (this.chatBubbleExpiredTime
            ?: 0L)
}
