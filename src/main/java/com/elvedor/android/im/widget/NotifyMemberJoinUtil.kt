/*
 * Announces a new group member on this device and, when this device's user owns the group, sends
 * that member the group's details. notifyNewMemberJoin first reads the member's local record, then
 * asks the server for their nickname. Either request outcome ends in sendWelcomeMessage, which
 * builds a text message and stores it only in the local chat history, then posts two bus events.
 * The owner check and the details command run on their own, whatever the nickname request returns.
 */
package com.elvedor.android.im.widget

import com.elvedor.android.commonsdk.api.APIError
import com.elvedor.android.commonsdk.api.APIResponseData
import com.elvedor.android.commonsdk.api.ApiObserver
import com.elvedor.android.commonsdk.api.GlobalErrorProcessor
import com.elvedor.android.commonsdk.event.BusProvider
import com.elvedor.android.im.api.IMService
import com.elvedor.android.im.api.IMUserNickname
import com.elvedor.android.im.easeui.EaseRealmHelper
import com.elvedor.android.im.easeui.utils.EaseUserUtils
import com.elvedor.android.im.event.IMBusEvent
import com.hyphenate.chat.EMClient
import com.hyphenate.chat.EMMessage
import com.hyphenate.chat.EMTextMessageBody
import io.galvafen.library.klog.KLog
import io.galvafen.library.mvp.http.RxSchedulers
import java.util.UUID

object NotifyMemberJoinUtil {
    @JvmStatic
    fun notifyNewMemberJoin(hx_group_id: String, hx_user_id: String) {
        //获取新成员昵称
        KLog.d("im_log", "hx_group_id:$hx_group_id, member:$hx_user_id")
        // Read before the request so both callbacks can fall back to the locally stored group
        // nickname; it may be null.
        val userInfo = EaseUserUtils.getUserInfo(hx_group_id, hx_user_id)
        KLog.d("im_log", userInfo?.toString())
        IMService.imServiceAPI.issueGetOtherUserNickname(hx_user_id)
                .compose(RxSchedulers.networkRequest<APIResponseData<IMUserNickname>>())
                .compose(GlobalErrorProcessor.processGlobalError<APIResponseData<IMUserNickname>>(false))
                .subscribe(object : ApiObserver<APIResponseData<IMUserNickname>>() {
                    override fun success(s: APIResponseData<IMUserNickname>) {
                        // The name is chosen in this order: server nickname, then local group
                        // nickname, then the raw id. For example, if the server answers with a
                        // null nick_name and there is no local record, the text uses hx_user_id.
                        sendWelcomeMessage(hx_group_id, s.data?.nick_name ?: userInfo?.userGroupNickname
                        ?: hx_user_id)
                    }

                    override fun dealError(error: APIError) {
                        super.dealError(error)
                        // On failure the server nickname is skipped and the same local fallback
                        // chain applies, so a welcome line is still written.
                        sendWelcomeMessage(hx_group_id, userInfo?.userGroupNickname ?: hx_user_id)
                    }
                })


        //如果当前用户是群主，发给新成员一条命令消息,告诉他当前的群信息
        val group = EMClient.getInstance().groupManager().getGroup(hx_group_id)
        // A null group (not known locally) gives a null owner, which never equals the current
        // user.
        if (group?.owner == EMClient.getInstance().currentUser) {
            //当前用户是该群群主时走此流程
            EaseRealmHelper.queryEaseGroupInfoById(hx_group_id) {
                it?.run {
                    //发送指定命令消息给新用户
                    SendGroupInfoToNewUserCMD.sendGroupInfoCMDToNewUser(hx_user_id, it)
                }
            }
        }

    }


    private fun sendWelcomeMessage(hxGroupId: String, userNickname: String) {
        // Built as a received message and only saved, never sent, so it shows in this device's
        // history and no other member gets it.
        val message = EMMessage.createReceiveMessage(EMMessage.Type.TXT)
        message.chatType = EMMessage.ChatType.GroupChat
        message.from = "556E5bCP5LqM"
        message.to = hxGroupId
        // A fresh random id keeps repeated welcomes from sharing one message id.
        message.msgId = UUID.randomUUID().toString()
        val body = EMTextMessageBody("欢迎${userNickname}加入组织")

        message.addBody(body)
        message.status = EMMessage.Status.SUCCESS
        EMClient.getInstance().chatManager().saveMessage(message)

        // The two events are posted after the save, so listeners that reload the conversation can
        // see the new message.
        BusProvider.getInstance().post(IMBusEvent.ACTION_ROBOT_MESSAGE(hxGroupId))
        BusProvider.getInstance().post(IMBusEvent.ACTION_GROUP_CHANAGED())
    }

}
