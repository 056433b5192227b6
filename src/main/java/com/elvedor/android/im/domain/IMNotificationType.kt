package com.elvedor.android.im.domain

import com.elvedor.android.im.R
import com.elvedor.android.im.easeui.controller.EaseUI
import com.hyphenate.chat.EMMessage
import io.galvafen.library.mvp.util.UIUtils

/**
 * The kinds of system notice the backend sends as single-chat IM messages. A notice carries its kind
 * in the attribute "notification_type" (the value of one of these constants) and, where it concerns
 * a group or a user, "hx_group_id", "hx_user_id" and "user_nickname".
 */
enum class IMNotificationType(val value: String, private val icon: Int, private val title: Int) {
    ORG("org", R.drawable.im_notification_org, R.string.im_notification_org),
    ORG_APPLIER("org_applier", R.drawable.im_notification_org_applier, R.string.im_notification_org_applier),
    FREEZE("freeze", R.drawable.im_notification_freeze, R.string.im_notification_freeze),
    SHOP("shop", R.drawable.im_notification_shop, R.string.im_notification_shop),
    FRIEND("friend", R.drawable.im_notification_friend, R.string.im_notification_friend),
    Withdraw("withdraw", R.drawable.im_notification_withdraw, R.string.im_notification_withdraw),
    Refund("refund", R.drawable.im_notification_refund, R.string.im_notification_refund),
    SYS("sys", R.drawable.im_notification_sys, R.string.im_notification_sys),
    Upgrade("upgrade", R.drawable.im_notification_upgrade, R.string.im_notification_upgrade);

    fun messageNotificationIcon(): Int = icon

    fun messageNotificationTitle(): String = UIUtils.getString(title)

    companion object {
        const val ATTR_NOTIFICATION_TYPE = "notification_type"

        /** The kind of a notice, or null for a message that is none. */
        @JvmStatic
        fun parseValueToNotificationType(message: EMMessage?): IMNotificationType? {
            val value = message?.getStringAttribute(ATTR_NOTIFICATION_TYPE, null) ?: return null
            return values().firstOrNull { it.value == value }
        }

        @JvmStatic
        fun parseHxGroupIdFromNotification(message: EMMessage): String = message.getStringAttribute("hx_group_id", "")

        @JvmStatic
        fun parseHxUserIdFromNotification(message: EMMessage): String = message.getStringAttribute("hx_user_id", "")

        @JvmStatic
        fun parseUserNicknameFromNotification(message: EMMessage): String = message.getStringAttribute("user_nickname", "")

        /**
         * Tells the user a notice arrived (tone, vibration, and a status-bar notification while the
         * app is in the background), unless the group it concerns is the chat on screen.
         */
        @JvmStatic
        fun notifyIMCustomNotification(type: IMNotificationType, hxGroupId: String, message: EMMessage) {
            val notifier = EaseUI.getInstance().notifier
            if (hxGroupId.isNotEmpty() && hxGroupId == notifier.activeConversationId) {
                return
            }
            notifier.onNewMsg(message)
        }
    }
}
