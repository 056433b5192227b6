/*
 * The sender's side applies the mute flag and stores the notice only after the SDK reports that
 * the command was sent, and then calls the caller's callback. On failure it only passes the error
 * on. The receiving side reads the same two attributes from an incoming command and goes through
 * the same saveNotice path with the RECEIVE direction. Both sides therefore end up with the same
 * flag and a matching notice.
 */
package com.elvedor.android.im.easeui.utils;

import com.elvedor.android.im.easeui.EaseConstant;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMCmdMessageBody;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;

import java.util.UUID;

/**
 * Whole-group mute: the group CMD "refresh_mute_conversation_action" tells every member that the
 * group was muted or unmuted; sender and receivers set the conversation's mute flag and keep a
 * local notice (is_mute_conversation_msg) in the group chat.
 */
public class EaseMuteConversationUtil {

    public static void sendMuteConversationMessage(String hx_group_id, boolean mutable, EMCallBack callBack) {
        EMMessage cmdMessage = EMMessage.createSendMessage(EMMessage.Type.CMD);
        cmdMessage.setChatType(EMMessage.ChatType.GroupChat);
        cmdMessage.addBody(new EMCmdMessageBody(EaseConstant.CMD_REFRESH_MUTE_CONVERSATION_ACTION));
        cmdMessage.setTo(hx_group_id);
        // The group id also travels as an attribute. The receiver reads it first and falls back to
        // the message's recipient when the attribute is absent.
        cmdMessage.setAttribute("message_extra_hx_group_id", hx_group_id);
        cmdMessage.setAttribute(EaseConstant.MESSAGE_EXTRA_MUTE_CONVERSATION, mutable);
        cmdMessage.setMessageStatusCallback(new EMCallBack() {
            @Override
            public void onSuccess() {
                // The sender id and time are read after the send, so the notice carries the values
                // the SDK gave the command. callBack is called without a null check, so it must
                // not be null.
                saveNotice(hx_group_id, cmdMessage.getFrom(), cmdMessage.getMsgTime(), mutable, EMMessage.Direct.SEND);
                callBack.onSuccess();
            }

            @Override
            public void onError(int code, String error) {
                // On failure the mute flag is left as it was and no notice is saved.
                callBack.onError(code, error);
            }

            @Override
            public void onProgress(int progress, String status) {
            }
        });
        EMClient.getInstance().chatManager().sendMessage(cmdMessage);
    }

    public static void receiveMuteConversationMessage(EMMessage cmdMessage) {
        String hx_group_id = cmdMessage.getStringAttribute("message_extra_hx_group_id", cmdMessage.getTo());
        // A command without the flag attribute reads as false, so it unmutes the conversation.
        boolean mutable = cmdMessage.getBooleanAttribute(EaseConstant.MESSAGE_EXTRA_MUTE_CONVERSATION, false);
        saveNotice(hx_group_id, cmdMessage.getFrom(), cmdMessage.getMsgTime(), mutable, EMMessage.Direct.RECEIVE);
    }

    private static void saveNotice(String hx_group_id, String from, long msgTime, boolean mutable, EMMessage.Direct direct) {
        EMConversation conversation = EMClient.getInstance().chatManager()
                .getConversation(hx_group_id, EMConversation.EMConversationType.GroupChat, true);
        if (mutable) {
            EaseCommonUtils.setConversationToMute(conversation);
        } else {
            EaseCommonUtils.unsetConversationToMute(conversation);
        }
        // The notice is a text message saved only locally and recognised by its mute-notice
        // attribute. A fresh UUID keeps repeated notices distinct. Setting unread to false and the
        // status to SUCCESS keeps it out of the unread count and away from the pending state.
        EMMessage message = EMMessage.createTxtSendMessage("content", hx_group_id);
        message.setChatType(EMMessage.ChatType.GroupChat);
        message.setFrom(from);
        message.setTo(hx_group_id);
        message.setMsgId(UUID.randomUUID().toString());
        message.setMsgTime(msgTime);
        message.setDirection(direct);
        message.setUnread(false);
        message.setStatus(EMMessage.Status.SUCCESS);
        message.setAttribute(EaseConstant.MESSAGE_ATTR_IS_MUTE_CONVERSATION_MESSAGE, true);
        message.setAttribute(EaseConstant.MESSAGE_EXTRA_MUTE_CONVERSATION, mutable);
        EMClient.getInstance().chatManager().saveMessage(message);
    }
}
