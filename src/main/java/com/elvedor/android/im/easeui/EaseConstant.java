/*
 * Public static final constants shared across the UI library: intent extra keys, message attribute
 * keys, command action strings, chat type codes, and size and time limits. Every member is a
 * compile-time constant, so Java inlines the values into the code that reads them. Changing one
 * therefore means recompiling that code, not just this class.
 */
package com.elvedor.android.im.easeui;

public class EaseConstant {

    public static final String EXTRA_CHAT_TYPE = "chatType";
    public static final String EXTRA_USER_ID = "userId";
    public static final String EXTRA_CHAT_HISTORY_MSG_ID = "extra_chat_history_msg_id";
    public static final String EXTRA_GROUP_RANK_CONTENT = "extra_rank_content";
    //环信消息扩展字段
    public static final String MESSAGE_ATTR_EXTENSION = "IM_MESSAGE_ATTR_EXTENSION";
    public static final String MESSAGE_ATTR_EXPRESSION_PATH = "em_expression_path";
    /**
     * 环信message是否是大表情
     */
    public static final String MESSAGE_ATTR_IS_BIG_EXPRESSION = "em_is_big_expression";
    public static final String MESSAGE_ATTR_IS_VIDEO_CALL = "is_video_call";
    public static final String MESSAGE_ATTR_IS_VOICE_CALL = "is_voice_call";
    /**
     * The role-change flag key works with the two keys at 42 and 43, which hold the change type
     * and its content.
     */
    public static final String MESSAGE_ATTR_IS_ROLE_CHANGE_MESSAGE = "is_role_change_msg";
    public static final String MESSAGE_ATTR_IS_GROUP_RANK_ACK_MESSAGE = "is_group_rank_msg";
    public static final String MESSAGE_ATTR_ROLE_CHANGE_TYPE = "message_extra_role_change_type";
    public static final String MESSAGE_ATTR_ROLE_CHANGE_CONTENT = "message_extra_role_change_content";
    public static final String MESSAGE_EXTRA_HX_GROUP_ID = "message_extra_hx_group_id";
    public static final String MESSAGE_EXTRA_HX_GROUP_AVATAR = "message_extra_hx_group_avatar";
    public static final String MESSAGE_EXTRA_HX_USER_ID = "message_extra_hx_user_id";
    public static final String MESSAGE_EXTRA_HX_GROUP_NAME = "message_extra_hx_group_name";
    public static final String MESSAGE_EXTRA_ANNOUNCEMENT_CONTENT = "message_extra_announcement_content";
    public static final String MESSAGE_EXTRA_USER_GROUP_NICKNAME = "message_extra_user_group_nickname";
    public static final String MESSAGE_EXTRA_MUTE_CONVERSATION = "message_extra_mute_conversation";
    public static final String MESSAGE_ATTR_IS_MUTE_CONVERSATION_MESSAGE = "is_mute_conversation_msg";
    public static final String MESSAGE_TYPE_RECALL = "message_recall";
    /**
     * The CMD_ names do not always match their values. For example,
     * CMD_SPREAD_NEW_USER_COME_IN_ACTION holds "refresh_new_user_come_in_action", so a search by
     * value finds it under a different name. All seven values are distinct, so equals checks can
     * tell the actions apart.
     */
    public static final String CMD_SEND_GROUP_TO_NEW_USER_ACTION = "send_group_to_new_user_in_action";
    public static final String CMD_SPREAD_NEW_USER_COME_IN_ACTION = "refresh_new_user_come_in_action";
    public static final String CMD_REFRESH_GROUP_ANNOUNCEMENT_ACTION = "refresh_group_announcement_action";
    public static final String CMD_REFRESH_GROUP_REPORT_ACTION = "refresh_group_report_action";
    public static final String CMD_REFRESH_GROUP_RANK_ACTION = "refresh_group_rank_action";
    public static final String CMD_REFRESH_MUTE_CONVERSATION_ACTION = "refresh_mute_conversation_action";
    public static final String CMD_REFRESH_ROLE_CHANGE_ACTION = "refresh_role_change_action";
    /**
     * A page holds 50 messages.
     */
    public static final int CHAT_PAGE_SIZE = 50;
    public static final String EXTRA_RED_PACKET_SENDER_AVATAR = "extra_red_packet_sender_avatar";
    public static final String EXTRA_RED_PACKET_SENDER_NAME = "extra_red_packet_sender_name";
    public static final String EXTRA_RP_RED_PACKET_OPENED = "is_red_packet_opened";
    public static final String EXTRA_RP_RED_PACKET_EXPIRED = "is_red_packet_expired";
    public static final String DEFAULT_ROBOT_NAME = "\u7784\u5c0f\u4e8c";
    public static final String DEFAULT_ROBOT_BASE64_NAME = "556E5bCP5LqM";
    /**
     * This value carries the @ sign, while MESSAGE_ATTR_VALUE_AT_MSG_ALL at 69 is the bare "ALL".
     * The two strings never compare equal, so they cannot stand in for each other.
     */
    public static final String AT_ALL_CONTENT = "@ALL";
    public static final String MESSAGE_ATTR_AT_MSG = "em_at_list";
    public static final String MESSAGE_ATTR_VALUE_AT_MSG_ALL = "ALL";
    public static final String IM_LOG_TAG = "im_log";
    /**
     * The three chat type codes are 1, 2 and 3. A value of 0 or any other number matches none of
     * them.
     */
    public static final int CHATTYPE_SINGLE = 1;
    public static final int CHATTYPE_GROUP = 2;
    public static final int CHATTYPE_CHATROOM = 3;
    /**
     * 25 * 1024 * 1024 = 26,214,400 bytes, which fits well within int range.
     */
    public static final int DEFAULT_MAX_VIDEO_SIZE = 25 * 1024 * 1024; // 25M
    public static final int DEFAULT_MAX_AUDIO_TIME_SECOND = 60;// 60s
    /**
     * 9000 seconds is 150 minutes, against the 60-second cap for audio on the line above.
     */
    public static final int DEFAULT_MAX_VIDEO_TIME_SECOND = 9000;
    public static final int DEFAULT_MAX_BIG_EXPRESSION_COUNT = 100;
    /**
     * 1024 * 100 = 102,400 bytes, or 100 KiB. It is a byte size, separate from the count caps of
     * 100 and 10 around it.
     */
    public static final int DEFAULT_MAX_BIG_EXPRESSION_SIZE = 1024 * 100;
    public static final int DEFAULT_MAX_BIG_EXPRESSION_GROUP_COUNT = 10;
}
