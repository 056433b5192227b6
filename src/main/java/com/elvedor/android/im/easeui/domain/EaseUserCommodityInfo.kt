/*
 * Holds the decoration settings that Realm stores for one chat user: an avatar frame, a coloured
 * nickname, and send and receive bubble images (with separate iOS images) and colours. Each of the
 * three groups has its own expiry timestamp. The primary key lets Realm keep at most one object
 * for each hx_user_id.
 */
package com.elvedor.android.im.easeui.domain

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * The PropertyName suppression allows the snake_case names. Realm needs an open class with a
 * no-argument constructor, and the default value on every parameter provides that constructor.
 */
@Suppress("PropertyName")
open class EaseUserCommodityInfo(
        /* 环信id, 用来做主键*/
        @PrimaryKey
        var hx_user_id: String? = null,
        /* 头像外框 */
        var avatar_box: String? = null,
        /* 头像外框过期时间 */
        var avatarBoxExpiredTime: Long? = null,
        /* 彩虹昵称 */
        var colorful_nick: String? = null,
        /* 彩虹昵称过期时间 */
        var colorfulNickExpiredTime: Long? = null,
        /* 自己会话的气泡图片 */
        var chat_send_bubble_image: String? = null,
        /* 自己会话的气泡图片_iOS */
        var chat_send_bubble_image_ios: String? = null,
        /* 自己会话的气泡颜色 */
        var chat_send_bubble_color: String? = null,
        /* 他人会话的气泡图片 */
        var chat_receive_bubble_image: String? = null,
        /* 他人会话的气泡图片_iOS */
        var chat_receive_bubble_image_ios: String? = null,
        /* 他人会话的气泡颜色*/
        var chat_receive_bubble_color: String? = null,
        /* 会话气泡过期时间 */
        var chatBubbleExpiredTime: Long? = null
) : RealmObject() {
    /**
     * Builds a string from all twelve properties in declaration order, so null values appear as
     * the text "null".
     */
    override fun toString(): String {
        return "EaseUserCommodityInfo(hx_user_id=$hx_user_id, avatar_box=$avatar_box, avatarBoxExpiredTime=$avatarBoxExpiredTime, colorful_nick=$colorful_nick, colorfulNickExpiredTime=$colorfulNickExpiredTime, chat_send_bubble_image=$chat_send_bubble_image, chat_send_bubble_image_ios=$chat_send_bubble_image_ios, chat_send_bubble_color=$chat_send_bubble_color, chat_receive_bubble_image=$chat_receive_bubble_image, chat_receive_bubble_image_ios=$chat_receive_bubble_image_ios, chat_receive_bubble_color=$chat_receive_bubble_color, chatBubbleExpiredTime=$chatBubbleExpiredTime)"
    }
}
