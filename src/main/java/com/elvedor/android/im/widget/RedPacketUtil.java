/*
 * Helpers for red-packet chat messages. createRPMessage turns the intent from a red-packet screen
 * into a text message whose attributes carry the packet id, greeting, type, special receiver and
 * skin images. openRedPacket reads those attributes back into a RedPacketInfo. Opening a packet is
 * reported by a one-to-one CMD message to the packet's sender and stored locally on success; the
 * receiving side stores a notice only on the sender's device. Opened and expired states are
 * boolean attributes on the message, persisted through updateMessage.
 */
package com.elvedor.android.im.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.elvedor.android.im.R;
import com.elvedor.android.im.easeui.domain.EaseGroupUserInfo;
import com.elvedor.android.im.easeui.redpacket.RedPacketInfo;
import com.elvedor.android.im.easeui.utils.EaseUserUtils;
import com.elvedor.android.im.easeui.widget.EaseChatMessageList;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMCmdMessageBody;
import com.hyphenate.chat.EMMessage;

import java.util.UUID;

public class RedPacketUtil {

    /**
     * Fills a RedPacketInfo for the current user opening the packet. The user's avatar and name
     * come from the group user info of the message's conversation. For a Member-type packet, the
     * designated receiver's avatar and name are added as well.
     */
    public static void openRedPacket(final FragmentActivity activity, final int chatType, final EMMessage message,
                                     final String toChatUsername,final EaseChatMessageList messageList) {

        ProgressDialog pd = new ProgressDialog(activity);
        pd.setCanceledOnTouchOutside(false);

        String currentUser = EMClient.getInstance().getCurrentUser();
        String recieverId = "";
        String redPacketId = message.getStringAttribute("ID", "");

        //获取头像
        EaseGroupUserInfo easeGroupUserInfo = EaseUserUtils.getUserInfo(message.conversationId(), EMClient.getInstance().getCurrentUser());
        // "none" marks an absent avatar URL. It stays "none" when the special receiver has no
        // stored avatar.
        String recieverOldAvatarURL = "none";
        String avatarURL;
        String toNickName;
        if (easeGroupUserInfo != null) {
            avatarURL = TextUtils.isEmpty(easeGroupUserInfo.getUserAvatar()) ? "none" : easeGroupUserInfo.getUserAvatar();
            // The display name falls back to hx_user_id when the group nickname is empty. With no
            // stored info at all, the current user's id is used as the name.
            toNickName = TextUtils.isEmpty(easeGroupUserInfo.getUserGroupNickname()) ? easeGroupUserInfo.getHx_user_id() : easeGroupUserInfo.getUserGroupNickname();
        } else {
            toNickName = currentUser;
            avatarURL = "none";
        }

        String redPacketType = message.getStringAttribute("money_type_special", "");
        String specialReceiverId = message.getStringAttribute("special_money_receiver_id", "");

        // Only a Member-type packet has a designated receiver. For it, recieverId holds the
        // receiver's group nickname, else their hx_user_id, else the raw special_money_receiver_id
        // when no info is stored.
        if (!TextUtils.isEmpty(redPacketType) && redPacketType.equals(RedPacketType.Member.messageRedPacketType())) {
            EaseGroupUserInfo receiverGroupUserInfo = EaseUserUtils.getUserInfo(message.conversationId(), specialReceiverId);
            if (receiverGroupUserInfo != null) {
                if (!TextUtils.isEmpty(receiverGroupUserInfo.getUserAvatar())) {
                    recieverOldAvatarURL = receiverGroupUserInfo.getUserAvatar();
                }
                recieverId = TextUtils.isEmpty(receiverGroupUserInfo.getUserGroupNickname()) ? receiverGroupUserInfo.getHx_user_id() : receiverGroupUserInfo.getUserGroupNickname();
            } else {
                recieverId = specialReceiverId;
            }
        }

        RedPacketInfo redPacketInfo = new RedPacketInfo();
        redPacketInfo.redPacketId = redPacketId;
        redPacketInfo.toAvatarUrl = avatarURL;
        redPacketInfo.toNickName = toNickName;
        // Stored as the strings "SEND" or "RECEIVE" through getMessageDirect.
        redPacketInfo.messageDirect = getMessageDirect(message);
        // toUserId is the current user, the one opening the packet.
        redPacketInfo.toUserId = currentUser;
        redPacketInfo.chatType = chatType;

        //专属红包：附带接收人信息
        if (redPacketType.equals(RedPacketType.Member.messageRedPacketType())) {
            // redPacketType defaults to "" rather than null, so the equals check guarding this
            // line cannot throw.
            redPacketInfo.specialAvatarUrl = recieverOldAvatarURL;
            redPacketInfo.specialNickname = recieverId;
        }
    }

    /**
     * The message text is the red-packet label in square brackets followed by the greeting. A null
     * greeting is appended as the text "null", per Java string concatenation.
     */
    public static EMMessage createRPMessage(Context context, Intent intent, String toChatUserName) {
        String content = intent.getStringExtra("money_greeting");
        String redPacketId = intent.getStringExtra("ID");
        String redPacketReceiverId = intent.getStringExtra("money_receiver_id");
        String redPacketType = intent.getStringExtra("red_packet_type");
        EMMessage redMessage = EMMessage.createTxtSendMessage("[" + context.getResources().getString(R.string.imq_red_packet) + "]" + content, toChatUserName);
        redMessage.setAttribute("is_money_msg", true);
        redMessage.setAttribute("money_sponsor_name", context.getResources().getString(R.string.imq_red_packet));
        redMessage.setAttribute("money_greeting", content);
        redMessage.setAttribute("ID", redPacketId);
        redMessage.setAttribute("money_type_special", redPacketType);
        redMessage.setAttribute("special_money_receiver_id", redPacketReceiverId);

        //红包皮肤图片
        redMessage.setAttribute("config_rp_skin_send_image", intent.getStringExtra("config_rp_skin_send_image"));
        // The skin image URLs are copied straight from the intent extras. Any that are absent are
        // stored as null values.
        redMessage.setAttribute("config_rp_skin_excrete_image", intent.getStringExtra("config_rp_skin_excrete_image"));
        redMessage.setAttribute("config_rp_skin_detail_image", intent.getStringExtra("config_rp_skin_detail_image"));
        // Every new packet starts unopened; setRedPacketOpened later flips this attribute.
        redMessage.setAttribute("is_red_packet_opened", false);

        return redMessage;
    }

    private static String getMessageDirect(EMMessage message) {
        // Any direction other than SEND, including null, maps to "RECEIVE".
        return message.direct() == EMMessage.Direct.SEND ? "SEND" : "RECEIVE";
    }


    /**
     * Reports that receiverId opened the packet in message. A one-to-one CMD message goes to the
     * packet's sender, carrying both ids and names and the packet's group taken from
     * message.getTo(). After a successful send, a notice of the opening is saved into that group's
     * local conversation and the caller's onSuccess fires. On failure, only onError is called.
     */
    public static void sendRedPacketAckMessage(EMMessage message, String sendId, String sendName, String receiverId, String receiverName, EMCallBack callBack) {
        EMMessage cmd_message = EMMessage.createSendMessage(EMMessage.Type.CMD);
        // The chat type is Chat, not GroupChat: the CMD message reaches sendId alone, and other
        // group members receive nothing.
        cmd_message.setChatType(EMMessage.ChatType.Chat);
        EMCmdMessageBody cmdBody = new EMCmdMessageBody("refresh_group_money_action");
        cmd_message.addBody(cmdBody);
        cmd_message.setTo(sendId);
        cmd_message.setAttribute("is_open_money_msg", true);
        cmd_message.setAttribute("money_sender", sendName);
        cmd_message.setAttribute("money_receiver", receiverName);
        cmd_message.setAttribute("money_sender_id", sendId);
        cmd_message.setAttribute("money_receiver_id", receiverId);
        cmd_message.setAttribute("money_from_group_id", message.getTo());
        cmd_message.setMessageStatusCallback(new EMCallBack() {

            @Override
            public void onSuccess() {
                // The local notice keeps the packet message's sender and group and uses the SEND
                // direction. It carries no money_receiver_id.
                EMMessage message2 = EMMessage.createTxtSendMessage("content", message.getTo());
                message2.setChatType(EMMessage.ChatType.GroupChat);
                message2.setFrom(message.getFrom());
                message2.setTo(message.getTo());
                message2.setMsgId(UUID.randomUUID().toString());
                message2.setMsgTime(cmd_message.getMsgTime());
                message2.setUnread(false);
                message2.setDirection(EMMessage.Direct.SEND);
                message2.setAttribute("is_open_money_msg", true);
                message2.setAttribute("money_sender", sendName);
                message2.setAttribute("money_receiver", receiverName);
                message2.setAttribute("money_sender_id", sendId);
                EMClient.getInstance().chatManager().saveMessage(message2);

                //回调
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
        EMClient.getInstance().chatManager().sendMessage(cmd_message);
    }

    /**
     * Stores an opening notice only on the packet sender's device, and only when someone else
     * opened the packet. For example, with sendId "a", receiverId "b" and current user "a", a
     * notice is stored. If receiverId is also "a", or the current user is "b", nothing is stored.
     */
    public static void receiveRedPacketAckMessage(EMMessage cmdMessage) {
        String sendName = cmdMessage.getStringAttribute("money_sender", "");
        String receiverName = cmdMessage.getStringAttribute("money_receiver", "");
        String sendId = cmdMessage.getStringAttribute("money_sender_id", "");
        String receiverId = cmdMessage.getStringAttribute("money_receiver_id", "");
        String group_id = cmdMessage.getStringAttribute("money_from_group_id", "");

        if (EMClient.getInstance().getCurrentUser().equals(sendId) && !receiverId.equals(sendId)) {
            EMMessage message = EMMessage.createTxtSendMessage("content", group_id);
            message.setChatType(EMMessage.ChatType.GroupChat);
            message.setFrom(cmdMessage.getFrom());
            // With no group id, the notice falls back to the CMD message's own recipient.
            if (TextUtils.isEmpty(group_id)) {
                message.setTo(cmdMessage.getTo());
            } else {
                message.setTo(group_id);
            }
            message.setMsgId(UUID.randomUUID().toString());
            message.setMsgTime(cmdMessage.getMsgTime());
            message.setDirection(EMMessage.Direct.RECEIVE);
            message.setUnread(false);
            message.setAttribute("is_open_money_msg", true);
            message.setAttribute("money_sender", sendName);
            message.setAttribute("money_receiver", receiverName);
            message.setAttribute("money_sender_id", sendId);
            EMClient.getInstance().chatManager().saveMessage(message);
        }
    }

    /**
     * 是否为拼手气红包
     * {@link RedPacketType}
     */
    public static boolean isRandomRedPacket(EMMessage message) {
        // Returns true only when money_type_special equals the message type of
        // RedPacketType.Lucky.
        String redPacketType = message.getStringAttribute("money_type_special", "");
        return !TextUtils.isEmpty(redPacketType) && redPacketType.equals(RedPacketType.Lucky.messageRedPacketType());
    }

    public static boolean isOpenedRedPacket(EMMessage message) {
        // Returns false when the attribute is absent.
        return message.getBooleanAttribute("is_red_packet_opened", false);
    }

    public static void setRedPacketOpened(EMMessage message, EaseChatMessageList messageList) {
        // The flag is set on the message object and persisted with updateMessage, then the list is
        // refreshed so it redraws from that state. Without updateMessage, the flag would be lost
        // when the message is reloaded from storage.
        message.setAttribute("is_red_packet_opened", true);
        EMClient.getInstance().chatManager().updateMessage(message);
        messageList.refresh();
    }

    public static boolean isExpiredRedPacket(EMMessage message) {
        return message.getBooleanAttribute("is_red_packet_expired", false);
    }

    public static void setRedPacketExpired(EMMessage message, EaseChatMessageList messageList) {
        // Follows the same set, persist and refresh order as setRedPacketOpened. The expired and
        // opened flags are independent of each other.
        message.setAttribute("is_red_packet_expired", true);
        EMClient.getInstance().chatManager().updateMessage(message);
        messageList.refresh();
    }

}
