/*
 * Defines the event types passed over the event bus. Each nested class is one kind of event, so
 * subscribers tell events apart by class and read their payload from its constructor properties.
 * Classes with no properties carry no data and only signal that something happened, such as a
 * change to groups or contacts or a need to refresh the big-expression list.
 */
package com.elvedor.android.im.event

import android.content.Intent

import com.elvedor.android.im.easeui.domain.EaseEmojiconGroup

/**
 * 总线事件
 */
class IMBusEvent{
    /**
     * 接收到 广播消息 的action
     */
    class RECEIVE_NEW_CMD_MSG_ACTION
    class RECEIVE_NEW_MSG_ACTION
    class ReceiveOrgFreezeEvent(val hx_group_id: String)

    class CREATE_EXPR_GROUP_ACTION(val newEmojiconGroup: EaseEmojiconGroup)


    class SORT_EXPR_GROUP_ACION
    class RENAME_EXPR_GROUP_ACTION
    class DEL_EXPR_GROUP_ACTION

    class DEL_EXPRS_ACTION

    /**
     * The whole Intent is forwarded, so subscribers read the red packet details from its extras.
     */
    class SEND_RED_PACKET_ACTION(val data: Intent)

    class SEND_GROUP_RANK_ACTION(
            val hx_group_id: String,
            val userGroupNickname: String,
            val userHxUserId: String,
            val groupRank: String
    )

    class SEND_GROUP_ROLE_CHANGE_ACTION(
            val hx_group_id: String,
            val hx_user_id: String,
            val userGroupNickname: String,
            val roleChangeContent: String,
            val roleChangeType: String
    )

    /**
     * The mutable flag tells subscribers which mute state to apply to the conversation with this
     * group id.
     */
    class SEND_MUTE_CONVERSATION_ACTION(
            val hx_group_id: String,
            val mutable: Boolean,
    )

    class ACTION_GROUP_CHANAGED
    class ACTION_CONTACT_CHANAGED

    /**
     * 更新大表情
     */
    class REFRESH_BIG_EXPR_ACTION


    /**
     * 发送 人工客服消息
     */
    class ACTION_ROBOT_MESSAGE(val hx_group_id: String)


    /**
     * 发送 举报组织 action
     */
    class ACTION_GROUP_REPORT(val hx_group_id: String)


    class REFRESH_GROUP_NAME_EVENT(
            val hx_group_id: String,
            val newGroupName: String,
    )
}
