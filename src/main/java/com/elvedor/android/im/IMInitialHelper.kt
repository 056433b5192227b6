/*
 * Sets up the instant-messaging client once and then turns its callbacks into app behaviour.
 * initEaseIM builds the client options and, only if EaseUI accepts them, installs the push
 * listener and the avatar, profile, settings and notification providers, then registers the
 * connection, group, contact, multi-device and message listeners. Incoming events become locally
 * saved messages, helper-utility calls, notifier sounds and BusProvider events that other screens
 * subscribe to. getUserInfo is shared by the profile provider and the notification texts, and
 * saves a fallback profile when none is stored. Login, logout, expression-group sync and the
 * push-nickname update are separate entry points that callers invoke after initialisation.
 */
package com.elvedor.android.im

import android.content.Context
import android.content.Intent
import com.elvedor.android.commonres.app.AppAccount
import com.elvedor.android.commonres.app.AppEnv
import com.elvedor.android.commonsdk.api.APIError
import com.elvedor.android.commonsdk.api.ApiObserver
import com.elvedor.android.commonsdk.api.GlobalErrorProcessor
import com.elvedor.android.commonsdk.event.BusProvider
import com.elvedor.android.commonsdk.event.CommonBusEvent
import com.elvedor.android.commonsdk.util.APIDataHelper
import com.elvedor.android.im.api.IMService
import com.elvedor.android.im.domain.IMInviteMessage
import com.elvedor.android.im.domain.IMNotificationType
import com.elvedor.android.im.domain.InviteMessageStatus
import com.elvedor.android.im.easeui.EaseConstant
import com.elvedor.android.im.easeui.EaseRealmHelper
import com.elvedor.android.im.easeui.controller.EaseUI
import com.elvedor.android.im.easeui.domain.EaseAvatarOptions
import com.elvedor.android.im.easeui.domain.EaseEmojiconItem
import com.elvedor.android.im.easeui.domain.EaseGroupUserInfo
import com.elvedor.android.im.easeui.domain.generateUuid
import com.elvedor.android.im.easeui.model.EaseAtMessageHelper
import com.elvedor.android.im.easeui.model.EaseNotifier
import com.elvedor.android.im.easeui.ui.EaseContactListener
import com.elvedor.android.im.easeui.ui.EaseGroupListener
import com.elvedor.android.im.easeui.utils.EaseCommonUtils
import com.elvedor.android.im.easeui.utils.EaseMuteConversationUtil
import com.elvedor.android.im.easeui.utils.EaseUserUtils
import com.elvedor.android.im.entity.ImExprGroup
import com.elvedor.android.im.event.IMBusEvent
import com.elvedor.android.im.realm.IMRealmHelper
import com.elvedor.android.im.ui.chat.IMChatActivity
import com.elvedor.android.im.widget.GroupRankUtil
import com.elvedor.android.im.widget.GroupRoleChangeUtil
import com.elvedor.android.im.widget.NotifyGroupAnnouncementChangUtil
import com.elvedor.android.im.widget.NotifyMemberJoinUtil
import com.elvedor.android.im.widget.RedPacketUtil
import com.elvedor.android.im.widget.SendGroupInfoToNewUserCMD
import com.elvedor.android.im.widget.SpreadNewUserJoinUtil
import com.hyphenate.EMCallBack
import com.hyphenate.EMConnectionListener
import com.hyphenate.EMMessageListener
import com.hyphenate.EMMultiDeviceListener
import com.hyphenate.chat.EMClient
import com.hyphenate.chat.EMCmdMessageBody
import com.hyphenate.chat.EMMessage
import com.hyphenate.chat.EMOptions
import com.hyphenate.chat.EMTextMessageBody
import com.hyphenate.push.EMPushConfig
import com.hyphenate.push.EMPushHelper
import com.hyphenate.push.EMPushType
import com.hyphenate.push.PushListener
import io.galvafen.library.klog.KLog
import io.galvafen.library.mvp.BaseContext
import io.galvafen.library.mvp.Config
import io.galvafen.library.mvp.http.RxSchedulers
import io.galvafen.library.mvp.util.AppUtils
import io.galvafen.library.mvp.util.CBaseUtils
import io.galvafen.library.mvp.util.NetworkUtils
import io.galvafen.library.mvp.util.UIUtils
import io.reactivex.Observable
import java.util.ArrayList
import java.util.UUID
import kotlin.jvm.JvmStatic

object IMInitialHelper {

    /**
     * Guards registerGroupAndContactListener so the three listener objects are added only once.
     * reset clears it, so the next registration after a successful initEaseIM adds them again.
     */
    private var isGroupAndContactListenerRegisted = false

    /**
     * 群组事件监听
     */
    private val mGroupChangeListener = object : EaseGroupListener() {

        /**
         * 邀请加群
         */
        override fun onInvitationReceived(groupId: String?, groupName: String?, inviter: String?, reason: String?) {
            super.onInvitationReceived(groupId, groupName, inviter, reason)
            KLog.d("im_log", "groupId:$groupId, groupName:$groupName, inviter:$inviter, reason:$reason")
        }

        /**
         * 邀请被同意
         */
        override fun onInvitationAccepted(groupId: String?, invitee: String?, reason: String?) {
            super.onInvitationAccepted(groupId, invitee, reason)
            KLog.d("im_log", "groupId:$groupId, invitee:$invitee, reason:$reason")
        }

        override fun onInvitationDeclined(groupId: String?, invitee: String?, reason: String?) {
            super.onInvitationDeclined(groupId, invitee, reason)
            KLog.d("im_log", "groupId:$groupId, invitee:$invitee, reason:$reason")
        }

        override fun onUserRemoved(groupId: String?, groupName: String?) {
            super.onUserRemoved(groupId, groupName)
            KLog.d("im_log", "groupId:$groupId, groupName:$groupName")
            // Removal and destruction post the same group-changed event with no group id, so
            // subscribers refresh without knowing which case happened or which group it was.
            BusProvider.getInstance().post(IMBusEvent.ACTION_GROUP_CHANAGED())
        }

        override fun onGroupDestroyed(groupId: String?, groupName: String?) {
            super.onGroupDestroyed(groupId, groupName)
            KLog.d("im_log", "groupId:$groupId, groupName:$groupName")
            BusProvider.getInstance().post(IMBusEvent.ACTION_GROUP_CHANAGED())
        }

        // The three join-request callbacks only log. Unlike the other overrides they do not call
        // the superclass, so any EaseGroupListener handling of these events is skipped.
        override fun onRequestToJoinReceived(groupId: String?, groupName: String?, applyer: String?, reason: String?) {
            KLog.d("im_log", "groupId:$groupId, groupName:$groupName, applyer:$applyer, reason:$reason")
        }

        override fun onRequestToJoinAccepted(groupId: String?, groupName: String?, accepter: String?) {
            KLog.d("im_log", "groupId:$groupId, groupName:$groupName, accepter:$accepter")
        }

        override fun onRequestToJoinDeclined(groupId: String?, groupName: String?, decliner: String?, reason: String?) {
            KLog.d("im_log", "groupId:$groupId, groupName:$groupName, decliner:$decliner, reason:$reason")
        }

        override fun onAutoAcceptInvitationFromGroup(groupId: String, inviter: String?, inviteMessage: String?) {
            KLog.d("im_log", "onAutoAcceptInvitationFromGroup groupId:$groupId, inviter:$inviter, inviteMessage:$inviteMessage")

            // A group not yet in the local group cache gives null, so group?.owner is null and
            // isOwner is false. Only the actual owner gets the created-a-group wording; everyone
            // else gets the invited wording.
            val group = EMClient.getInstance().groupManager().getGroup(groupId)
            val isOwner = group?.owner == EMClient.getInstance().currentUser

            // Builds an incoming text message from the fixed sender id that getTickerText also
            // checks, so its notification shows the fixed display name instead of a looked-up
            // nickname.
            val message = EMMessage.createReceiveMessage(EMMessage.Type.TXT)
            message.chatType = EMMessage.ChatType.GroupChat
            message.setFrom("556E5bCP5LqM")
            message.to = groupId
            // A random UUID gives each synthetic message its own id, so every auto-accepted
            // invitation is saved as a separate message.
            message.msgId = UUID.randomUUID().toString()
            if (isOwner) {
                message.addBody(EMTextMessageBody(UIUtils.getString(R.string.Congratulation_you_create_a_group_chat)))
            } else {
                message.addBody(EMTextMessageBody(UIUtils.getString(R.string.Invite_you_to_join_a_group_chat)))
            }
            // The message is marked SUCCESS and stored with saveMessage into the group
            // conversation rather than being sent, and the notifier then rings for it like a real
            // message.
            message.status = EMMessage.Status.SUCCESS
            EMClient.getInstance().chatManager().saveMessage(message)
            //notify new message
            getNotifier().vibrateAndPlayTone(message)
            // The robot-message event carries the group id. The general group-changed event
            // follows it, so group lists are refreshed too.
            BusProvider.getInstance().post(IMBusEvent.ACTION_ROBOT_MESSAGE(groupId))
            BusProvider.getInstance().post(IMBusEvent.ACTION_GROUP_CHANAGED())
        }

        override fun onMemberJoined(groupId: String, hxUserId: String) {
            super.onMemberJoined(groupId, hxUserId)
            //发送一条透明的Ack CMD帮助新用户初始化群组配置
            NotifyMemberJoinUtil.notifyNewMemberJoin(groupId, hxUserId)
        }

        // Member exits are only logged. No group-changed event is posted here, unlike removal and
        // destruction above.
        override fun onMemberExited(groupId: String?, member: String?) {
            super.onMemberExited(groupId, member)
            KLog.d("im_log", "groupId:$groupId, member:$member")
        }
    }

    /**
     * 好友变化listener
     */
    private val mContactChangeListener = object : EaseContactListener() {

        /**
         * 好友请求被拒绝
         */
        override fun onFriendRequestDeclined(username: String?) {
            super.onFriendRequestDeclined(username)
            KLog.d("im_log", "$username refused to your request")
        }

        /**
         * 好友请求被同意
         */
        override fun onFriendRequestAccepted(username: String?) {
            super.onFriendRequestAccepted(username)

            // Any stored invite message whose from equals this username ends the method early:
            // nothing is saved, no tone plays and no contact-changed event is posted. Only the
            // from field is compared, so the status and time of older records play no part.
            val inviteMessages = IMRealmHelper.queryAllInviteMessage()
            for (inviteMessage in inviteMessages) {
                // 这里还需要判断更多的字段（是否需要对好友重复添加做判断？）
                if (inviteMessage.from == username) {
                    return
                }
            }
            // 自己封装的javabean
            KLog.d("im_log", "$username accept your to be friend")
            // The new record carries status BEAGREED and the current time in milliseconds.
            // notifyNewInviteMessage saves it and rings the notifier.
            val msg = IMInviteMessage()
            msg.from = username
            msg.time = System.currentTimeMillis()
            msg.status = InviteMessageStatus.BEAGREED.name
            notifyNewInviteMessage(msg)

            BusProvider.getInstance().post(IMBusEvent.ACTION_CONTACT_CHANAGED())
        }

    }

    /**
     * Both callbacks are empty, so multi-device contact and group events have no effect in the app
     * beyond being delivered to this listener.
     */
    private val mMyMultiDeviceListener = object : EMMultiDeviceListener {
        override fun onContactEvent(event: Int, target: String?, ext: String?) {
            // 暂时不处理
        }

        override fun onGroupEvent(event: Int, target: String?, usernames: MutableList<String>?) {
            // 暂时不处理
        }
    }


    // 环信初始化
    @JvmStatic
    fun initEaseIM(context: Context) {
        // Options are built fresh on every call. Everything in the block below runs only when
        // EaseUI.init returns true, so a refused init leaves no push listener, providers or client
        // listeners installed.
        var options: EMOptions? = initChatOptions()
        // 初始化
        if (EaseUI.getInstance().init(context, options)) {
            // The client's debug logging follows the app's development-mode flag.
            EMClient.getInstance().setDebugMode(AppEnv.DEV_MODE)
            // 设置推送监听
            EMPushHelper.getInstance().setPushListener(object : PushListener() {
                override fun onError(pushType: EMPushType?, errorCode: Long) {
                    KLog.e("im_log", "Push client occur a error: $pushType - $errorCode")
                }

                override fun isSupportPush(pushType: EMPushType?, pushConfig: EMPushConfig?): Boolean {
                    KLog.d("im_log", "pushType :${pushType?.name}")
                    // The default PushListener decides whether a push type is supported; this
                    // override only logs which type is being asked about.
                    return super.isSupportPush(pushType, pushConfig)
                }
            })
            setEaseUIProviders()
            // a newly started IM client has no listeners yet, whatever an earlier app instance in
            // this process added
            reset()
            // Inside setGlobalListeners, the connection and message listeners are added on every
            // successful init with no guard. Only the group, contact and multi-device trio is
            // protected by the flag.
            setGlobalListeners()
        }
    }

    private fun initChatOptions(): EMOptions {
        KLog.d("im_log", "init HuanXin Options")

        // 获取到EMChatOptions对象
        val options = EMOptions()
        // 默认添加好友时，是不需要验证的，改成需要验证
        options.acceptInvitationAlways = false

        //群组邀请，默认为true，自动进群,设为false时需要返回邀请message并在收到之后调用acceptInvitationFromGroup方法进群
        options.autoAcceptGroupInvitation = false
        // 不需要已读回执
        options.setRequireAck(false)
        // 不需要已送达回执
        options.setRequireDeliveryAck(false)

        return options
    }

    // 环信UI
    private fun setEaseUIProviders() {
        // 设置头像样式
        val options = EaseAvatarOptions()
        options.avatarShape = 1
        EaseUI.getInstance().setAvatarOptions(options)
        // 设置用户信息提供者
        EaseUI.getInstance().setUserProfileProvider { hxGroupId, hxUserId ->
            getUserInfo(hxGroupId, hxUserId)
        }
        // 设置设置参数提供者
        EaseUI.getInstance().setSettingsProvider(object : EaseUI.EaseSettingsProvider {
            override fun isMsgSoundAllowed(message: EMMessage?): Boolean {
                // Sound, vibration and speaker flags are read from Config on every call and
                // default to true when a key was never written. A changed setting therefore
                // applies to the next message without re-initialising.
                return Config.getBoolean("config_chat_sound_notify", true)
            }

            override fun isMsgVibrateAllowed(message: EMMessage?): Boolean {
                return Config.getBoolean("config_chat_vibrate_notify", true)
            }

            override fun isSpeakerOpened(): Boolean {
                return Config.getBoolean("config_chat_open_speaker", true)
            }

            override fun isMsgNotifyAllowed(emMessage: EMMessage?): Boolean {
                // Notification is allowed for any non-null message. No per-conversation setting is
                // consulted here.
                if (emMessage == null) {
                    return false
                }
                return true
            }
        })
        // 设置通知提供者
        EaseUI.getInstance().notifier.setNotificationInfoProvider(object : EaseNotifier.EaseNotificationInfoProvider {
            override fun getTickerText(message: EMMessage): String {
                // The digest comes from EaseCommonUtils using the app context, so the ticker text
                // uses the same wording as the conversation preview.
                var ticker = EaseCommonUtils.getMessageDigest(message, UIUtils.getContext())
                if (message.type == EMMessage.Type.TXT) {
                    // For text messages, bracketed runs of exactly two or three characters become
                    // the placeholder literal. For example, "hi [ab] [xyz]" gets two placeholders,
                    // while "[a]" and "[abcd]" stay unchanged.
                    ticker = ticker.replace("\\[.{2,3}\\]".toRegex(), "[表情]")
                }

                var name = message.from
                // getUserInfo runs before the fixed-sender check. So even for that sender a
                // profile is looked up, and if absent, a fallback row is created and saved,
                // although its nickname is then replaced by the fixed name.
                val userInfo = getUserInfo(message.conversationId(), message.from)

                if (message.from == "556E5bCP5LqM") {
                    name = "瞄小二"
                } else {
                    if (userInfo != null) {
                        name = userInfo.userGroupNickname
                    }
                }

                // A message that mentions the current user replaces the whole ticker with the
                // localized mention format filled with the sender name; the digest is dropped.
                if (EaseAtMessageHelper.get().isAtMeMsg(message)) {
                    return UIUtils.getString(R.string.at_your_in_group).format(name)
                }
                // Otherwise the ticker is the name, a colon and the digest. For example, nickname
                // N sending "[ab]" gives "N: " followed by the placeholder.
                return "$name: $ticker"
            }

            override fun getNotifyTitle(message: EMMessage): String? {
                val convsId = message.conversationId()
                var title: String? = null

                // Group chats take the stored group name. Single chats take the sender's profile
                // nickname, or the raw sender id when no profile is found. Any other chat type
                // returns null.
                if (message.chatType == EMMessage.ChatType.GroupChat) {
                    // title is read right after this query call returns. It holds the group name
                    // only if the callback has already run by then and received a non-null group;
                    // otherwise null is returned.
                    EaseRealmHelper.queryEaseGroupInfoById(convsId) {
                        if (it != null) {
                            title = it.groupname
                        }
                    }
                } else if (message.chatType == EMMessage.ChatType.Chat) {
                    val userInfo = getUserInfo(convsId, message.from)
                    if (userInfo != null) {
                        title = userInfo.userGroupNickname
                    } else {
                        title = message.from
                    }
                }
                return title
            }

            override fun getLaunchIntent(message: EMMessage): Intent? {
                // A null chat type gives no intent. Only group chats get the userId and chatType
                // extras; any other type gets a plain IMChatActivity intent with no extras.
                val chatType = message.chatType ?: return null
                val intent = Intent(UIUtils.getContext(), IMChatActivity::class.java)
                when (chatType) {
                    EMMessage.ChatType.GroupChat -> {
                        intent.putExtra("userId", message.to)
                        intent.putExtra("chatType", EaseConstant.CHATTYPE_GROUP)
                    }
                }
                return intent
            }

            override fun getNotifyBody(message: EMMessage, fromUsersNum: Int, messageNum: Int): String? {
                // The body is always null and the small icon always 0, whatever the message or
                // counts passed in.
                return null
            }

            override fun getSmallIcon(message: EMMessage?): Int {
                return 0
            }
        })
    }

    private fun setGlobalListeners() {
        // 设置环信链接变化监听
        EMClient.getInstance().addConnectionListener(object : EMConnectionListener {
            override fun onConnected() {
                // do nothing
            }

            override fun onDisconnected(error: Int) {
                KLog.d("im_log", "onDisconnect$error")
                // Only the five listed codes raise an IMUserExceptionEvent, each with its own
                // string key. Any other disconnect code is just logged.
                when (error) {
                // 账号被移除
                    207 -> onUserException("account_removed")
                // 账号在其他设备登录
                    206 -> onUserException("conflict")
                // 账号被封禁
                    305 -> onUserException("user_forbidden")
                // 密码修改
                    216 -> onUserException("kicked_by_change_password")
                // 被其他设备踢下线
                    217 -> onUserException("kicked_by_another_device")
                }

            }

        })
        // 设置群组、好友监听
        registerGroupAndContactListener()
        // 注册消息监听
        registerMessageListener()
    }

    // 注册群组、好友监听
    private fun registerGroupAndContactListener() {
        // All three listeners are added under one flag. A second call before reset adds none of
        // them, and the contact listener is installed with set rather than add.
        if (!isGroupAndContactListenerRegisted) {
            EMClient.getInstance().groupManager().addGroupChangeListener(mGroupChangeListener)
            EMClient.getInstance().contactManager().setContactListener(mContactChangeListener)
            EMClient.getInstance().addMultiDeviceListener(mMyMultiDeviceListener)
            isGroupAndContactListenerRegisted = true
        }
    }

    // 注册消息监听
    private fun registerMessageListener() {
        EMClient.getInstance().chatManager().addMessageListener(object : EMMessageListener {
            override fun onMessageReceived(messages: MutableList<EMMessage>) {
                // Each message is handled on its own. Single-chat messages are treated only as
                // custom notifications and never ring the notifier. Every other chat type rings
                // the notifier and posts a new-message event.
                messages.forEach {
                    KLog.d("im_log", "onMessageReceived from : ${it.from}, to :${it.to}")
                    if (it.chatType == EMMessage.ChatType.Chat) {
                        // 单聊消息按自定义通知处理
                        val notificationType = IMNotificationType.parseValueToNotificationType(it)
                        if (notificationType != null) {
                            val hxGroupId = IMNotificationType.parseHxGroupIdFromNotification(it)
                            val hxUserId = IMNotificationType.parseHxUserIdFromNotification(it)
                            val userNickname = IMNotificationType.parseUserNicknameFromNotification(it)
                            KLog.d("im_log", "收到通知: hx_group_id : $hxGroupId, hx_user_id : $hxUserId, user_nickname : $userNickname")
                            // The generic notification handling runs for every recognised type
                            // before the type-specific branches below.
                            IMNotificationType.notifyIMCustomNotification(notificationType, hxGroupId, it)
                            when (notificationType) {
                                IMNotificationType.ORG,
                                IMNotificationType.ORG_APPLIER -> {
                                    // The new-user broadcast needs both ids non-empty; if either
                                    // is empty it is skipped. The generic handling above and the
                                    // new-message event below still fire.
                                    val hxGroupIdNotEmpty = hxGroupId.isNotEmpty()
                                    val hxUserIdNotEmpty = hxUserId.isNotEmpty()
                                    if (hxGroupIdNotEmpty && hxUserIdNotEmpty) {
                                        SpreadNewUserJoinUtil.spreadWholeGroupNewUserComeInMessage(hxGroupId, hxUserId, userNickname)
                                    }
                                }
                                IMNotificationType.FREEZE -> {
                                    // A freeze event needs only a non-empty group id and carries
                                    // it to subscribers.
                                    if (hxGroupId.isNotEmpty()) {
                                        BusProvider.getInstance().post(IMBusEvent.ReceiveOrgFreezeEvent(hxGroupId))
                                    }

                                }
                                else -> {
                                }
                            }
                            BusProvider.getInstance().post(IMBusEvent.RECEIVE_NEW_MSG_ACTION())
                        }
                        // return@forEach moves on to the next message. A plain return here would
                        // leave onMessageReceived and skip the rest of the batch.
                        return@forEach
                    }
                    //消息提示音
                    getNotifier().onNewMsg(it)
                    BusProvider.getInstance().post(IMBusEvent.RECEIVE_NEW_MSG_ACTION())
                }
            }

            override fun onCmdMessageReceived(messages: MutableList<EMMessage>) {
                messages.forEach {
                    KLog.d("im_log", "receive command message")
                    // Each message in this callback must carry an EMCmdMessageBody, otherwise the
                    // cast throws and the remaining messages in the batch are not handled.
                    val cmdMsgBody = it.body as EMCmdMessageBody
                    val action = cmdMsgBody.action()

                    val intentAction = action

                    val easeNotifier = EaseUI.getInstance().notifier
                    // 没有正在查看的会话时才处理以下指令
                    if (easeNotifier.getActiveConversationId() == null) {
                        when (intentAction) {
                            "refresh_group_money_action" -> RedPacketUtil.receiveRedPacketAckMessage(it)
                            "refresh_group_rank_action" -> GroupRankUtil.receiveGroupRankAckMessage(it)
                            "refresh_mute_conversation_action" -> EaseMuteConversationUtil.receiveMuteConversationMessage(it)
                            "refresh_group_announcement_action" -> NotifyGroupAnnouncementChangUtil.receiveGroupAnnouncementAckMessage(it)
                            "refresh_role_change_action" -> GroupRoleChangeUtil.receiveGroupRoleChangeMessage(it)
                        }

                        // The command event is posted only while the app is in the foreground, so
                        // background command arrivals reach no subscriber through the bus.
                        if (AppUtils.isAppForeground()) {
                            BusProvider.getInstance().post(IMBusEvent.RECEIVE_NEW_CMD_MSG_ACTION())
                        }
                    }

                    // Actions matching neither when block are only logged.
                    when (intentAction) {
                        "refresh_new_user_come_in_action" -> SpreadNewUserJoinUtil.receiveNewUserComeInMessage(it)
                        "send_group_to_new_user_in_action" -> SendGroupInfoToNewUserCMD.receiveGroupInfoCMD(it)
                    }

                    KLog.d("im_log", "Command：action:%s,message:%s".format(action, it.toString()))
                }
            }

            override fun onMessageRead(messages: MutableList<EMMessage>?) {

            }

            override fun onMessageDelivered(messages: MutableList<EMMessage>?) {

            }

            override fun onMessageChanged(message: EMMessage?, change: Any?) {

            }

            override fun onMessageRecalled(messages: MutableList<EMMessage>) {
                for (msg in messages) {
                    // A recalled message that mentioned the current user first clears the pending
                    // mention marker for its group, keyed by the group id in msg.to.
                    if (msg.chatType == EMMessage.ChatType.GroupChat && EaseAtMessageHelper.get().isAtMeMsg(msg)) {
                        EaseAtMessageHelper.get().removeAtMeGroup(msg.to)
                    }
                    // A replacement text message is built and saved in the same conversation: same
                    // sender, target and chat type, marked read and SUCCESS, and flagged with the
                    // boolean attribute message_recall.
                    val msgNotification = EMMessage.createReceiveMessage(EMMessage.Type.TXT)

                    // The recall text is the localized format filled with the sender's nickname
                    // from EaseUserUtils for this conversation.
                    val user = EaseUserUtils.getUserInfo(msg.conversationId(), msg.from)
                    val content = UIUtils.getString(R.string.msg_recall_by_user)

                    msgNotification.addBody(EMTextMessageBody(String.format(content, user.userGroupNickname)))
                    msgNotification.setFrom(msg.from)
                    msgNotification.to = msg.to
                    msgNotification.setUnread(false)
                    // Message time and local time both copy the recalled message's time, so the
                    // notice carries the original's timestamp instead of the current time.
                    msgNotification.setMsgTime(msg.msgTime)
                    msgNotification.setLocalTime(msg.msgTime)
                    msgNotification.chatType = msg.chatType
                    msgNotification.setAttribute("message_recall", true)
                    msgNotification.status = EMMessage.Status.SUCCESS
                    EMClient.getInstance().chatManager().saveMessage(msgNotification)
                }
            }

        })
    }

    /**
     * The invite record is saved first, then the notifier rings with no message attached.
     */
    private fun notifyNewInviteMessage(inviteMessage: IMInviteMessage) {
        IMRealmHelper.saveIMInviteMessage(inviteMessage)
        getNotifier().vibrateAndPlayTone(null)
    }

    private fun onUserException(exception: String) {
        // The exception key travels as a plain string inside the common SDK's
        // IMUserExceptionEvent, so subscribers branch on the same keys used in onDisconnected.
        BusProvider.getInstance().post(CommonBusEvent.IMUserExceptionEvent(exception))
    }

    private fun getUserInfo(hxGroupId: String, hxUserId: String): EaseGroupUserInfo? {
        // The callback replaces userInfo only when it reports a non-null row, and the value is
        // read right after the query call. When nothing is found, a profile is built, saved and
        // returned, so the result is never null.
        var userInfo: EaseGroupUserInfo? = null
        EaseRealmHelper.queryEaseUserInfoByHxUserId(hxGroupId, hxUserId) {
            if (it != null) {
                userInfo = it
            }
        }
        if (userInfo == null) {
            if (hxUserId == EMClient.getInstance().getCurrentUser()) {
                val info = EaseGroupUserInfo()
                info.hx_group_id = hxGroupId
                info.hx_user_id = hxUserId
                // Account fields come through safe calls. With no loaded account info, the saved
                // profile for the current user has null user id, avatar and nickname.
                info.user_id = AppAccount.incUserInfo?.user_id
                info.userAvatar = AppAccount.incUserInfo?.userCardInfo?.avatar
                info.userGroupNickname = AppAccount.incUserInfo?.userCardInfo?.nick_name
                info.userGroupRank = ""
                info.change_time = 0L
                info.uuid = info.generateUuid()
                userInfo = info
                EaseRealmHelper.saveOrUpdateEaseUserInfo(info)
            } else {
                val info = EaseGroupUserInfo()
                info.hx_group_id = hxGroupId
                info.hx_user_id = hxUserId
                // For other users the raw user id is stored as the nickname, so tickers and titles
                // show the id until another row with that uuid is saved.
                info.userGroupNickname = hxUserId
                info.userGroupRank = ""
                // change_time 0 and an empty rank are written for both fallback branches.
                info.change_time = 0L
                info.uuid = info.generateUuid()
                userInfo = info
                EaseRealmHelper.saveOrUpdateEaseUserInfo(info)
            }
        }
        return userInfo
    }

    /**
     * Delegates straight to the client's isLoggedInBefore check; no server call is made.
     */
    fun isHXLoggedIn() = EMClient.getInstance().isLoggedInBefore()

    /**
     * Returns the notifier owned by EaseUI rather than a separate instance, so listeners and
     * providers here all drive the same one.
     */
    fun getNotifier(): EaseNotifier = EaseUI.getInstance().notifier

    /**
     * Only clears the registration flag; listeners already attached to the client are not removed
     * by this call.
     */
    private fun reset() {
        isGroupAndContactListenerRegisted = false
    }

    @JvmStatic
    fun loginHXServer(hx_user: String, hx_password: String, completion: (success: Boolean) -> Unit) {
        EMClient.getInstance().login(hx_user, hx_password, object : EMCallBack {
            override fun onSuccess() {
                //初始化环信数据库
                getAllHXChatInfo()
                completion(true)
            }

            override fun onError(code: Int, msg: String?) {
                KLog.d("im_log", "ErrorCode : $code, msg : $msg")
                completion(false)
            }

            override fun onProgress(progress: Int, status: String?) {
            }
        })
    }

    @JvmStatic
    fun logoutHXServer() {
        // Every outcome of logout is ignored, and no completion is offered, so callers get no
        // signal whether it succeeded.
        EMClient.getInstance().logout(true, object : EMCallBack {
            override fun onSuccess() {
            }

            override fun onProgress(progress: Int, status: String?) {
            }

            override fun onError(code: Int, error: String?) {
            }
        })
    }


    //拉取获取环信数据库
    @JvmStatic
    private fun getAllHXChatInfo() {
        // Nothing is loaded when offline or when the client reports no earlier login, and no later
        // retry is scheduled here.
        var isNetWorkConnected = NetworkUtils.isNetworkConnected()
        if (!isNetWorkConnected) {
            return
        }
        if (EMClient.getInstance().isLoggedInBefore) {
            EMClient.getInstance().groupManager().loadAllGroups()
            EMClient.getInstance().chatManager().loadAllConversations()
        }
    }

    // 拉取获取表情组
    @JvmStatic
    fun syncExprGroupAndExprs() {
        // Runs only for authenticated accounts. It fetches the expression groups, then fetches
        // each group's expressions and attaches them to that group, collecting the filled groups
        // into one list.
        if (AppAccount.isAuthenticated()) {
            IMService.imServiceAPI
                    .issueGetExprGroups()
                    .flatMap<List<ImExprGroup>> {
                        // A failed response, or one with empty data, becomes a ServerError
                        // carrying the server's code and message. The global error processor then
                        // handles it with its flag set to false.
                        if (it.isSuccessful && !it.isEmptyData) {
                            // The per-group requests are collected with blockingGet inside
                            // flatMap, so this step waits for every group before emitting one
                            // list. Because flatMap merges results, the list follows response
                            // order. A null group id requests with an empty string, and a null
                            // page gives an empty exprs list.
                            Observable.just(Observable.fromIterable(it.pageableData)
                                    .flatMap({ group ->
                                        IMService.imServiceAPI.issueGetExprsByGroupId(group.id?.toString() ?: "")
                                                .map { group.apply { group.exprs = it.pageableData ?: emptyList() } }
                                    })
                                    .collectInto(ArrayList<ImExprGroup>(), { list, singleExprGroup -> list.add(singleExprGroup) })
                                    .blockingGet())
                        } else Observable.error(APIError.ServerError(it.serverErrorCode, it.serverErrorMsg))
                    }
                    .compose(RxSchedulers.networkRequest<List<ImExprGroup>>())
                    .compose(GlobalErrorProcessor.processGlobalError<List<ImExprGroup>>(false))
                    .subscribe(object : ApiObserver<List<ImExprGroup>>() {
                        override fun success(apiResponse: List<ImExprGroup>) {
                            // Each group with both a name and an id is written as a big-expression
                            // group with a no-op callback. Expressions without an id or image are
                            // left out, so a group may be stored with an empty list.
                            if (apiResponse.isNotEmpty()) {
                                KLog.d("iQmi_Log", apiResponse)
                                apiResponse.forEach {
                                    val name: String? = it.name
                                    val id: Int? = it.id
                                    val emojiconsArray: MutableList<EaseEmojiconItem> = mutableListOf()
                                    it.exprs?.forEach { item ->
                                        val emoticonId = item.id
                                        if (emoticonId != null && item.image != null) {
                                            val emojicon = EaseEmojiconItem.newBigExpressionInstance(
                                                    emoticonId,
                                                    APIDataHelper.timestampFor10ByteTo13Byte(item.create_timestamp),
                                                    item.image)
                                            emojiconsArray.add(emojicon)
                                        }
                                    }
                                    if (name != null && id != null) EaseRealmHelper.createBigExpressionEmojiconGroup(
                                            groupName = name,
                                            exprGroupId = id,
                                            emojiconList = emojiconsArray,
                                            callback = {})
                                }
                            }
                        }

                    })
        }
    }


    @JvmStatic
    fun updateEasePushNickNameForIOS() {
        // Runs only for authenticated users with loaded card info. The push nickname update is
        // handed to the app component's executor, so the caller's thread is not blocked by the
        // client call.
        if (AppAccount.isAuthenticated()) {
            AppAccount.incUserInfo?.userCardInfo?.let { userCardInfo ->
                CBaseUtils.obtainAppComponentFromContext(BaseContext.getInstance()).executorService().execute {
                    EMClient.getInstance().pushManager().updatePushNickname(userCardInfo.nick_name)
                }
            }
        }
    }
}
