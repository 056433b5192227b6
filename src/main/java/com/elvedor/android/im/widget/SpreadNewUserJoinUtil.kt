/*
 * Shares a member's nickname within one group across every member's device. The sending side first
 * updates its own local user record, then broadcasts a group command carrying the group id, user
 * id and nickname. receiveNewUserComeInMessage applies those attributes to each receiver's local
 * record. Both sides change only users that already exist locally; neither creates a record.
 */
package com.elvedor.android.im.widget

import com.elvedor.android.im.easeui.EaseRealmHelper
import com.elvedor.android.im.easeui.utils.EaseUserUtils
import com.hyphenate.EMCallBack
import com.hyphenate.chat.EMClient
import com.hyphenate.chat.EMCmdMessageBody
import com.hyphenate.chat.EMMessage

object SpreadNewUserJoinUtil {

    fun spreadWholeGroupNewUserComeInMessage(hx_group_id: String, hx_user_id: String, userGroupNickname: String) {
        //首先，本地应该先保存这个user本地的群内昵称
        EaseUserUtils.getUserInfo(hx_group_id, hx_user_id)?.let {
            it.userGroupNickname = userGroupNickname
            EaseRealmHelper.saveOrUpdateEaseUserInfo(it)
        }


        //接着将这条消息发送给整个群
        val message = EMMessage.createSendMessage(EMMessage.Type.CMD)
        // With GroupChat as the type and the group id as the destination, the command reaches
        // every member, not one user.
        message.chatType = EMMessage.ChatType.GroupChat
        val commandMsg = EMCmdMessageBody("refresh_new_user_come_in_action")
        message.addBody(commandMsg)
        message.to = hx_group_id
        message.setAttribute("message_extra_hx_group_id", hx_group_id)
        message.setAttribute("message_extra_hx_user_id", hx_user_id)
        message.setAttribute("message_extra_user_group_nickname", userGroupNickname)
        // The callback bodies are empty, so a success, progress update or error starts no further
        // action.
        message.messageStatusCallback = object : EMCallBack {
            override fun onSuccess() {
            }

            override fun onProgress(progress: Int, status: String) {
            }

            override fun onError(code: Int, error: String) {

            }

        }
        EMClient.getInstance().chatManager().sendMessage(message)
    }

    fun receiveNewUserComeInMessage(emMessage: EMMessage) {
        val hxGroupId = emMessage.getStringAttribute("message_extra_hx_group_id", "")
        val hxUserId = emMessage.getStringAttribute("message_extra_hx_user_id", "")
        val userGroupNickname = emMessage.getStringAttribute("message_extra_user_group_nickname", "")
        // There is no empty check here. If the record exists but the nickname attribute is
        // missing, the stored nickname becomes an empty string.
        EaseUserUtils.getUserInfo(hxGroupId, hxUserId)?.let {
            it.userGroupNickname = userGroupNickname
            EaseRealmHelper.saveOrUpdateEaseUserInfo(it)
        }

    }
}
