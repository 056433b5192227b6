/*
 * Serves other app areas as an ARouter provider and turns each call into work on the IM SDK client
 * (EMClient), the local IM store helpers and the app's event bus. Several calls post an IMBusEvent
 * after their local change, so subscribers can refresh what they show. Pin, mute, their checks and
 * message loading reach a group's conversation through groupConversation, which creates the
 * conversation when it is missing. SDK callbacks that feed a caller's completion are moved to the
 * main thread with MainLooper. init must run before openEMGroup, which uses the stored context.
 */
package com.elvedor.android.im

import android.content.Context
import android.content.Intent
import com.alibaba.android.arouter.facade.annotation.Route
import com.elvedor.android.commonres.UserActiveStoreUtil
import com.elvedor.android.commonres.aidl.IMServiceAIDL
import com.elvedor.android.commonsdk.arouter.ARouterPathConstants
import com.elvedor.android.commonsdk.event.BusProvider
import com.elvedor.android.im.domain.IMNotificationType
import com.elvedor.android.im.easeui.EaseConstant
import com.elvedor.android.im.easeui.EaseRealmHelper
import com.elvedor.android.im.easeui.domain.EaseGroupInfo
import com.elvedor.android.im.easeui.model.EaseAtMessageHelper
import com.elvedor.android.im.easeui.utils.EaseCommonUtils
import com.elvedor.android.im.event.IMBusEvent
import com.elvedor.android.im.ui.chat.IMChatActivity
import com.elvedor.android.im.widget.NotifyGroupAnnouncementChangUtil
import com.elvedor.android.im.widget.SendGroupInfoToNewUserCMD
import com.elvedor.android.im.widget.SendGroupReportNotifyUtil
import com.google.gson.reflect.TypeToken
import com.hyphenate.EMCallBack
import com.hyphenate.EMValueCallBack
import com.hyphenate.chat.EMClient
import com.hyphenate.chat.EMConversation
import com.hyphenate.chat.EMGroup
import com.hyphenate.chat.EMGroupManager
import io.galvafen.library.klog.KLog
import io.galvafen.library.mvp.util.GsonUtils
import io.galvafen.library.mvp.util.MainLooper

/**
 * The IM service other areas reach through ARouter (/iIM/ServiceIMPL): IM login and logout, the
 * local side of group changes, creating an IM group and blocking its messages, conversation
 * pin/mute, the IM caches of groups and users, and the read state of the system notices, on the IM
 * helpers.
 */
@Route(path = ARouterPathConstants.PROVIDER_IM_SERVICE)
class IMServiceImpl : IMServiceAIDL {

    /**
     * Application context, set in init and read only by openEMGroup. Keeping the application
     * context rather than the caller's means no Activity is held; using it before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var context: Context

    override fun init(context: Context) {
        this.context = context.applicationContext
    }

    /** Creates an IM group owned by the signed-in user; completion gets its id on the main thread. */
    override fun createEMGroup(groupName: String, completion: (String) -> Unit) {
        // Asks for a group named groupName with no invited members and default group options. On
        // failure only a log line is written and completion is never invoked.
        EMClient.getInstance().groupManager().asyncCreateGroup(groupName, "", emptyArray(), "",
                EMGroupManager.EMGroupOptions(), object : EMValueCallBack<EMGroup> {
            override fun onSuccess(value: EMGroup) {
                MainLooper.runOnUiThread { completion(value.groupId) }
            }

            override fun onError(error: Int, errorMsg: String?) {
                KLog.e("im_log", "create group $groupName: $error $errorMsg")
            }
        })
    }

    override fun openEMGroup(groupId: String) {
        // FLAG_ACTIVITY_NEW_TASK is needed because the application context is not an Activity. The
        // group id travels in the userId extra, and chatType marks the chat as a group chat.
        context.startActivity(Intent(context, IMChatActivity::class.java)
                .putExtra("userId", groupId)
                .putExtra("chatType", EaseConstant.CHATTYPE_GROUP)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    override fun exitAndDeleteEMGroup(groupId: String) {
        exitEMGroup(groupId)
    }

    /** The IM server stops delivering the group's messages to the signed-in user. */
    override fun blockEmGroupMessage(groupId: String) {
        // No caller callback is taken: success is ignored and an error reaches only the log,
        // through logErrors.
        EMClient.getInstance().groupManager().asyncBlockGroupMessage(groupId, logErrors("block $groupId"))
    }

    override fun unblockEmGroupMessage(groupId: String) {
        // Same logging callback as blocking, labelled with unblock and the group id.
        EMClient.getInstance().groupManager().asyncUnblockGroupMessage(groupId, logErrors("unblock $groupId"))
    }

    override fun setConversationToMute(groupId: String) {
        // Changes the conversation's mute setting through EaseCommonUtils first, then posts the
        // event with true so subscribers learn of it.
        EaseCommonUtils.setConversationToMute(groupConversation(groupId))
        BusProvider.getInstance().post(IMBusEvent.SEND_MUTE_CONVERSATION_ACTION(groupId, true))
    }

    override fun cancelConversationMute(groupId: String) {
        // Mirror of setConversationToMute: the same event, with false.
        EaseCommonUtils.unsetConversationToMute(groupConversation(groupId))
        BusProvider.getInstance().post(IMBusEvent.SEND_MUTE_CONVERSATION_ACTION(groupId, false))
    }

    override fun setConversationToTop(groupId: String) {
        // Pinning and unpinning post no bus event, unlike muting.
        EaseCommonUtils.setConversationToTop(groupConversation(groupId))
    }

    override fun cancelConversationTop(groupId: String) {
        EaseCommonUtils.unsetConversationToTop(groupConversation(groupId))
    }

    /**
     * Both checks go through groupConversation, so asking about a group with no conversation yet
     * creates an empty one.
     */
    override fun checkConversationIsMutable(groupId: String): Boolean =
            EaseCommonUtils.isMutableConversation(groupConversation(groupId))

    override fun checkConversationIsTop(groupId: String): Boolean =
            EaseCommonUtils.isTopConversation(groupConversation(groupId))

    override fun changeEMGroupName(groupId: String, groupName: String) {
        // The name is stored first and announced after, so a listener handling
        // REFRESH_GROUP_NAME_EVENT that reads the store already finds the new name.
        EaseRealmHelper.updateEaseGroupName(groupId, groupName)
        BusProvider.getInstance().post(IMBusEvent.REFRESH_GROUP_NAME_EVENT(groupId, groupName))
    }

    override fun changeEMGroupAvatar(groupId: String, groupAvatar: String) {
        // The avatar change is only stored; no event is posted.
        EaseRealmHelper.updateEaseGroupAvatar(groupId, groupAvatar)
    }

    /** The backend has taken the user out of the group: its conversation and @-me mark go. */
    override fun exitEMGroup(groupId: String) {
        // Passing true also removes the conversation's messages from the device. The @-me mark and
        // the event follow, so listeners reload after both are gone.
        EMClient.getInstance().chatManager().deleteConversation(groupId, true)
        EaseAtMessageHelper.get().removeAtMeGroup(groupId)
        BusProvider.getInstance().post(IMBusEvent.ACTION_GROUP_CHANAGED())
    }

    override fun sendGroupReportCMD(hx_group_id: String) {
        SendGroupReportNotifyUtil.sendGroupReportAckMessage(hx_group_id)
    }

    override fun sendGroupAnnouncement(hx_group_id: String) {
        NotifyGroupAnnouncementChangUtil.sendGroupAnnouncementAckMessage(hx_group_id)
    }

    /** The open chat of the group sends the message (IMChatFragment listens for it). */
    override fun sendGroupRoleChangeMessage(hx_group_id: String, hx_user_id: String, userGroupNickname: String,
                                            roleChangeContent: String, roleChangeType: String) {
        // Nothing is sent from here: the event carries all five values to whichever subscriber
        // handles it.
        BusProvider.getInstance().post(IMBusEvent.SEND_GROUP_ROLE_CHANGE_ACTION(hx_group_id, hx_user_id,
                userGroupNickname, roleChangeContent, roleChangeType))
    }

    override fun sendGroupRankMessage(hx_group_id: String, userGroupNickname: String, userHxUserId: String, groupRank: String) {
        BusProvider.getInstance().post(IMBusEvent.SEND_GROUP_RANK_ACTION(hx_group_id, userGroupNickname, userHxUserId, groupRank))
    }

    override fun sendGroupInfoCMDToNewUser(hx_user_id: String, hx_group_id: String, group_avatar: String, groupName: String) {
        // Builds a group record with only the three fields that saveSingleEaseGroupInfo also reads
        // from JSON, then hands it to SendGroupInfoToNewUserCMD addressed to hx_user_id.
        val info = EaseGroupInfo()
        info.hx_group_id = hx_group_id
        info.avatar_group = group_avatar
        info.groupname = groupName
        SendGroupInfoToNewUserCMD.sendGroupInfoCMDToNewUser(hx_user_id, info)
    }

    override fun updateIMUserAvatar(hx_user_id: String, avatar: String) {
        EaseRealmHelper.updateEaseUserAvatar(hx_user_id, avatar)
    }

    override fun updateIMUserGroupNickname(hx_group_id: String, hx_user_id: String, nickname: String) {
        EaseRealmHelper.updateEaseUserGroupNickname(hx_group_id, hx_user_id, nickname)
    }

    override fun updateIMUserGroupRank(hx_group_id: String, hx_user_id: String, rank: String) {
        EaseRealmHelper.updateEaseUserGroupRank(hx_group_id, hx_user_id, rank)
    }

    /** jsonGroupInfo carries hx_group_id, groupname and avatar_group, EaseGroupInfo's fields. */
    override fun saveSingleEaseGroupInfo(jsonGroupInfo: String) {
        // A null result from GsonUtils.fromJson saves nothing.
        GsonUtils.fromJson(jsonGroupInfo, EaseGroupInfo::class.java)?.let {
            EaseRealmHelper.saveOrUpdateEaseGroupInfo(it)
        }
    }

    override fun saveEaseGroupListInfo(jsonGroupListInfo: String) {
        // The TypeToken keeps the element type EaseGroupInfo, which the List class alone would
        // lose to erasure. The whole list is then saved in one call.
        GsonUtils.fromJson<List<EaseGroupInfo>>(jsonGroupListInfo, object : TypeToken<List<EaseGroupInfo>>() {}.type)?.let {
            EaseRealmHelper.saveOrUpdateEaseGroupInfo(it)
        }
    }

    /** Loads every stored message of the group's conversation into memory. */
    override fun queryGroupAllChatMessages(groupId: String) {
        val conversation = groupConversation(groupId)
        // A null start id with the total stored count as page size asks for every message in one
        // page, e.g. a conversation with 250 stored messages loads one page of 250.
        conversation.loadMoreMsgFromDB(null, conversation.allMsgCount)
    }

    /** Logs out of IM and drops the user's expressions kept on the device. */
    override fun clearAndLogout() {
        // IM logout runs first, then the local expression store is cleared.
        IMInitialHelper.logoutHXServer()
        EaseRealmHelper.clearAllExprDatabase()
    }

    /**
     * Each clear*Notification call differs only in the IMNotificationType passed, e.g.
     * clearShopNotification marks read every one-to-one conversation whose last message parses as
     * SHOP.
     */
    override fun clearSystemNotification() = markNoticesRead(IMNotificationType.SYS)

    override fun clearShopNotification() = markNoticesRead(IMNotificationType.SHOP)

    override fun clearWithdrawNotification() = markNoticesRead(IMNotificationType.Withdraw)

    override fun clearRefundNotification() = markNoticesRead(IMNotificationType.Refund)

    override fun clearUpgradeNotification() = markNoticesRead(IMNotificationType.Upgrade)

    override fun clearFriendNotification() = markNoticesRead(IMNotificationType.FRIEND)

    override fun clearOrgManagerNotification() = markNoticesRead(IMNotificationType.ORG)

    override fun clearOrgFreezeNotification() = markNoticesRead(IMNotificationType.FREEZE)

    override fun clearOrgApplierNotification() = markNoticesRead(IMNotificationType.ORG_APPLIER)

    override fun syncUserExprs() {
        IMInitialHelper.syncExprGroupAndExprs()
    }

    override fun syncUserBoughtCommodities() {
        UserActiveStoreUtil.syncUserBoughtCommodities()
    }

    override fun updateUserActiveAvatarBox(avatarBox: String, expiredTime: Long?) {
        // With no signed-in IM user, currentUser is null and the change is dropped. The same holds
        // for the colourful nick and chat bubble updates below.
        EMClient.getInstance().currentUser?.let { EaseRealmHelper.updateUserAvatarBox(it, avatarBox, expiredTime) }
    }

    override fun updateUserActiveColorfulNick(colorfulNick: String, expiredTime: Long?) {
        EMClient.getInstance().currentUser?.let { EaseRealmHelper.updateUserColorfulNick(it, colorfulNick, expiredTime) }
    }

    override fun updateUserActiveChatBubble(chat_send_bubble: String, chat_send_bubble_ios: String, send_bubble_color: String,
                                            chat_receive_bubble: String, chat_receive_bubble_ios: String,
                                            receive_bubble_color: String, expiredTime: Long?) {
        EMClient.getInstance().currentUser?.let {
            EaseRealmHelper.updateUserChatBubble(it, chat_send_bubble, chat_send_bubble_ios, send_bubble_color,
                    chat_receive_bubble, chat_receive_bubble_ios, receive_bubble_color, expiredTime)
        }
    }

    /** The IM SDK answers on its own thread; completion runs on the main thread, as callers update views. */
    override fun loginHX(hx_user: String, hx_password: String, completion: (Boolean) -> Unit) {
        // The helper's success flag is passed on unchanged after the hop to the main thread.
        IMInitialHelper.loginHXServer(hx_user, hx_password) { success ->
            MainLooper.runOnUiThread { completion(success) }
        }
    }

    /** For IM calls nobody waits for: an error is logged. */
    private fun logErrors(what: String) = object : EMCallBack {
        override fun onSuccess() {
        }

        override fun onError(code: Int, error: String?) {
            // Logged under the im_log tag as the label given to logErrors, followed by the SDK's
            // error code and message.
            KLog.e("im_log", "$what: $code $error")
        }

        override fun onProgress(progress: Int, status: String?) {
        }
    }

    /**
     * Passing true creates the conversation when it is missing, which is why callers use the
     * result without a null check.
     */
    private fun groupConversation(groupId: String): EMConversation =
            EMClient.getInstance().chatManager().getConversation(groupId, EMConversation.EMConversationType.GroupChat, true)

    /** Marks read the single-chat conversations whose notices are of this kind. */
    private fun markNoticesRead(type: IMNotificationType) {
        // The conversations are copied into a list first, so marking messages read does not walk
        // the SDK's map directly. Only the last message of each one-to-one conversation decides
        // its kind, so a conversation whose last message is another kind of notice stays unread.
        ArrayList(EMClient.getInstance().chatManager().allConversations.values)
                .filter { it.type == EMConversation.EMConversationType.Chat }
                .filter { IMNotificationType.parseValueToNotificationType(it.lastMessage) == type }
                .forEach { it.markAllMessagesAsRead() }
    }
}
