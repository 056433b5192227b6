package com.elvedor.android.im.ui.chat

import android.content.Intent
import android.text.TextUtils
import com.bumptech.glide.Glide
import com.elvedor.android.commonres.ui.dialog.CommonActionsDialog
import com.elvedor.android.commonres.util.UIHelper
import com.elvedor.android.commonsdk.api.APIError
import com.elvedor.android.commonsdk.api.APIResponse
import com.elvedor.android.commonsdk.api.APIResponseData
import com.elvedor.android.commonsdk.api.ApiObserver
import com.elvedor.android.commonsdk.api.GlobalErrorProcessor
import com.elvedor.android.commonsdk.helper.openActivity
import com.elvedor.android.commonsdk.util.APIDataHelper
import com.elvedor.android.im.R
import com.elvedor.android.im.api.IMService
import com.elvedor.android.im.easeui.EaseRealmHelper
import com.elvedor.android.im.easeui.utils.EaseUserUtils
import com.elvedor.android.im.entity.ImExprs
import com.elvedor.android.im.ui.dialog.RPOpenDialog
import com.elvedor.android.im.ui.redpacket.IMRPDetailActivity
import com.elvedor.android.im.widget.RedPacketUtil
import com.hyphenate.EMCallBack
import com.hyphenate.chat.EMClient
import com.hyphenate.chat.EMMessage
import androidx.lifecycle.Lifecycle
import io.galvafen.library.mvp.http.RxSchedulers
import io.galvafen.library.mvp.util.AppUtils
import io.galvafen.library.mvp.util.RxLifecycleUtils
import io.galvafen.library.mvp.util.ToastHelper
import io.galvafen.library.mvp.util.UIUtils
import io.reactivex.ObservableSource
import java.io.File
import java.util.concurrent.Callable

///////////////////////////////////////////////////////////////////////////////////////////////////////////////
internal class RedPacketStatusHandler(private val fragment: IMChatFragment, private val senderAvatar: String?,
                                      private val senderNickname: String?, private val rpSkinExcreteImage: String?,
                                      private val rpGreetings: String?, private val message: EMMessage,
                                      private val redPacketId: String?, private val packetType: String?,
                                      private val rpSkinDetailImage: String, private val senderId: String) : (Int) -> Unit {

    /**
     * Only 80000, 80001 and 10000 set the button and greeting. Any other code shows the dialog
     * with neither set.
     */
    override fun invoke(statusCode: Int) {
        RPOpenDialog.generate {
            setSenderAvatar(senderAvatar)
            setSenderNickName(senderNickname)
            // Throws if the skin image is null, before the dialog is built.
            setRpSkinImage(rpSkinExcreteImage!!)
            when (statusCode) {
                80000 // 不可抢
                -> {
                    showOpenRPButton(false)
                    setGreetings(rpGreetings!!)
                }
                80001 // 已过期
                -> {
                    showOpenRPButton(false)
                    setGreetings(UIUtils.getString(R.string.imq_red_packet_out_of_deadline))
                    // Marks the message expired in the local list so the bubble stops offering the
                    // packet.
                    RedPacketUtil.setRedPacketExpired(message, fragment.messageList)
                }
                10000 // 可抢
                -> {
                    showOpenRPButton(true)
                    setGreetings(rpGreetings!!)
                }
            }
            setOpenRPCallback {
                // The callback runs with 10000 on success or 40004 from the server. Both mark the
                // packet opened and open the detail screen. Other errors only toast, and the
                // callback is never called.
                fragment.robRPPacket(redPacketId!!) { errorCode ->
                    RedPacketUtil.setRedPacketOpened(message, fragment.messageList)

                    // Carries the same extras as the record callback below; the two must stay in
                    // step for the detail screen.
                    val intent = Intent(fragment.mHostContext, IMRPDetailActivity::class.java)
                            .putExtra("hx_group_id", fragment.toChatUsername)
                            .putExtra("ID", redPacketId)
                            .putExtra("money_type_special", packetType)
                            .putExtra("money_greeting", rpGreetings)
                            .putExtra("config_rp_skin_detail_image", rpSkinDetailImage)
                            .putExtra("extra_red_packet_sender_name", senderNickname)
                            .putExtra("extra_red_packet_sender_avatar", senderAvatar)
                    fragment.openActivity(intent)

                    // 发送一条抢到了的ACK消息
                    if (errorCode == 10000) {
                        val toChatUsername = fragment.toChatUsername
                        val eMClient = EMClient.getInstance()
                        var userNickNameInGroup: String
                        // Name fallback: group nickname, then the user's hx_user_id, then the
                        // current user id when no user info is found.
                        val userInfo = EaseUserUtils.getUserInfo(toChatUsername, eMClient.currentUser)
                        userNickNameInGroup = if (userInfo != null) {
                            if (TextUtils.isEmpty(userInfo.userGroupNickname))
                                userInfo.hx_user_id
                            else
                                userInfo.userGroupNickname
                        } else {
                            eMClient.currentUser
                        }
                        // Only a successful grab (10000) sends the ACK. 40004 opens the details
                        // without announcing a grab.
                        RedPacketUtil.sendRedPacketAckMessage(message, senderId,
                                senderNickname, eMClient.currentUser,
                                userNickNameInGroup, object : EMCallBack {
                            override fun onProgress(progress: Int, status: String?) {
                                // do nothing
                            }

                            // Refreshes so the sent ACK shows in the chat.
                            override fun onSuccess() {
                                fragment.messageList.refresh()
                            }

                            // A failed ACK is not retried or reported; the packet is still marked
                            // opened locally.
                            override fun onError(code: Int, error: String?) {
                                // do nothing
                            }
                        })
                    }
                }
            }
            // Opens the record even when the open button is hidden, for example for expired or
            // unavailable packets.
            setOpenRPRecordCallback {
                val intent = Intent(fragment.mHostContext, IMRPDetailActivity::class.java)
                        .putExtra("hx_group_id", fragment.toChatUsername)
                        .putExtra("ID", redPacketId)
                        .putExtra("money_type_special", packetType)
                        .putExtra("money_greeting", rpGreetings)
                        .putExtra("config_rp_skin_detail_image", rpSkinDetailImage)
                        .putExtra("extra_red_packet_sender_name", senderNickname)
                        .putExtra("extra_red_packet_sender_avatar", senderAvatar)
                fragment.openActivity(intent)
            }
            create()
        }.show(fragment.childFragmentManager, "")
    }
}

/**
 * This skips GlobalErrorProcessor, so server errors reach RobRPPacketObserver directly. The
 * subscription is disposed on ON_DESTROY, so the callback never fires after the fragment is
 * destroyed.
 */
fun IMChatFragment.robRPPacket(redPacketId: String, completion: (Int) -> Unit) {
    IMService.imServiceAPI.robRPPacket(redPacketId)
            .compose(RxSchedulers.networkRequest())
            .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(RobRPPacketObserver(completion))
}

/**
 * A null action becomes a no-op, so the request still runs and the loading indicator is still
 * hidden.
 */
fun IMChatFragment.checkRpStatus(redPacketId: String?, action: ((Int) -> Unit)?) {
    IMService.imServiceAPI.checkRPStatus(redPacketId)
            .compose(RxSchedulers.networkRequest())
            .compose(GlobalErrorProcessor.processGlobalError(true))
            .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(CheckRpStatusObserver(action ?: {}))
}

/**
 * Maps success to 10000 and passes 80000 or 80001 through, so the codes line up with
 * RedPacketStatusHandler's branches.
 */
private class CheckRpStatusObserver(private val completion: (Int) -> Unit) : ApiObserver<APIResponse>() {

    override fun success(apiResponse: APIResponse) {
        UIHelper.hideLoading()
        completion(10000)
    }

    override fun dealError(apiError: APIError) {
        super.dealError(apiError)
        // Hidden on both paths so a failed check does not leave the loading indicator up.
        UIHelper.hideLoading()
        if (apiError is APIError.ServerError) {
            ToastHelper.toastMessage(apiError.errorMsg)
            // Codes other than 80000 and 80001 never call completion, so no dialog opens for them.
            when (apiError.errorCode) {
                80000,
                80001 ->
                    completion(apiError.errorCode)
                else ->
                    ToastHelper.toastMessage(apiError.errorMsg)
            }
        }

    }

}

private class RobRPPacketObserver(private val completion: (Int) -> Unit) : ApiObserver<APIResponse>() {

    override fun success(apiResponse: APIResponse) {
        completion(10000)
    }

    override fun dealError(apiError: APIError) {
        super.dealError(apiError)
        if (apiError is APIError.ServerError) {
            // Only 40004 is passed on as a code that still leads to the detail screen.
            when (apiError.errorCode) {
                40004 -> {
                    ToastHelper.toastMessage(apiError.errorMsg)
                    completion(apiError.errorCode)
                }
                else ->
                    ToastHelper.toastMessage(apiError.errorMsg)
            }
        }
    }

}
///////////////////////////////////////////////////////////////////////////////////////////////////////////////
internal class SaveBigExpressionHandler(private val fragment: IMChatFragment, private val exprGroupId: Int) : (String?) -> Unit {

    override fun invoke(remoteBigExprUrl: String?) {
        // A null URL means there is nothing to save, so no request is made.
        if (remoteBigExprUrl == null) return

        val params = mapOf("id" to exprGroupId.toString(), "image" to remoteBigExprUrl)
        IMService.imServiceAPI.issueCreateExprToGroup(APIDataHelper.generateRequestBody(params))
                .compose(RxSchedulers.networkRequest())
                .compose(GlobalErrorProcessor.processGlobalError(true))
                .`as`(RxLifecycleUtils.bindUntilEvent(fragment, Lifecycle.Event.ON_DESTROY))
                .subscribe(object : ApiObserver<APIResponseData<ImExprs>>() {
                    override fun success(apiResponse: APIResponseData<ImExprs>) {
                        // Without data or a server id, nothing is stored locally.
                        val data = apiResponse.data ?: return
                        val serverId: Int = data.id ?: return
                        val timestamp = data.create_timestamp
                        EaseRealmHelper.addEmojiconItemToGroup(exprGroupId, serverId,
                                APIDataHelper.timestampFor10ByteTo13Byte(timestamp), remoteBigExprUrl)
                        // Refreshes so the new item appears in the emoji panel without reopening
                        // it.
                        fragment.inputMenu.emojiconMenu.refreshEmojiconGroup()
                    }
                })
    }

}
///////////////////////////////////////////////////////////////////////////////////////////////////////////////
internal class DownloadExprCallable(private val bigExprUrl: String) : Callable<ObservableSource<File>> {

    override fun call(): ObservableSource<File> {
        return ObservableSource<File> {
            try {
                // Glide's submit().get() blocks and rejects the main thread, so this must be
                // subscribed on a background scheduler.
                it.onNext(Glide.with(AppUtils.getApp())
                        .download(bigExprUrl)
                        .submit()
                        .get())
            } catch (e: Exception) {
                // Wraps the cause so the failure reaches onError with the original exception
                // attached.
                it.onError(RuntimeException("download image fail : ", e))
            }
        }
    }

}
///////////////////////////////////////////////////////////////////////////////////////////////////////////////
internal class ResendDialogConfig(private val fragment: IMChatFragment, private val message: EMMessage) : (CommonActionsDialog) -> CommonActionsDialog {

    override fun invoke(dialog: CommonActionsDialog) = with(dialog) {
        setTitle("重发")
        setContent("确认重发该信息？")
        setConfirmBtnLabel("确定") {
            // Resets the status to CREATE so sendMessage treats the message as a fresh send, not
            // its earlier outcome.
            message.status = EMMessage.Status.CREATE
            fragment.sendMessage(message)
        }
        setCancelBtnLabel(UIUtils.getString(R.string.common_cancel))
        create()
    }

}

/**
 * Stateless, so one shared instance serves every recall.
 */
internal object RecallTimeoutRunnable : Runnable {
    override fun run() {
        ToastHelper.toastMessage("消息撤回超时")
    }
}
