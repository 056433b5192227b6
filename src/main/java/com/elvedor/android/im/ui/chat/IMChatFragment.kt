/*
 * Runs a chat screen on top of EaseChatFragment and registers itself as that fragment's helper, so
 * the base class calls back here to stamp outgoing messages, choose custom chat rows and handle
 * avatar, bubble and command-message events. For chatType 2, setUpView starts a chain of calls.
 * syncGroupInfo loads the group details, caches them and the current user's group profile in
 * Realm, and then calls checkOrgStatus. checkOrgStatus opens or closes the input menu and shows a
 * warning banner or a freeze dialog. EventBus subscribers and command messages rerun that check or
 * refresh the message list. Red packet taps pass through checkRpStatus, RedPacketStatusHandler and
 * robRPPacket, and the long-press menu acts on the inherited contextMenuMessage.
 */
package com.elvedor.android.im.ui.chat

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import com.alibaba.android.arouter.launcher.ARouter
import com.bumptech.glide.Glide
import com.elvedor.android.commonres.UploadFileUtil
import com.elvedor.android.commonres.UploadType
import com.elvedor.android.commonres.aidl.IMServiceAIDL
import com.elvedor.android.commonres.app.AppAccount
import com.elvedor.android.commonres.helper.onClick
import com.elvedor.android.commonres.ui.dialog.CommonActionsDialog
import com.elvedor.android.commonres.util.AppBarUtils
import com.elvedor.android.commonres.util.UIHelper
import com.elvedor.android.commonres.widget.popmenu.Util
import com.elvedor.android.commonres.widget.popwindow.CommonPopupWindow
import com.elvedor.android.commonsdk.api.APIError
import com.elvedor.android.commonsdk.api.APIResponse
import com.elvedor.android.commonsdk.api.APIResponseData
import com.elvedor.android.commonsdk.api.ApiObserver
import com.elvedor.android.commonsdk.api.GlobalErrorProcessor
import com.elvedor.android.commonsdk.event.BusProvider
import com.elvedor.android.commonsdk.event.CommonBusEvent
import com.elvedor.android.commonsdk.helper.FragmentResultRouter
import com.elvedor.android.commonsdk.helper.openActivity
import com.elvedor.android.commonsdk.util.APIDataHelper
import com.elvedor.android.im.R
import com.elvedor.android.im.api.IMService
import com.elvedor.android.im.easeui.EaseRealmHelper
import com.elvedor.android.im.easeui.domain.EaseGroupInfo
import com.elvedor.android.im.easeui.domain.EaseUserCommodityInfo
import com.elvedor.android.im.easeui.model.EaseDingMessageHelper
import com.elvedor.android.im.easeui.redpacket.RedPacketInfo
import com.elvedor.android.im.easeui.ui.EaseChatFragment
import com.elvedor.android.im.easeui.utils.EaseCommonUtils
import com.elvedor.android.im.easeui.utils.EaseMuteConversationUtil
import com.elvedor.android.im.easeui.utils.EaseUserUtils
import com.elvedor.android.im.easeui.widget.chatrow.EaseCustomChatRowProvider
import com.elvedor.android.im.easeui.widget.presenter.EaseChatRowPresenter
import com.elvedor.android.im.entity.IMGroupInfo
import com.elvedor.android.im.entity.ImExprs
import com.elvedor.android.im.entity.OrgStatus
import com.elvedor.android.im.event.IMBusEvent
import com.elvedor.android.im.ui.dialog.RPOpenDialog
import com.elvedor.android.im.ui.redpacket.IMRPDetailActivity
import com.elvedor.android.im.widget.GroupRankUtil
import com.elvedor.android.im.widget.GroupRoleChangeUtil
import com.elvedor.android.im.widget.NotifyGroupAnnouncementChangUtil
import com.elvedor.android.im.widget.RedPacketType
import com.elvedor.android.im.widget.RedPacketUtil
import com.elvedor.android.im.widget.presenter.ChatRowGroupRankAckPresenter
import com.elvedor.android.im.widget.presenter.ChatRowGroupRoleChangePresenter
import com.elvedor.android.im.widget.presenter.ChatRowMuteConversationPresenter
import com.elvedor.android.im.widget.presenter.ChatRowRedPacketAckPresenter
import com.elvedor.android.im.widget.presenter.ChatRowRedPacketPresenter
import com.elvedor.android.im.widget.presenter.EaseChatRecallPresenter
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.hyphenate.EMCallBack
import com.hyphenate.chat.EMClient
import com.hyphenate.chat.EMCmdMessageBody
import com.hyphenate.chat.EMImageMessageBody
import com.hyphenate.chat.EMMessage
import com.hyphenate.chat.EMTextMessageBody
import com.hyphenate.exceptions.HyphenateException
import com.hyphenate.util.EasyUtils
import io.galvafen.library.klog.KLog
import io.galvafen.library.mvp.arouter.ARouterUtils
import io.galvafen.library.mvp.arouter.BundleHelper
import io.galvafen.library.mvp.http.RxSchedulers
import io.galvafen.library.mvp.util.AppUtils
import io.galvafen.library.mvp.util.KeyboardUtils
import io.galvafen.library.mvp.util.MainLooper
import io.galvafen.library.mvp.util.RxLifecycleUtils
import io.galvafen.library.mvp.util.ToastHelper
import io.galvafen.library.mvp.util.UIUtils
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.android.schedulers.AndroidSchedulers
import java.io.File
import java.util.concurrent.Callable
import org.greenrobot.eventbus.Subscribe

/**
 * The fragment is both the chat screen and its own EaseChatFragmentHelper. The helper link is set
 * in initView, so the helper overrides below only run after that call.
 */
class IMChatFragment : EaseChatFragment(), EaseChatFragment.EaseChatFragmentHelper {

    /**
     * Holds 0 until syncGroupInfo succeeds, and a null member_count also gives 0.
     * onOpenModeRedPacket passes this value on, so opening the red packet screen before the group
     * request returns sends a member count of 0.
     */
    private var mGroupMembersCount: Int = 0

    /**
     * Filled asynchronously by the query in setUpView. Messages sent before that callback has
     * run carry the user and group info without the commodity fields.
     */
    private lateinit var easeUserCommodityInfo: EaseUserCommodityInfo

    /**
     * Both flags are null until syncGroupInfo succeeds, and then both are set together. While they
     * are null, currentUserIsOwnerOrManager falls back to the SDK's cached group, and
     * showOrgFreezeStatus treats the user as not the owner.
     */
    private var is_owner: Boolean? = null
    private var is_admin: Boolean? = null

    /**
     * Setting the helper straight after the base initView means that later base-class callbacks,
     * such as onSetMessageAttributes and onCmdMessageReceived, reach the overrides in this class.
     */
    override fun initView(view: View) {
        super.initView(view)
        setChatFragmentHelper(this)
    }
    /**
     * Configures the toolbar for every chat type. The @ watcher and the group sync are added only
     * for chatType 2. The commodity query at the end runs for every chat type and fills
     * easeUserCommodityInfo through its callback.
     */
    override fun setUpView() {
        super.setUpView()
        smartToolBar?.let {
            AppBarUtils.setAppBarShadow(mHostContext, it, true)
            it.setRightImageVisibility(View.VISIBLE)
            it.setRightImageResource(R.drawable.im_session_more)
            // The more button opens the detail screen and passes toChatUsername as hx_group_id, so
            // the conversation id is used as the group id.
            it.setRightImageClickListener {
                ARouterUtils.navigationWithDefaultAnim(
                    "/iOrg/DetailInfo",
                    -1,
                    BundleHelper()
                        .putString("hx_group_id", toChatUsername)
                        .build()
                )
            }
            // If the host activity is the only one in its task, the homepage route is opened
            // before backing out, so leaving the chat still lands on an app screen.
            it.setLeftLayoutClickListener {
                if (EasyUtils.isSingleActivity(mHostContext)) {
                    ARouterUtils.navigation("/iApp/Homepage")
                }
                activity?.onBackPressed()
            }
        }
        if (chatType == 2) {
            //监听@，@字符事件
            inputMenu.primaryMenu.editText.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                }

                // The picker opens only when exactly one character was inserted and that character
                // is '@'. Example: typing '@' at index 5 gives start=5 and count=1, s[5] is '@',
                // and the picker opens. Pasting "@bob" gives count=4, so nothing opens. The chosen
                // member comes back through onActivityResult under REQUEST_CODE_SELECT_AT_USER.
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    //输入@字符，进入选择要@的人
                    if (count == 1 && "@" == s[start].toString()) {
                        FragmentResultRouter.build(
                            this@IMChatFragment,
                            "/iOrg/GroupMembers"
                        )
                            .with(
                                BundleHelper()
                                    .putString("hx_group_id", toChatUsername)
                                    .putBoolean("pickAtUser", true)
                                    .build()
                            )
                            .navigation(REQUEST_CODE_SELECT_AT_USER)
                    }
                }
            })
            // The group sync starts only for chatType 2. Its callbacks then call checkOrgStatus,
            // so the mute and freeze state is applied once the request has finished, whether it
            // succeeded or failed.
            syncGroupInfo()
        }

        // The query is keyed by the SDK's current user. Until its callback assigns
        // easeUserCommodityInfo, onSetMessageAttributes guards with isInitialized and sends null
        // commodity info.
        val currentUserName = EMClient.getInstance().currentUser
        EaseRealmHelper.queryUserCommodityInfo(currentUserName) {
            easeUserCommodityInfo = it
        }
    }

    /**
     * Fetches the group details with the request bound to ON_DESTROY, so a response that arrives
     * after the fragment is destroyed is dropped. A successful response with data updates the
     * session group info, Realm, the title, the member count, the role flags and the user's own
     * group profile, and then checks the org status. A failure only checks the status. A success
     * with null data does nothing, not even the status check.
     */
    private fun syncGroupInfo() {
        IMService.imServiceAPI
            .issueGetGroupDetailInfo(toChatUsername)
            .compose(RxSchedulers.networkRequest())
            .compose(GlobalErrorProcessor.processGlobalError(false))
            .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(object : ApiObserver<APIResponseData<IMGroupInfo>>() {
                override fun success(apiResponse: APIResponseData<IMGroupInfo>) {
                    apiResponse.data?.let {
                        val easeGroupInfo = EaseGroupInfo()
                        easeGroupInfo.hx_group_id = toChatUsername
                        easeGroupInfo.avatar_group = it.avatar_group ?: ""
                        easeGroupInfo.groupname = it.groupname ?: ""
                        // mSessionGroupInfo is what onSetMessageAttributes writes into every
                        // outgoing message, so messages sent before this point carry the earlier
                        // value.
                        mSessionGroupInfo = easeGroupInfo
                        EaseRealmHelper.saveOrUpdateEaseGroupInfo(easeGroupInfo)

                        smartToolBar?.setTitle(it.groupname ?: "")
                        mGroupMembersCount = it.member_count ?: 0

                        // These comparisons never give null. A missing is_owner becomes false, so
                        // after any successful response currentUserIsOwnerOrManager uses these
                        // flags and no longer reads the SDK group.
                        is_owner = it.is_owner == 1
                        is_admin = it.is_admin == 1

                        val incUserInfo = AppAccount.incUserInfo
                        // The profile update runs only when the account has an hx_user. If
                        // getUserInfo returns null, return@let leaves just this inner block, and
                        // checkOrgStatus below still runs.
                        incUserInfo?.hxUserInfo?.hx_user?.let { hxUser ->
                            val easeUserInfo = EaseUserUtils.getUserInfo(
                                toChatUsername,
                                hxUser
                            ) ?: return@let
                            // The group nickname comes from member_name. If that is missing,
                            // getNonNullString is given the account card's nick_name as the
                            // fallback, or an empty string when the card is absent.
                            easeUserInfo.userGroupNickname =
                                APIDataHelper.getNonNullString(
                                    it.member_name,
                                    AppAccount.incUserInfo?.userCardInfo?.nick_name ?: ""
                                )
                            easeUserInfo.userGroupRank =
                                APIDataHelper.getNonNullString(it.rank, "")
                            // Role codes are "1" for the owner, "2" for an admin and "3" for
                            // everyone else. The owner check comes first, so a user flagged as
                            // both owner and admin is stored as "1".
                            easeUserInfo.user_role = if (it.is_owner == 1) {
                                "1"
                            } else if (it.is_admin == 1) {
                                "2"
                            } else {
                                "3"
                            }
                            easeUserInfo.groupname = it.groupname ?: ""
                            easeUserInfo.avatar_group = it.avatar_group ?: ""
                            // change_time is stamped with the local clock in milliseconds each
                            // time the profile is refreshed from the server.
                            easeUserInfo.change_time = System.currentTimeMillis()
                            EaseRealmHelper.saveOrUpdateEaseUserInfo(easeUserInfo)
                        }
                        // The status check runs after is_owner and is_admin are set, so its
                        // manager test uses the server's role flags and not the SDK's cached
                        // group.
                        checkOrgStatus()
                    }
                }

                // A failed detail request still runs checkOrgStatus, so mute and freeze states are
                // applied even when the group details are unavailable.
                override fun dealError(apiError: APIError) {
                    super.dealError(apiError)
                    checkOrgStatus()
                }
            })

    }

    /**
     * Posts the group id and makes two separate decisions from the reply: is_mutable and is_shutup
     * control the input menu, and is_frost controls the banner or dialog. Errors get only the
     * default ApiObserver handling. Callers include syncGroupInfo, several bus events and the
     * group-report command message.
     */
    private fun checkOrgStatus() {
        val params = mapOf<String, Any>(
            "hx_group_id" to toChatUsername
        )
        IMService.imServiceAPI
            .issueCheckOrgStatus(APIDataHelper.generateRequestBody(params))
            .compose(RxSchedulers.networkRequest())
            .compose(GlobalErrorProcessor.processGlobalError(false))
            .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(object : ApiObserver<APIResponseData<OrgStatus>>() {
                override fun success(apiResponse: APIResponseData<OrgStatus>) {
                    apiResponse.data?.let {
                        //环信全体禁言状态
                        if (it.is_mutable == 1) {
                            // When everyone is muted, the conversation is marked muted, and
                            // checkConversationMutable keeps the input open only for an owner or
                            // manager. A manager who is also personally shut up (is_shutup 1) gets
                            // the input closed after all. Any is_mutable value other than 0 or 1
                            // leaves the input untouched.
                            EaseCommonUtils.setConversationToMute(conversation)
                            checkConversationMutable()
                            if (currentUserIsOwnerOrManager()) {
                                if (it.is_shutup == 1) {
                                    updateInputMenuWithUserIsShutupState(true)
                                }
                            }
                        } else if (it.is_mutable == 0) {
                            // When the group is not muted, checkConversationMutable opens the
                            // input, and then the personal is_shutup flag may close it again. A
                            // null is_shutup leaves the input open.
                            EaseCommonUtils.unsetConversationToMute(conversation)
                            checkConversationMutable()
                            it.is_shutup?.let { is_shutup ->
                                updateInputMenuWithUserIsShutupState(is_shutup == 1)
                            }
                        }
                        //IM组织状态
                        if (it.is_frost == 1) {
                            // is_frost 1 shows the warning banner, 2 shows the freeze dialog, and
                            // any other value, null included, clears the banner. Because this step
                            // runs after the mute handling, a freeze closes the input even if the
                            // mute check had just opened it.
                            showOrgWarningStatus(it.warning_content)
                        } else if (it.is_frost == 2) {
                            showOrgFreezeStatus(it.freeze_content, it.report_id, it.fine_cash)
                        } else {
                            showOrgNormalStatus()
                        }
                    }
                }
            })
    }

    /**
     * Removes the soft-input listener that showOrgWarningStatus registers on the activity, so the
     * listener does not outlive this view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        activity?.let {
            KeyboardUtils.unregisterSoftInputChangedListener(it)
        }
    }

    /**
     * A null or empty warning returns early and leaves any existing banner in place. The return
     * inside let exits the whole method because let is inline. Otherwise the old banner views are
     * removed before the new one is inflated, so at most one banner is shown.
     */
    private fun showOrgWarningStatus(warningContent: String?) {
        warningContent?.let {
            if (it.isEmpty()) {
                return
            }
            topLayout.removeAllViews()
            var warningView: View = LayoutInflater.from(mHostContext)
                .inflate(R.layout.im_org_warning_view, null)
            var tvWarningView = warningView.findViewById<TextView>(R.id.tv_warning)
            tvWarningView.text = it
            tvWarningView.requestFocus()
            // The listener is registered on the host activity together with the banner's text
            // view. onDestroyView is where it is unregistered.
            activity?.let {
                KeyboardUtils.registerSoftInputChangedListener(
                    it,
                    OrgWarningSoftInputListener(this, tvWarningView)
                )
            }
            topLayout.addView(warningView)
        }
    }

    /**
     * Empty or null freeze text returns before anything changes, so the input keeps whatever state
     * the mute checks left. Otherwise the input is closed. An owner (is_owner true) gets the pay
     * dialog with report_id and fine_cash. Everyone else gets the exit dialog, and that includes
     * the case where is_owner is still null.
     */
    private fun showOrgFreezeStatus(
        freezeContent: String?,
        report_id: String?,
        fine_cash: String?
    ) {
        if (freezeContent.isNullOrEmpty()) {
            return
        }
        inputMenu.primaryMenu.closeInputMenu("组织已被冻结")
        if (is_owner == true) {
            CommonActionsDialog.generate(
                OrgFreezePayDialogBuilder(
                    this,
                    freezeContent,
                    report_id,
                    fine_cash
                )
            ).show(childFragmentManager, "")
        } else {
            CommonActionsDialog.generate(
                OrgFreezeExitDialogBuilder(
                    this,
                    freezeContent
                )
            ).show(childFragmentManager, "")
        }
    }

    /**
     * Shows the leave-group confirmation. The dialog's content comes from
     * ExitEMGroupDialogBuilder, which is given this fragment.
     */
    internal fun showExitEMGroupDialog() {
        CommonActionsDialog.generate(
            ExitEMGroupDialogBuilder(this)
        ).show(childFragmentManager, "")
    }

    /**
     * Sends the request only when the account has both a user_id and an hx_user; if either is
     * missing, nothing is sent and no feedback is shown. On success it hides the loading view,
     * shows the server's message, posts ExitOrLeaveGroupEvent, asks the IM service to drop the
     * group locally and closes the screen. On failure it only hides the loading view.
     */
    internal fun exitEMGroup(hx_group_id: String) {
        AppAccount.incUserInfo?.user_id?.let {
            AppAccount.incUserInfo?.hxUserInfo?.hx_user?.let { hxUser ->
                val params = mapOf<String, Any>(
                    "hx_group_id" to hx_group_id,
                    "user_id" to it,
                    "hx_user" to hxUser
                )
                IMService.imServiceAPI
                    .issueExitGroup(APIDataHelper.generateRequestBody(params))
                    .compose(RxSchedulers.networkRequest())
                    .compose(GlobalErrorProcessor.processGlobalError(true))
                    .doOnSubscribe {
                        // subscribeOn(mainThread) sits below this doOnSubscribe, so the
                        // subscription and this loading call run on the main thread.
                        UIHelper.showLoading(mHostContext)
                    }
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .`as`(
                        RxLifecycleUtils.bindUntilEvent(
                            this@IMChatFragment,
                            Lifecycle.Event.ON_DESTROY
                        )
                    )
                    .subscribe(object : ApiObserver<APIResponse>() {
                        override fun success(apiResponse: APIResponse) {
                            UIHelper.hideLoading()
                            ToastHelper.toastMessage(apiResponse.serverErrorMsg)
                            BusProvider.getInstance()
                                .post(CommonBusEvent.ExitOrLeaveGroupEvent())
                            //通知IM服务处理退出的群组
                            (ARouter.getInstance()
                                .build("/iIM/ServiceIMPL")
                                .navigation() as? IMServiceAIDL)?.exitEMGroup(hx_group_id)
                            // The ARouter result is cast with as?, so if the route does not return
                            // an IMServiceAIDL, the local cleanup is skipped silently and the
                            // screen still closes.
                            activity?.onBackPressed()
                        }

                        override fun dealError(apiError: APIError) {
                            super.dealError(apiError)
                            UIHelper.hideLoading()
                        }
                    })
            }
        }
    }

    /**
     * Shows the dissolve-group confirmation, which is built by ExitAndDeleteEMGroupDialogBuilder.
     */
    internal fun showExitAndDeleteEMGroupDialog() {
        CommonActionsDialog.generate(
            ExitAndDeleteEMGroupDialogBuilder(
                this
            )
        ).show(childFragmentManager, "")
    }

    /**
     * Works like exitEMGroup, but needs only the group id and has no account preconditions. On
     * success the IM service is called with exitAndDeleteEMGroup instead of exitEMGroup.
     */
    internal fun exitAndDeleteEMGroup(hx_group_id: String) {
        val params = mapOf<String, Any>(
            "hx_group_id" to hx_group_id
        )
        IMService.imServiceAPI
            .issueDissolveGroup(APIDataHelper.generateRequestBody(params))
            .compose(RxSchedulers.networkRequest())
            .compose(GlobalErrorProcessor.processGlobalError(true))
            .doOnSubscribe {
                UIHelper.showLoading(mHostContext)
            }
            .subscribeOn(AndroidSchedulers.mainThread())
            .`as`(
                RxLifecycleUtils.bindUntilEvent(
                    this@IMChatFragment,
                    Lifecycle.Event.ON_DESTROY
                )
            )
            .subscribe(object : ApiObserver<APIResponse>() {
                override fun success(apiResponse: APIResponse) {
                    UIHelper.hideLoading()
                    ToastHelper.toastMessage(apiResponse.serverErrorMsg)
                    BusProvider.getInstance().post(CommonBusEvent.ExitOrLeaveGroupEvent())
                    //通知IM服务处理解散的群组
                    (ARouter.getInstance()
                        .build("/iIM/ServiceIMPL")
                        .navigation() as? IMServiceAIDL)?.exitAndDeleteEMGroup(hx_group_id)
                    activity?.onBackPressed()
                }

                override fun dealError(apiError: APIError) {
                    super.dealError(apiError)
                    UIHelper.hideLoading()
                }
            })
    }

    //检查全体禁言状态
    override fun checkConversationMutable() {
        // Reads only the conversation-level mute flag. Whenever the conversation is not muted the
        // input is opened, so any personal shut-up state has to be applied again after this call,
        // as checkOrgStatus does.
        if (EaseCommonUtils.isMutableConversation(conversation)) {
            if (currentUserIsOwnerOrManager()) {
                inputMenu.primaryMenu.openInputMenu()
            } else {
                inputMenu.primaryMenu.closeInputMenu("全体禁言中....")
            }
        } else {
            inputMenu.primaryMenu.openInputMenu()
        }
    }

    //检查当前用户的禁言状态
    private fun updateInputMenuWithUserIsShutupState(is_shutup: Boolean) {
        // Closes the input for a personally shut-up user and opens it otherwise. It is called from
        // checkOrgStatus and from role-change command messages.
        if (is_shutup) {
            inputMenu.primaryMenu.closeInputMenu("您被禁言中....")
        } else {
            inputMenu.primaryMenu.openInputMenu()
        }
    }

    /**
     * The server flags win once both are known. Otherwise the SDK's cached group is checked for
     * owner or admin membership. If the SDK has no cached group, the method returns true, so
     * before any sync a user with no cached group keeps the input open during a mute.
     */
    private fun currentUserIsOwnerOrManager(): Boolean {
        is_owner?.let { o ->
            is_admin?.let { a ->
                return o or a
            }
        }
        var group = EMClient.getInstance().groupManager().getGroup(toChatUsername) ?: return true
        if (EMClient.getInstance().currentUser == group.owner ||
            group.adminList.contains(EMClient.getInstance().currentUser)
        ) {
            return true
        }
        return false
    }

    //缴纳罚款后刷新组织状态
    @Subscribe
    fun onRefeshChatAfterPayFineEvent(event: CommonBusEvent.RefeshChatAfterPayFineEvent) {
        // After a fine is paid, the status is checked again so a lifted freeze reopens the screen.
        checkOrgStatus()
    }

    @Subscribe
    fun onReceiveOrgFreezeEvent(event: IMBusEvent.ReceiveOrgFreezeEvent) {
        // Freeze events for other groups are ignored. A match runs the full status check again.
        if (event.hx_group_id != toChatUsername) {
            return
        }
        checkOrgStatus()
    }

    @Subscribe
    fun RECEIVE_REFRESH_GROUP_NAME_EVENT(event: IMBusEvent.REFRESH_GROUP_NAME_EVENT) {
        // Only the toolbar title changes. mSessionGroupInfo and Realm keep the old name until the
        // next syncGroupInfo.
        if (event.hx_group_id != toChatUsername) {
            return
        }
        smartToolBar?.setTitle(event.newGroupName)
    }

    @Subscribe
    fun RECEIVE_ACTION_GROUP_REPORT(event: IMBusEvent.ACTION_GROUP_REPORT) {
        if (event.hx_group_id != toChatUsername) {
            return
        }
        checkOrgStatus()
    }

    //表情分组变更后刷新表情面板
    @Subscribe
    fun RECEIVE_CREATE_EXPR_GROUP_ACTION(event: IMBusEvent.CREATE_EXPR_GROUP_ACTION) {
        // Each of the expression-group events below does the same thing: it reloads the emoji
        // panel from its stored groups.
        inputMenu.emojiconMenu.refreshEmojiconGroup()
    }

    @Subscribe
    fun RECEIVE_SORT_EXPR_GROUP_ACION(event: IMBusEvent.SORT_EXPR_GROUP_ACION) {
        inputMenu.emojiconMenu.refreshEmojiconGroup()
    }

    @Subscribe
    fun RECEIVE_RENAME_EXPR_GROUP_ACTION(event: IMBusEvent.RENAME_EXPR_GROUP_ACTION) {
        inputMenu.emojiconMenu.refreshEmojiconGroup()
    }

    @Subscribe
    fun RECEIVE_DEL_EXPR_GROUP_ACTION(event: IMBusEvent.DEL_EXPR_GROUP_ACTION) {
        inputMenu.emojiconMenu.refreshEmojiconGroup()
    }

    @Subscribe
    fun RECEIVE_DEL_EXPRS_ACTION(event: IMBusEvent.DEL_EXPRS_ACTION) {
        inputMenu.emojiconMenu.refreshEmojiconGroup()
    }

    @Subscribe
    fun RECEIVE_SEND_RED_PACKET_ACTION(event: IMBusEvent.SEND_RED_PACKET_ACTION) {
        // This event has no group check in this method, so the red packet message is built for and
        // sent to the chat this fragment has open.
        sendMessage(RedPacketUtil.createRPMessage(mHostContext, event.data, toChatUsername))
    }

    @Subscribe
    fun RECEIVE_SEND_GROUP_RANK_ACTION(event: IMBusEvent.SEND_GROUP_RANK_ACTION) {
        // The event is handled only when the account has an hx_user, and events for other groups
        // return from the whole method. The message list refreshes when the send succeeds; errors
        // and progress are ignored.
        AppAccount.incUserInfo?.hxUserInfo?.hx_user?.let { currentUserName ->
            if (event.hx_group_id != toChatUsername) {
                return
            }
            GroupRankUtil.sendGroupRankAckMessage(
                currentUserName,
                toChatUsername,
                event.userGroupNickname,
                event.groupRank,
                event.userHxUserId,
                object : EMCallBack {
                    override fun onSuccess() {
                        messageList.refresh()
                    }

                    override fun onError(code: Int, error: String?) {
                    }

                    override fun onProgress(progress: Int, status: String?) {
                    }
                }
            )
        }

    }

    @Subscribe
    fun RECEIVE_SEND_GROUP_ROLE_CHANGE_ACTION(event: IMBusEvent.SEND_GROUP_ROLE_CHANGE_ACTION) {
        // Events for other groups are ignored. The role-change notice is sent with the event's
        // fields, and the list refreshes on success.
        if (event.hx_group_id != toChatUsername) {
            return
        }
        GroupRoleChangeUtil.sendGroupRoleChangeMessage(
            event.hx_group_id,
            event.hx_user_id,
            event.userGroupNickname,
            event.roleChangeContent,
            event.roleChangeType,
            object : EMCallBack {
                override fun onSuccess() {
                    messageList.refresh()
                }

                override fun onError(code: Int, error: String?) {
                }

                override fun onProgress(progress: Int, status: String?) {
                }
            }
        )
    }

    @Subscribe
    fun RECEIVE_SEND_MUTE_CONVERSATION_ACTION(event: IMBusEvent.SEND_MUTE_CONVERSATION_ACTION) {
        if (event.hx_group_id != toChatUsername) {
            return
        }
        // The input state is checked again before the mute notice is sent, based on the
        // conversation's current mute flag. Send errors are ignored.
        checkConversationMutable()
        EaseMuteConversationUtil.sendMuteConversationMessage(
            event.hx_group_id,
            event.mutable,
            object : EMCallBack {
                override fun onSuccess() {
                    messageList.refresh()
                }

                override fun onError(code: Int, error: String?) {
                }

                override fun onProgress(progress: Int, status: String?) {
                }
            }
        )
    }

    @Subscribe
    fun RECEIVE_ACTION_ROBOT_MESSAGE(event: IMBusEvent.ACTION_ROBOT_MESSAGE) {
        if (event.hx_group_id != toChatUsername) {
            // Robot-message events refresh the list only when they belong to this group.
            return
        }
        messageList.refresh()
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result from the @ picker with data is handled. The picked id is read
        // from the hx_user_id extra, which may be null, and is passed to inputAtUsername with
        // false.
        if (Activity.RESULT_OK == resultCode && REQUEST_CODE_SELECT_AT_USER == requestCode && data != null) {
            inputAtUsername(
                data.getStringExtra("hx_user_id"),
                false
            )
        }
    }
    /**
     * A non-empty extra_chat_history_msg_id puts the screen into a read-only view: the more button
     * and the input menu are hidden, and the id is returned. A missing or empty id returns null.
     * The hiding happens on every call that finds an id.
     */
    override fun getLoadChatHistoryMsgId(): String? {
        if (arguments?.containsKey("extra_chat_history_msg_id") == true) {
            arguments?.getString("extra_chat_history_msg_id")?.let {
                if (it.isNotEmpty()) {
                    smartToolBar?.setRightImageVisibility(View.GONE)
                    inputMenu.visibility = View.GONE
                    return it
                }
            }
        }
        return null
    }
    override fun getUnreadMsgCount(): Int {
        // Only chatType 2 shows the banner; other types return 0 without touching newMsgLayout.
        // Example: 12 unread messages give the text "12条未读消息", and tapping it seeks 12 messages
        // back and removes the banner. A count of 0 clears any old banner.
        if (chatType == 2) {
            val unreadMsgCount = conversation.unreadMsgCount
            if (unreadMsgCount > 0) {
                newMsgLayout.removeAllViews()
                var view = LayoutInflater.from(mHostContext)
                    .inflate(R.layout.im_view_new_msg_count, null)
                view.findViewById<TextView>(R.id.tvNewMsgCount).text =
                    unreadMsgCount.toString() + "条未读消息"
                view.onClick {
                    messageList.seekToNewMsgTopPosition(unreadMsgCount)
                    newMsgLayout.removeAllViews()
                }
                newMsgLayout.addView(view)
            } else {
                newMsgLayout.removeAllViews()
            }
            return unreadMsgCount
        }
        return 0
    }

    /**
     * Writes into the message the JSON built from the sender's profile in this group, the
     * commodity info (only once it has loaded) and the session group info. If the helper returns
     * null, the IM_MESSAGE_ATTR_EXTENSION attribute is not set.
     */
    override fun onSetMessageAttributes(message: EMMessage) {
        val easeUserInfo = EaseUserUtils.getUserInfo(
            toChatUsername,
            EMClient.getInstance().currentUser
        )
        val json: String? = EaseUserUtils.putUserInfoToMessageAttr(
            easeUserInfo,
            if (::easeUserCommodityInfo.isInitialized) easeUserCommodityInfo else null,
            mSessionGroupInfo
        )
        json?.let {
            message.setAttribute("IM_MESSAGE_ATTR_EXTENSION", it)
        }
    }

    /**
     * A new provider is returned on each call. It holds no state, so separate instances behave the
     * same.
     */
    override fun onSetCustomChatRowProvider(): EaseCustomChatRowProvider {
        return CustomChatRowProvider()
    }

    /**
     * Only TXT messages get custom rows. The first boolean flag found true decides the row, and 0
     * or null means the default row. Red packet rows use separate send and receive types, while
     * the other custom kinds use one type for both directions. The count of 8 matches the
     * constants 1 through 8 in the companion object.
     */
    private class CustomChatRowProvider : EaseCustomChatRowProvider {
        override fun getCustomChatRowType(message: EMMessage): Int {
            if (message.type == EMMessage.Type.TXT) {
                if (message.getBooleanAttribute(
                        "is_money_msg",
                        false
                    )
                ) {
                    // A red packet gets type 1 when received and type 2 when sent.
                    return if (message.direct() == EMMessage.Direct.RECEIVE) {
                        MESSAGE_TYPE_RECV_RED_PACKET
                    } else {
                        MESSAGE_TYPE_SEND_RED_PACKET
                    }
                } else if (message.getBooleanAttribute(
                        "is_open_money_msg",
                        false
                    )
                ) {
                    return if (message.direct() == EMMessage.Direct.RECEIVE) {
                        MESSAGE_TYPE_RECV_RED_PACKET_ACK
                    } else {
                        MESSAGE_TYPE_SEND_RED_PACKET_ACK
                    }
                } else if (message.getBooleanAttribute(
                        "is_group_rank_msg",
                        false
                    )
                ) {
                    return MESSAGE_TYPEGROUP_RANK
                } else if (message.getBooleanAttribute(
                        "is_role_change_msg",
                        false
                    )
                ) {
                    return MESSAGE_TYPE_ROLE_CHANGE
                } else if (message.getBooleanAttribute(
                        "message_recall",
                        false
                    )
                ) {
                    return MESSAGE_TYPE_RECALL
                } else if (message.getBooleanAttribute(
                        "is_mute_conversation_msg",
                        false
                    )
                ) {
                    return MESSAGE_TYPE_MUTE_CONVERSATION
                }
            }
            return 0
        }

        /**
         * Returns a new presenter for the same flags that getCustomChatRowType checks. Recall is
         * tested here before rank and role change, so a message with several flags set can be
         * matched differently by the two methods.
         */
        override fun getCustomChatRow(
            message: EMMessage,
            position: Int,
            adapter: BaseAdapter
        ): EaseChatRowPresenter? {
            if (message.type == EMMessage.Type.TXT) {
                if (message.getBooleanAttribute(
                        "is_money_msg",
                        false
                    )
                ) {
                    return ChatRowRedPacketPresenter()
                } else if (message.getBooleanAttribute(
                        "is_open_money_msg",
                        false
                    )
                ) {
                    return ChatRowRedPacketAckPresenter()
                } else if (message.getBooleanAttribute(
                        "message_recall",
                        false
                    )
                ) {
                    return EaseChatRecallPresenter()
                } else if (message.getBooleanAttribute(
                        "is_group_rank_msg",
                        false
                    )
                ) {
                    return ChatRowGroupRankAckPresenter()
                } else if (message.getBooleanAttribute(
                        "is_role_change_msg",
                        false
                    )
                ) {
                    return ChatRowGroupRoleChangePresenter()
                } else if (message.getBooleanAttribute(
                        "is_mute_conversation_msg",
                        false
                    )
                ) {
                    return ChatRowMuteConversationPresenter()
                }
            }
            return null
        }

        override fun getCustomChatRowTypeCount(): Int {
            //number of custom chat row types
            return 8
        }

    }

    /**
     * For a received message, the sender's profile in this group opens the user card; if no
     * profile is found, nothing happens. For a sent message, the user's own card opens with
     * self=true.
     */
    override fun onAvatarClick(emMessage: EMMessage) {
        if (emMessage.direct() == EMMessage.Direct.RECEIVE) {
            val easeUserInfo = EaseUserUtils.getUserInfo(
                toChatUsername,
                emMessage.from
            )
            easeUserInfo?.let {
                ARouterUtils.navigationWithDefaultAnim(
                    "/iInc/UserCard",
                    -1,
                    BundleHelper()
                        .putString("other_user_id", it.user_id)
                        .putString("fromChat", "")
                        .putString("hx_group_id", it.hx_group_id)
                        .putString("hx_user_id", it.hx_user_id)
                        .build()
                )
            }
        } else {
            //跳转至用户名片页面
            ARouterUtils.navigationWithDefaultAnim(
                "/iInc/UserCard", -1, BundleHelper()
                    .putBoolean("self", true)
                    .build()
            )
        }
    }

    /**
     * A long press on an avatar inserts an @ mention: the current user for sent messages, or the
     * sender for received ones.
     */
    override fun onAvatarLongClick(emMessage: EMMessage) {
        if (emMessage.direct() == EMMessage.Direct.SEND) {
            inputAtUsername(EMClient.getInstance().currentUser)
        } else {
            inputAtUsername(emMessage.from)
        }
    }

    /**
     * Returning true tells the base class the resend was handled here. The actual resend happens
     * only if the dialog built by ResendDialogConfig is confirmed.
     */
    override fun onResendClick(message: EMMessage): Boolean {
        CommonActionsDialog.generate(ResendDialogConfig(this, message))
            .show(
                childFragmentManager,
                ""
            )
        return true
    }

    /**
     * Only red packet messages are handled, and true is returned for all of them. Missing
     * attributes default to an empty string.
     */
    override fun onMessageBubbleClick(message: EMMessage): Boolean {
        //红包消息点击处理，其他消息返回false
        if (message.getBooleanAttribute("is_money_msg", false)) {
            //获取红包id、类型、祝福语
            val rp_id = message.getStringAttribute("ID", "")
            val rp_type = message.getStringAttribute("money_type_special", "")
            val rp_greeting = message.getStringAttribute("money_greeting", "")
            val rp_skin_excrete_image = message.getStringAttribute("config_rp_skin_excrete_image", "")
            val rp_skin_detail_image = message.getStringAttribute("config_rp_skin_detail_image", "")
            val easeUserInfo = EaseUserUtils.parseMessageAttrUserInfo(message)
            val rp_sender_id = easeUserInfo?.hx_user_id ?: ""
            val rp_sender_name = easeUserInfo?.userGroupNickname ?: ""
            val rp_sender_avatar_url = easeUserInfo?.userAvatar ?: ""
            // An unopened, unexpired packet is first checked with the server. Opened or expired
            // packets go straight to the detail screen.
            if (!RedPacketUtil.isOpenedRedPacket(message) && !RedPacketUtil.isExpiredRedPacket(
                    message
                )
            ) {
                // An unknown type, or a type with no API parameter, consumes the click without any
                // feedback.
                val rpType = RedPacketType.parseValueToRedPacketType(rp_type) ?: return true
                val rp_type_value = rpType.messageRedPacketApiParam() ?: return true
                // The handler's bound invoke becomes the completion, so the server's status code
                // (10000, 80000 or 80001) drives which dialog RedPacketStatusHandler shows.
                checkRpStatus(
                    redPacketId = rp_id,
                    rpApiType = rp_type_value,
                    completion = RedPacketStatusHandler(
                        this,
                        rp_sender_avatar_url,
                        rp_sender_name,
                        rp_skin_excrete_image,
                        rp_greeting,
                        message,
                        rp_id,
                        rp_type,
                        rp_skin_detail_image,
                        rp_sender_id
                    )::invoke
                )
            } else {
                // The detail screen gets the same extras that RedPacketStatusHandler passes after
                // a successful grab.
                openActivity(
                    Intent(mHostContext, IMRPDetailActivity::class.java)
                        .putExtra("hx_group_id", toChatUsername)
                        .putExtra("ID", rp_id)
                        .putExtra("money_type_special", rp_type)
                        .putExtra("money_greeting", rp_greeting)
                        .putExtra("config_rp_skin_detail_image", rp_skin_detail_image)
                        .putExtra("extra_red_packet_sender_name", rp_sender_name)
                        .putExtra("extra_red_packet_sender_avatar", rp_sender_avatar_url)
                )
            }
            return true
        }
        return false
    }

    /**
     * Shows the loading view on the main thread when subscribed. CheckRpStatusObserver hides it
     * and calls completion with 10000 on success, or with 80000 or 80001 for those server errors.
     * Any other error shows a toast only, so no dialog appears.
     */
    private fun checkRpStatus(
        redPacketId: String,
        rpApiType: String,
        completion: (orderId: Int) -> Unit
    ) {
        val params = mapOf<String, Any>(
            "red_order_id" to redPacketId,
            "type" to rpApiType
        )
        IMService.imServiceAPI
            .issueCheckRPStatus(APIDataHelper.generateRequestBody(params))
            .compose(RxSchedulers.networkRequest())
            .compose(GlobalErrorProcessor.processGlobalError(false))
            .doOnSubscribe {
                UIHelper.showLoading(mHostContext)
            }
            .subscribeOn(AndroidSchedulers.mainThread())
            .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(CheckRpStatusObserver(completion))
    }

    /**
     * Unlike checkRpStatus, no loading view is shown. RobRPPacketObserver calls completion with
     * 10000 on success and with 40004 for that server error; any other error only shows a toast.
     */
    internal fun robRPPacket(
        redPacketId: String,
        completion: (orderId: Int) -> Unit
    ) {
        val params = mapOf<String, Any>(
            "red_order_id" to redPacketId
        )
        IMService.imServiceAPI
            .issueRobRedPacket(APIDataHelper.generateRequestBody(params))
            .compose(RxSchedulers.networkRequest())
            .compose(GlobalErrorProcessor.processGlobalError(false))
            .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(RobRPPacketObserver(completion))
    }

    /**
     * Every message is cast to a command body, and actions not listed here are ignored. Most
     * actions let their helper update local state and then refresh the list, while a group report
     * runs checkOrgStatus again. super runs once, after the whole batch.
     */
    override fun onCmdMessageReceived(messages: List<EMMessage>) {
        messages.forEach {
            val cmdBody = it.body as EMCmdMessageBody
            when (cmdBody.action()) {
                "refresh_mute_conversation_action" -> {
                    EaseMuteConversationUtil.receiveMuteConversationMessage(it)
                    messageList.refresh()
                }
                "refresh_group_rank_action" -> {
                    GroupRankUtil.receiveGroupRankAckMessage(it)
                    messageList.refresh()
                }
                "refresh_group_report_action" -> {
                    checkOrgStatus()
                }
                "refresh_role_change_action" -> {
                    GroupRoleChangeUtil.receiveGroupRoleChangeMessage(it)
                    messageList.refresh()
                    //更新输入框状态
                    val roleChangeAction = it.getStringAttribute(
                        "message_extra_role_change_type",
                        ""
                    )
                    // Example: the type "is_shutup=true" splits into ["is_shutup", "true"], the
                    // second part becomes true, and the input closes. "is_shutup=false" reopens
                    // it. Other role-change types leave the input alone.
                    if (roleChangeAction.contains("is_shutup=true") || roleChangeAction.contains("is_shutup=false")) {
                        updateInputMenuWithUserIsShutupState(
                            roleChangeAction.split("=")[1].toBoolean()
                        )
                    }
                }
                "refresh_group_announcement_action" -> {
                    NotifyGroupAnnouncementChangUtil.receiveGroupAnnouncementAckMessage(it)
                    messageList.refresh()
                }
                "refresh_group_money_action" -> {
                    RedPacketUtil.receiveRedPacketAckMessage(it)
                    messageList.refresh()
                }
            }
        }
        super.onCmdMessageReceived(messages)
    }

    /**
     * user long click
     *
     * @param message
     * @param anchorView  view the PopupWindow is shown against
     */
    override fun onMessageBubbleLongClick(message: EMMessage, anchorView: View) {
        // The menu layout is chosen from the message type and flags. Calls, red packets, locations
        // and files share one layout. Big-expression text uses the image layout. Types not listed
        // get no menu at all.
        var view: View? = null
        when (message.type) {
            EMMessage.Type.TXT ->
                if (message.getBooleanAttribute(
                        "is_video_call",
                        false
                    ) || message.getBooleanAttribute(
                        "is_voice_call",
                        false
                    ) || message.getBooleanAttribute(
                        "is_money_msg", false)
                )
                    View.inflate(
                        mHostContext,
                        R.layout.im_chat_menu_for_red_packet,
                        null
                    ).also {
                        view = it
                    }
                else if (message.getBooleanAttribute("em_is_big_expression", false))
                    View.inflate(
                        mHostContext,
                        R.layout.im_chat_menu_for_image,
                        null
                    ).also {
                        view = it
                    }
                else
                    View.inflate(
                        mHostContext,
                        R.layout.im_chat_menu_for_text,
                        null
                    ).also {
                        view = it
                    }
            EMMessage.Type.IMAGE -> View.inflate(
                mHostContext,
                R.layout.im_chat_menu_for_image,
                null
            ).also {
                view = it
            }
            EMMessage.Type.VIDEO -> View.inflate(
                mHostContext,
                R.layout.im_chat_menu_for_video,
                null
            ).also {
                view = it
            }
            EMMessage.Type.LOCATION -> View.inflate(
                mHostContext,
                R.layout.im_chat_menu_for_red_packet,
                null
            ).also {
                view = it
            }
            EMMessage.Type.FILE -> View.inflate(
                mHostContext,
                R.layout.im_chat_menu_for_red_packet,
                null
            ).also {
                view = it
            }
            EMMessage.Type.VOICE -> View.inflate(
                mHostContext,
                R.layout.im_chat_menu_for_voice,
                null
            ).also {
                view = it
            }
            else -> {
            }
        }

        view?.apply {
            // Each layout may lack some of these ids. findViewById then returns null, and the safe
            // calls below skip those items.
            val copy = this.findViewById<View>(R.id.menu_copy)
            val replyAction = findViewById<View>(R.id.menu_reply)
            val replyLine = findViewById<View>(R.id.replyLine)
            val actionRecall = findViewById<View>(R.id.menu_recall)
            val recalLine = findViewById<View>(R.id.recallLine)
            val actionDelete = findViewById<View>(R.id.menu_delete)
            val actionSaveExpr = findViewById<View>(R.id.menu_saveExpr)
            val saveExprLine = findViewById<View>(R.id.saveExprLine)

            /*
             * Popup window to show menu
             */
            val location = Util.calculateRectOnScreen(anchorView)
            // Shifting right by 1 halves the display width; for example, 1080 px gives 540.
            // Bubbles centred at or left of this line get the first popup position.
            val halfDisplayWidth = UIUtils.getDisplayWidth() shr 1
            UIUtils.getDisplayHeight()

            // Only the sender's own messages can be recalled, so the recall item and its divider
            // are hidden for received messages.
            if (message.direct() == EMMessage.Direct.RECEIVE) {
                actionRecall?.visibility = View.GONE
                recalLine?.visibility = View.GONE
            }
            // 发送超过两分钟的消息不可撤回
            if (message.direct() == EMMessage.Direct.SEND && System.currentTimeMillis() - message.msgTime > 120000) {
                // Example: a message sent 90 s ago is within 120000 ms and keeps the recall item,
                // while one sent 150 s ago loses it.
                actionRecall?.visibility = View.GONE
                recalLine?.visibility = View.GONE
            }
            // The sender's own messages cannot be replied to or saved as an expression, so those
            // items and their dividers are hidden.
            if (message.direct() == EMMessage.Direct.SEND) {
                replyAction?.visibility = View.GONE
                replyLine?.visibility = View.GONE
            }
            if (message.direct() == EMMessage.Direct.SEND) {
                saveExprLine?.visibility = View.GONE
                actionSaveExpr?.visibility = View.GONE
            }

            val popupWindow: CommonPopupWindow = CommonPopupWindow.Builder(mHostContext)
                .setView(this)
                .setWidthAndHeight(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .create()
            // For a bubble on the left half, the popup is placed at the bubble's horizontal middle
            // and raised by the bubble's full height. On the right half, it is shifted left by
            // half the popup's width and raised by half the bubble's height.
            if (location.centerX() <= halfDisplayWidth) {
                popupWindow.showAsDropDown(
                    anchorView,
                    anchorView.width / 2,
                    -anchorView.measuredHeight
                ) // 设置PopupWindow弹出位置
            } else {
                popupWindow.showAsDropDown(
                    anchorView,
                    -popupWindow.width / 2,
                    -anchorView.measuredHeight / 2
                ) // 设置PopupWindow弹出位置
            }

            //extract big expr
            actionSaveExpr?.onClick {
                popupWindow.dismiss()
                doSaveExprMessage()
            }

            //copy message
            copy?.onClick {
                popupWindow.dismiss()
                doCopyMessage()
            }
            //delete message
            actionDelete?.onClick {
                popupWindow.dismiss()
                doDeleteMessage()
            }
            //reply message
            replyAction?.onClick {
                popupWindow.dismiss()
                doReplyMessage()
            }
            //recall message
            actionRecall?.onClick {
                popupWindow.dismiss()
                doRecallMessage()
            }
        }
    }

    private fun doSaveExprMessage() {
        var bigExprUrl: String? = null
        // The URL comes from em_expression_path for big-expression text, or from the remote URL
        // for images. Any other type, or a missing value, leaves it null and nothing happens.
        when (contextMenuMessage.type) {
            EMMessage.Type.TXT -> {
                if (contextMenuMessage.getBooleanAttribute(
                        "em_is_big_expression",
                        false
                    )
                ) {
                    contextMenuMessage.getStringAttribute(
                        "em_expression_path",
                        null
                    )?.let {
                        bigExprUrl = it
                    }
                }
            }
            EMMessage.Type.IMAGE -> {
                (contextMenuMessage.body as EMImageMessageBody).remoteUrl?.let {
                    bigExprUrl = it
                }
            }
            else -> {
            }
        }

        bigExprUrl?.let { imageUrl ->
            KLog.d("im_log", "bigExprUrl : $imageUrl")
            // defer creates a new download for each subscription. On success the downloaded file
            // goes to the bottom sheet; on failure a generic error toast is shown.
            Observable.defer(
                DownloadExprCallable(
                    imageUrl
                )
            )
                .compose(RxSchedulers.networkRequest())
                .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(object : ApiObserver<File>() {
                    override fun success(apiResponse: File) {
                        showGroupShareDialog(apiResponse)
                    }

                    override fun dealError(apiError: APIError) {
                        super.dealError(apiError)
                        UIHelper.showUnknownErrorWithToast()
                    }
                })
        }
    }

    /**
     * Builds a bottom sheet from the easeui layout. The add action is given the dialog and the
     * downloaded file, the cancel action is given only the dialog, and tapping outside also closes
     * it.
     */
    private fun showGroupShareDialog(apiResponse: File) {
        val dialog = BottomSheetDialog(mHostContext)
        val inflate = LayoutInflater.from(mHostContext)
            .inflate(com.elvedor.android.im.easeui.R.layout.ease_dialog_big_expr, null)
        val tvAddToExpr = inflate.findViewById<TextView>(com.elvedor.android.im.easeui.R.id.tvAddToExpr)
        val tvCancel = inflate.findViewById<TextView>(com.elvedor.android.im.easeui.R.id.tvCancel)
        tvAddToExpr.onClick(GroupShareExprClick(dialog, apiResponse)::invoke)
        tvCancel.onClick(GroupShareDismissClick(dialog)::invoke)
        dialog.setCanceledOnTouchOutside(true)
        dialog.setContentView(inflate)
        dialog.show()
    }

    private fun doCopyMessage() {
        // The clip has a null label and holds the raw text of the text message body.
        clipboard.setPrimaryClip(
            ClipData.newPlainText(
                null,
                (contextMenuMessage.body as EMTextMessageBody).message
            )
        )
    }

    private fun doDeleteMessage() {
        // The message is removed from the local conversation only, and the list is refreshed so
        // the row disappears.
        conversation.removeMessage(contextMenuMessage.msgId)
        messageList.refresh()
    }

    private fun doReplyMessage() {
        val msg =
            (contextMenuMessage.body as EMTextMessageBody).message
        // Texts longer than 39 characters are cut to their first 30. For example, a 50-character
        // message becomes "[" + 30 characters + "...]" plus a newline, while a 39-character
        // message is quoted whole.
        val msgNew = if (msg.length > 39) {
            "[" + msg.substring(0, 30) + "...]\n"
        } else "[$msg]\n"
        inputMenu.insertText(msgNew)
    }

    private fun doRecallMessage() {
        // The recall call can throw HyphenateException, so the work runs on a new thread and UI
        // updates are posted back through MainLooper. The recall is made before the placeholder is
        // saved, so a failed recall leaves no placeholder and only shows a toast.
        Thread {
            try {
                // The " " text is replaced by the recall notice body. The placeholder copies the
                // original's chat type and time so it sorts into the original's position, and the
                // message_recall flag routes it to EaseChatRecallPresenter.
                val msgNotification = EMMessage.createTxtSendMessage(
                    " ",
                    contextMenuMessage.to
                )
                val txtBody = EMTextMessageBody(
                    resources.getString(R.string.msg_recall_by_self))
                msgNotification.addBody(txtBody)
                msgNotification.chatType = contextMenuMessage.chatType
                msgNotification.msgTime = contextMenuMessage.msgTime
                msgNotification.localTime = contextMenuMessage.msgTime
                msgNotification.setAttribute("message_recall", true)
                msgNotification.status = EMMessage.Status.SUCCESS
                EMClient.getInstance().chatManager().recallMessage(contextMenuMessage)
                EMClient.getInstance().chatManager().saveMessage(msgNotification)
                MainLooper.runOnUiThread {
                    messageList.refresh()
                }
            } catch (e: HyphenateException) {
                KLog.e(e)
                MainLooper.runOnUiThread {
                    ToastHelper.toastMessage(getString(R.string.recall_msg_failure))
                }
            }
        }.start()
        // The ding record is deleted straight away on the calling thread, whether or not the
        // recall on the background thread succeeds.
        EaseDingMessageHelper.get().delete(contextMenuMessage)
    }

    /**
     * Fills RedPacketInfo with the user's avatar and group nickname, which are null when the
     * profile is missing. The chat type is fixed at 2, and the group member count is whatever
     * syncGroupInfo last stored.
     */
    override fun onOpenModeRedPacket() {
        val easeUserInfo = EaseUserUtils.getUserInfo(
            toChatUsername,
            EMClient.getInstance().currentUser
        )
        val redPacketInfo = RedPacketInfo()
        redPacketInfo.fromAvatarUrl = easeUserInfo?.userAvatar
        redPacketInfo.fromNickName = easeUserInfo?.userGroupNickname
        redPacketInfo.toGroupId = toChatUsername
        redPacketInfo.groupMemberCount = mGroupMembersCount
        redPacketInfo.chatType = 2

        ARouterUtils.navigationWithDefaultAnim(
            "/iIM/RedPacket",
            -1,
            BundleHelper().putParcelable("red_packet_info", redPacketInfo).build()
        )
    }

    @Subscribe
    fun RECEIVE_SAVE_BIG_EXPR_ACTION(event: IMBusEvent.REFRESH_BIG_EXPR_ACTION) {
        // When an expression is saved elsewhere, the emoji panel is reloaded so the new expression
        // appears.
        inputMenu.emojiconMenu.refreshEmojiconGroup()
    }

    /**
     * A path that does not exist is ignored silently. Otherwise the file is uploaded as an
     * expression, and SaveBigExpressionHandler receives the remote URL.
     */
    override fun saveBigExpression(exprGroupId: Int, bigExprPath: String) {
        val file = File(bigExprPath)
        if (file.exists()) {
            UploadFileUtil.doUploadFile(
                this,
                file,
                UploadType.EXPR,
                SaveBigExpressionHandler(
                    this,
                    exprGroupId
                )
            )
        }
    }

    private fun showOrgNormalStatus() {
        // A group back to normal drops the warning banner; the input follows the mute checks.
        topLayout.removeAllViews()
    }

    companion object {
        /**
         * Row type ids 1 to 8 must stay distinct and within the count of 8 returned by
         * getCustomChatRowTypeCount, because 0 is the value used for messages with no custom row.
         */
        private const val MESSAGE_TYPE_RECV_RED_PACKET = 1
        private const val MESSAGE_TYPE_SEND_RED_PACKET = 2
        private const val MESSAGE_TYPE_SEND_RED_PACKET_ACK = 3
        private const val MESSAGE_TYPE_RECV_RED_PACKET_ACK = 4
        private const val MESSAGE_TYPE_RECALL = 5
        private const val MESSAGE_TYPEGROUP_RANK = 6
        private const val MESSAGE_TYPE_MUTE_CONVERSATION = 7
        private const val MESSAGE_TYPE_ROLE_CHANGE = 8

        /**
         * Ties the @ member picker launched in setUpView to the result handling in
         * onActivityResult.
         */
        private const val REQUEST_CODE_SELECT_AT_USER = 15

    }
}

///////////////////////////////////////////////////////////////////////////////////////////////////////////////
internal class RedPacketStatusHandler(private val fragment: IMChatFragment, private val senderAvatar: String,
                                      private val senderNickname: String, private val rpSkinExcreteImage: String?,
                                      private val rpGreetings: String?, private val message: EMMessage,
                                      private val redPacketId: String?, private val packetType: String?,
                                      private val rpSkinDetailImage: String, private val senderId: String) : (Int) -> Unit {

    /**
     * Builds the open dialog for one packet from the status code. 80000 and 10000 show the
     * greeting with the open button hidden or shown. 80001 shows the deadline text and marks the
     * message expired. Any other code leaves the button at the dialog's default. The !! operators
     * depend on the fragment passing non-null values.
     */
    override fun invoke(statusCode: Int) {
        RPOpenDialog.generate {
            setSenderAvatar(senderAvatar)
            setSenderNickName(senderNickname)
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
                    RedPacketUtil.setRedPacketExpired(message, fragment.messageList)
                }
                10000 // 可抢
                -> {
                    showOpenRPButton(true)
                    setGreetings(rpGreetings!!)
                }
            }
            setOpenRPCallback {
                // The grab completion runs for 10000 and for 40004. Both mark the message opened
                // and open the detail screen, but only 10000 sends the ACK message.
                fragment.robRPPacket(redPacketId!!) { errorCode ->
                    RedPacketUtil.setRedPacketOpened(message, fragment.messageList)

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
                        var userNickNameInGroup: String?
                        val userInfo = EaseUserUtils.getUserInfo(toChatUsername, eMClient.currentUser)
                        // The name in the ACK is the group nickname when it is set, then the
                        // profile's hx_user_id, and the SDK's current user when there is no
                        // profile.
                        userNickNameInGroup = if (userInfo != null) {
                            if (TextUtils.isEmpty(userInfo.userGroupNickname))
                                userInfo.hx_user_id
                            else
                                userInfo.userGroupNickname
                        } else {
                            eMClient.currentUser
                        }
                        RedPacketUtil.sendRedPacketAckMessage(message, senderId,
                                senderNickname, eMClient.currentUser,
                                userNickNameInGroup, object : EMCallBack {
                            override fun onProgress(progress: Int, status: String?) {
                                // do nothing
                            }

                            override fun onSuccess() {
                                fragment.messageList.refresh()
                            }

                            override fun onError(code: Int, error: String?) {
                                // do nothing
                            }
                        })
                    }
                }
            }
            // The record link opens the detail screen with the same extras, without trying to grab
            // the packet.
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
 * Hides the loading view in both the success and the error path. Only server errors 80000 and
 * 80001 reach completion, so the dialog is not shown for any other failure.
 */
internal class CheckRpStatusObserver(private val completion: (Int) -> Unit) : ApiObserver<APIResponse>() {

    override fun success(apiResponse: APIResponse) {
        UIHelper.hideLoading()
        completion(10000)
    }

    override fun dealError(apiError: APIError) {
        super.dealError(apiError)
        UIHelper.hideLoading()
        if (apiError is APIError.ServerError) {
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

/**
 * A successful grab reports 10000. Server error 40004 shows its message and still reports 40004
 * through completion; any other error only shows a toast.
 */
internal class RobRPPacketObserver(private val completion: (Int) -> Unit) : ApiObserver<APIResponse>() {

    override fun success(apiResponse: APIResponse) {
        completion(10000)
    }

    override fun dealError(apiError: APIError) {
        super.dealError(apiError)
        if (apiError is APIError.ServerError) {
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

    /**
     * A null upload URL stops here. The group id is sent as a string, and a reply without data or
     * an id is ignored. On success the expression is added to its Realm group with the converted
     * timestamp, and the panel reloads.
     */
    override fun invoke(remoteBigExprUrl: String?) {
        if (remoteBigExprUrl == null) return

        val params = mapOf("id" to exprGroupId.toString(), "image" to remoteBigExprUrl)
        IMService.imServiceAPI.issueCreateExprToGroup(APIDataHelper.generateRequestBody(params))
                .compose(RxSchedulers.networkRequest())
                .compose(GlobalErrorProcessor.processGlobalError(true))
                .`as`(RxLifecycleUtils.bindUntilEvent(fragment, Lifecycle.Event.ON_DESTROY))
                .subscribe(object : ApiObserver<APIResponseData<ImExprs>>() {
                    override fun success(apiResponse: APIResponseData<ImExprs>) {
                        val data = apiResponse.data ?: return
                        val serverId: Int = data.id ?: return
                        val timestamp = data.create_timestamp
                        EaseRealmHelper.addEmojiconItemToGroup(exprGroupId, serverId,
                                APIDataHelper.timestampFor10ByteTo13Byte(timestamp), remoteBigExprUrl)
                        fragment.inputMenu.emojiconMenu.refreshEmojiconGroup()
                    }
                })
    }

}
///////////////////////////////////////////////////////////////////////////////////////////////////////////////
internal class DownloadExprCallable(private val bigExprUrl: String) : Callable<ObservableSource<File>> {

    /**
     * Glide's submit().get() blocks until the file is downloaded, so this must run off the main
     * thread, which the caller's scheduler compose is there to provide. It emits a single file
     * with onNext and does not call onComplete. Any failure is wrapped in a RuntimeException and
     * passed to onError.
     */
    override fun call(): ObservableSource<File> {
        return ObservableSource<File> {
            try {
                it.onNext(Glide.with(AppUtils.getApp())
                        .download(bigExprUrl)
                        .submit()
                        .get())
            } catch (e: Exception) {
                it.onError(RuntimeException("download image fail : ", e))
            }
        }
    }

}
///////////////////////////////////////////////////////////////////////////////////////////////////////////////
internal class ResendDialogConfig(private val fragment: IMChatFragment, private val message: EMMessage) : (CommonActionsDialog) -> CommonActionsDialog {

    /**
     * Confirming sets the message status back to CREATE before sendMessage, so the message is sent
     * again as a new send. Cancel only closes the dialog.
     */
    override fun invoke(dialog: CommonActionsDialog) = with(dialog) {
        setTitle("重发")
        setContent("确认重发该信息？")
        setConfirmBtnLabel("确定") {
            message.status = EMMessage.Status.CREATE
            fragment.sendMessage(message)
        }
        setCancelBtnLabel(UIUtils.getString(R.string.common_cancel))
        create()
    }

}

/**
 * Shows a fixed timeout toast each time it runs. It holds no state, so this single object can be
 * reused by any caller.
 */
internal object RecallTimeoutRunnable : Runnable {
    override fun run() {
        ToastHelper.toastMessage("消息撤回超时")
    }
}
