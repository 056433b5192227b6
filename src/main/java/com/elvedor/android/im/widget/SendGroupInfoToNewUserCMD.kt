/*
 * Passes a group's id, name and avatar from the group owner to a newly joined user through a
 * one-to-one command message. sendGroupInfoCMDToNewUser packs the fields into message attributes.
 * On the other device, receiveGroupInfoCMD reads those same attribute keys back and stores them as
 * a local group record. The attribute key names must match between the two methods.
 */
package com.elvedor.android.im.widget

import android.text.TextUtils
import com.elvedor.android.commonsdk.event.BusProvider
import com.elvedor.android.im.easeui.EaseRealmHelper
import com.elvedor.android.im.easeui.domain.EaseGroupInfo
import com.elvedor.android.im.event.IMBusEvent
import com.hyphenate.chat.EMClient
import com.hyphenate.chat.EMCmdMessageBody
import com.hyphenate.chat.EMMessage
import io.galvafen.library.mvp.util.AppUtils
import io.galvafen.library.mvp.util.StringUtils

object SendGroupInfoToNewUserCMD {
    @JvmStatic
    fun sendGroupInfoCMDToNewUser(hx_user_id: String, easeGroupInfo: EaseGroupInfo) {
        // A command message carries data rather than chat text, so it goes in its own body and not
        // in visible chat history.
        val message = EMMessage.createSendMessage(EMMessage.Type.CMD)
        message.chatType = EMMessage.ChatType.Chat
        val commandMsg = EMCmdMessageBody("send_group_to_new_user_in_action")
        message.addBody(commandMsg)
        message.to = hx_user_id
        // These three keys are the ones receiveGroupInfoCMD reads back.
        message.setAttribute("message_extra_hx_group_id", easeGroupInfo.hx_group_id)
        message.setAttribute("message_extra_hx_group_name", StringUtils.getNonNullString(easeGroupInfo.groupname))
        message.setAttribute("message_extra_hx_group_avatar", StringUtils.getNonNullString(easeGroupInfo.avatar_group))
        EMClient.getInstance().chatManager().sendMessage(message)
    }

    @JvmStatic
    fun receiveGroupInfoCMD(message: EMMessage) {
        //接受这条消息
        val hxGroupId = message.getStringAttribute("message_extra_hx_group_id", "")
        val hxGroupName = message.getStringAttribute("message_extra_hx_group_name", "")
        val hxGroupAvatar = message.getStringAttribute("message_extra_hx_group_avatar", "")
        // A missing id attribute reads as an empty string, and then nothing is stored, because a
        // record without an id cannot be keyed.
        if (!TextUtils.isEmpty(hxGroupId)) {
            //存入本地数据库
            val easeGroupInfo = EaseGroupInfo()
            easeGroupInfo.hx_group_id = hxGroupId
            easeGroupInfo.avatar_group = hxGroupAvatar
            easeGroupInfo.groupname = hxGroupName
            // Save-or-update means a repeated command for the same group overwrites the earlier
            // name and avatar.
            EaseRealmHelper.saveOrUpdateEaseGroupInfo(easeGroupInfo)
            //刷新界面
            if (AppUtils.isAppForeground())
                BusProvider.getInstance().post(IMBusEvent.RECEIVE_NEW_CMD_MSG_ACTION())

        }
    }
}
