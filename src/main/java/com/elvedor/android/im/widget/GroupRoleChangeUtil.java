/*
 * Spreads a change of a member's role in a group, using the same send-then-store pattern as the
 * rank messages. The sender may update the role locally, then sends a CMD message with the group,
 * user, nickname, change content and change type. After a successful send it saves a notice
 * flagged is_role_change_msg from the logged-in user. The receiver applies the same role-update
 * rule and stores a received-direction notice carrying all five attributes. The role is written
 * only when the change type contains is_admin=true or is_admin=false.
 */
package com.elvedor.android.im.widget;

import android.text.TextUtils;

import com.elvedor.android.im.easeui.EaseRealmHelper;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMCmdMessageBody;
import com.hyphenate.chat.EMMessage;

import java.util.UUID;

public class GroupRoleChangeUtil {

    /**
     * 角色变化消息
     */
    public static void sendGroupRoleChangeMessage(String hx_group_id, String hx_user_id, String userGroupNickname, String roleChangeContent, String roleChangeType, EMCallBack callBack) {

        //更新成员角色信息
        if (!TextUtils.isEmpty(hx_user_id) && (roleChangeType.contains("is_admin=true") || roleChangeType.contains("is_admin=false"))) {
            // The flag is the text after the first '='. "is_admin=true" splits to
            // ["is_admin","true"] and gives true; "is_admin=false" gives false. Boolean.valueOf
            // returns false for any text other than "true", ignoring case.
            EaseRealmHelper.updateEaseUserRoleInfo(hx_group_id, hx_user_id, Boolean.valueOf(roleChangeType.split("=")[1]));
        }

        // The receiver reads these same five attribute keys, so renaming one here requires the
        // same change in receiveGroupRoleChangeMessage.
        EMMessage cmd_message = EMMessage.createSendMessage(EMMessage.Type.CMD);
        cmd_message.setChatType(EMMessage.ChatType.GroupChat);
        EMCmdMessageBody cmdBody = new EMCmdMessageBody("refresh_role_change_action");
        cmd_message.addBody(cmdBody);
        cmd_message.setTo(hx_group_id);
        cmd_message.setAttribute("message_extra_hx_group_id", hx_group_id);
        cmd_message.setAttribute("message_extra_hx_user_id", hx_user_id);
        cmd_message.setAttribute("message_extra_user_group_nickname", userGroupNickname);
        cmd_message.setAttribute("message_extra_role_change_content", roleChangeContent);
        cmd_message.setAttribute("message_extra_role_change_type", roleChangeType);
        cmd_message.setMessageStatusCallback(new EMCallBack() {

            @Override
            public void onSuccess() {
                EMMessage message = EMMessage.createTxtSendMessage("content", hx_group_id);
                message.setChatType(EMMessage.ChatType.GroupChat);
                // The sender is the logged-in user taken from EMClient, whereas the rank notice
                // uses a passed-in senderId.
                message.setFrom(EMClient.getInstance().getCurrentUser());
                message.setTo(hx_group_id);
                message.setMsgId(UUID.randomUUID().toString());
                message.setMsgTime(cmd_message.getMsgTime());
                message.setUnread(false);
                message.setDirection(EMMessage.Direct.SEND);
                message.setAttribute("is_role_change_msg", true);
                message.setAttribute("message_extra_hx_user_id", hx_user_id);
                message.setAttribute("message_extra_user_group_nickname", userGroupNickname);
                message.setAttribute("message_extra_role_change_content", roleChangeContent);
                message.setAttribute("message_extra_role_change_type", roleChangeType);
                EMClient.getInstance().chatManager().saveMessage(message);

                // The caller is told of success only after the notice is saved. On failure,
                // onError is forwarded and nothing is stored.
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
     * Mirrors the sender. Missing attributes default to empty strings, and an empty change type
     * fails both contains checks, so no role is written. The notice is stored either way.
     */
    public static void receiveGroupRoleChangeMessage(EMMessage cmdMessage) {
        String userGroupNickname = cmdMessage.getStringAttribute("message_extra_user_group_nickname", "");
        String roleChangeMsgContent = cmdMessage.getStringAttribute("message_extra_role_change_content", "");
        String hx_group_id = cmdMessage.getStringAttribute("message_extra_hx_group_id", "");
        String hx_user_id = cmdMessage.getStringAttribute("message_extra_hx_user_id", "");
        String roleChangeType = cmdMessage.getStringAttribute("message_extra_role_change_type", "");

        // 解析用户角色信息存库
        if (!TextUtils.isEmpty(hx_user_id) && (roleChangeType.contains("is_admin=true") || roleChangeType.contains("is_admin=false"))) {
            EaseRealmHelper.updateEaseUserRoleInfo(hx_group_id, hx_user_id, Boolean.valueOf(roleChangeType.split("=")[1]));
        }

        EMMessage message = EMMessage.createTxtSendMessage("content", hx_group_id);
        message.setChatType(EMMessage.ChatType.GroupChat);
        message.setFrom(cmdMessage.getFrom());

        // With no group id, the notice is filed under the CMD message's own recipient instead.
        if (TextUtils.isEmpty(hx_group_id))
            message.setTo(cmdMessage.getTo()); //IM私聊
        else
            message.setTo(hx_group_id); //群聊

        message.setMsgId(UUID.randomUUID().toString());
        message.setMsgTime(cmdMessage.getMsgTime());
        message.setDirection(EMMessage.Direct.RECEIVE);
        message.setUnread(false);
        message.setAttribute("is_role_change_msg", true);
        message.setAttribute("message_extra_user_group_nickname", userGroupNickname);
        message.setAttribute("message_extra_role_change_content", roleChangeMsgContent);
        message.setAttribute("message_extra_hx_user_id", hx_user_id);
        message.setAttribute("message_extra_role_change_type", roleChangeType);
        EMClient.getInstance().chatManager().saveMessage(message);
    }
}
