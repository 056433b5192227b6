/*
 * Announces a new group announcement. The sender sends a CMD message with the group id and a fixed
 * notice text. Once the send succeeds, it stores that text locally as a received message from a
 * fixed sender id and posts an ACTION_ROBOT_MESSAGE bus event for the group. A receiver turns the
 * incoming CMD message into the same kind of stored notice, tagged with em_at_list "ALL". onError
 * does nothing, so a failed send produces neither a local notice nor an event.
 */
package com.elvedor.android.im.widget;

import android.text.TextUtils;

import com.elvedor.android.commonsdk.event.BusProvider;
import com.elvedor.android.im.event.IMBusEvent;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMCmdMessageBody;
import com.hyphenate.chat.EMMessage;

import java.util.UUID;

public class NotifyGroupAnnouncementChangUtil {

    public static void sendGroupAnnouncementAckMessage(final String hx_group_id) {
        EMMessage cmd_message = EMMessage.createSendMessage(EMMessage.Type.CMD);
        cmd_message.setChatType(EMMessage.ChatType.GroupChat);
        EMCmdMessageBody cmdBody = new EMCmdMessageBody("refresh_group_announcement_action");
        cmd_message.addBody(cmdBody);
        cmd_message.setTo(hx_group_id);
        cmd_message.setAttribute("message_extra_hx_group_id", hx_group_id);
        // The notice text travels in this attribute, so receivers display exactly what the sender
        // put here.
        cmd_message.setAttribute("message_extra_announcement_content", "@ALL \u9996\u9886\u53d1\u5e03\u4e86\u65b0\u516c\u544a\uff0c\u8bf7\u6ce8\u610f\u67e5\u770b\uff01");
        cmd_message.setMessageStatusCallback(new EMCallBack() {

            @Override
            public void onSuccess() {
                // The local copy uses the RECEIVE direction and the fixed sender id rather than
                // the current user, so the sender's copy matches what receivers store. Its text
                // must equal the attribute above to keep both sides alike.
                EMMessage message = EMMessage.createTxtSendMessage("@ALL \u9996\u9886\u53d1\u5e03\u4e86\u65b0\u516c\u544a\uff0c\u8bf7\u6ce8\u610f\u67e5\u770b\uff01", hx_group_id);
                message.setChatType(EMMessage.ChatType.GroupChat);
                message.setFrom("556E5bCP5LqM");
                message.setTo(hx_group_id);
                message.setMsgId(UUID.randomUUID().toString());
                message.setMsgTime(cmd_message.getMsgTime());
                message.setUnread(false);
                message.setDirection(EMMessage.Direct.RECEIVE);
                EMClient.getInstance().chatManager().saveMessage(message);

                //发送通知
                BusProvider.getInstance().post(new IMBusEvent.ACTION_ROBOT_MESSAGE(hx_group_id));
            }

            @Override
            public void onError(int i, String s) {

            }

            @Override
            public void onProgress(int i, String s) {

            }
        });
        EMClient.getInstance().chatManager().sendMessage(cmd_message);
    }

    public static void receiveGroupAnnouncementAckMessage(EMMessage cmdMessage) {
        String announcementMsgContent = cmdMessage.getStringAttribute("message_extra_announcement_content", "");
        String hx_group_id = cmdMessage.getStringAttribute("message_extra_hx_group_id", "");

        // The body is the transmitted announcement text, or an empty string when the attribute is
        // absent.
        EMMessage message = EMMessage.createTxtSendMessage(announcementMsgContent, hx_group_id);
        message.setChatType(EMMessage.ChatType.GroupChat);
        message.setFrom("556E5bCP5LqM");

        if (TextUtils.isEmpty(hx_group_id))
            message.setTo(cmdMessage.getTo()); //IM私聊
        else
            message.setTo(hx_group_id); //群聊

        message.setMsgId(UUID.randomUUID().toString());
        message.setMsgTime(cmdMessage.getMsgTime());
        message.setDirection(EMMessage.Direct.RECEIVE);
        message.setUnread(false);
        // em_at_list set to "ALL" is the attribute EaseUI reads for a mention of everyone. Only
        // the receiver's copy carries it; the sender's local copy does not.
        message.setAttribute("em_at_list", "ALL");
        EMClient.getInstance().chatManager().saveMessage(message);
    }
}
