/*
 * Spreads a group member's rank to the group. The sender saves the rank locally and sends a CMD
 * message carrying the group id, nickname, rank text and user id. Only after that send succeeds
 * does it store a local text notice flagged is_group_rank_msg. The receiver reads the same
 * attribute keys from the incoming CMD message, saves the rank when a user id is present, and
 * stores a matching received-direction notice. The key strings on the two sides must stay
 * identical.
 */
package com.elvedor.android.im.widget;

import android.text.TextUtils;

import com.elvedor.android.im.easeui.EaseRealmHelper;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMCmdMessageBody;
import com.hyphenate.chat.EMMessage;

import java.util.UUID;

public class GroupRankUtil {

    public static void sendGroupRankAckMessage(String senderId, String hx_group_id, String userGroupNickname, String rankContent, String hx_user_id, EMCallBack callBack) {

        //保存群成员等级信息
        EaseRealmHelper.updateEaseUserGroupRank(hx_group_id, hx_user_id, rankContent);

        // The rank is written to the local database before sending, so it stays stored even when
        // the send later fails and onError is reported.
        EMMessage cmd_message = EMMessage.createSendMessage(EMMessage.Type.CMD);
        cmd_message.setChatType(EMMessage.ChatType.GroupChat);
        EMCmdMessageBody cmdBody = new EMCmdMessageBody("refresh_group_rank_action");
        cmd_message.addBody(cmdBody);
        cmd_message.setTo(hx_group_id);
        cmd_message.setAttribute("message_extra_hx_group_id", hx_group_id);
        cmd_message.setAttribute("message_extra_user_group_nickname", userGroupNickname);
        cmd_message.setAttribute("extra_rank_content", rankContent);
        cmd_message.setAttribute("message_extra_hx_user_id", hx_user_id);
        cmd_message.setMessageStatusCallback(new EMCallBack() {

            @Override
            public void onSuccess() {
                // The "content" body is a placeholder; the notice is recognised by
                // is_group_rank_msg and carries its data in attributes. Copying the CMD message's
                // time places it where the send happened, and it is stored as already read and
                // sent by senderId.
                EMMessage message = EMMessage.createTxtSendMessage("content", hx_group_id);
                message.setChatType(EMMessage.ChatType.GroupChat);
                message.setFrom(senderId);
                message.setTo(hx_group_id);
                message.setMsgId(UUID.randomUUID().toString());
                message.setMsgTime(cmd_message.getMsgTime());
                message.setUnread(false);
                message.setDirection(EMMessage.Direct.SEND);
                message.setAttribute("is_group_rank_msg", true);
                message.setAttribute("message_extra_user_group_nickname", userGroupNickname);
                message.setAttribute("extra_rank_content", rankContent);
                message.setAttribute("message_extra_hx_user_id", hx_user_id);
                EMClient.getInstance().chatManager().saveMessage(message);

                // The caller's callback fires only after the local notice is saved. A failed send
                // goes straight to onError, and no notice is stored.
                callBack.onSuccess();
            }

            @Override
            public void onError(int i, String s) {
                callBack.onError(i, s);

            }

            @Override
            public void onProgress(int i, String s) {

            }
        });
        // Sending is asynchronous: this method returns at once, and the outcome arrives through
        // the status callback set above.
        EMClient.getInstance().chatManager().sendMessage(cmd_message);
    }

    /**
     * The rank is saved only when a user id is present, but the notice is stored in every case.
     * Each missing attribute defaults to an empty string. Unlike the sender's copy, this notice
     * does not carry message_extra_hx_user_id.
     */
    public static void receiveGroupRankAckMessage(EMMessage cmdMessage) {
        String userGroupNickname = cmdMessage.getStringAttribute("message_extra_user_group_nickname", "");
        String rankContent = cmdMessage.getStringAttribute("extra_rank_content", "");
        String hx_group_id = cmdMessage.getStringAttribute("message_extra_hx_group_id", "");
        String hx_user_id = cmdMessage.getStringAttribute("message_extra_hx_user_id", "");

        //等级信息存库
        if (!TextUtils.isEmpty(hx_user_id)) {
            EaseRealmHelper.updateEaseUserGroupRank(hx_group_id, hx_user_id, rankContent);
        }

        EMMessage message = EMMessage.createTxtSendMessage("content", hx_group_id);
        message.setChatType(EMMessage.ChatType.GroupChat);
        message.setFrom(cmdMessage.getFrom());

        // With no group id, the notice falls back to the CMD message's own recipient as its
        // conversation.
        if (TextUtils.isEmpty(hx_group_id))
            message.setTo(cmdMessage.getTo()); //IM私聊
        else
            message.setTo(hx_group_id); //群聊

        message.setMsgId(UUID.randomUUID().toString());
        message.setMsgTime(cmdMessage.getMsgTime());
        message.setDirection(EMMessage.Direct.RECEIVE);
        message.setUnread(false);
        message.setAttribute("is_group_rank_msg", true);
        message.setAttribute("message_extra_user_group_nickname", userGroupNickname);
        message.setAttribute("extra_rank_content", rankContent);
        EMClient.getInstance().chatManager().saveMessage(message);
    }
}
