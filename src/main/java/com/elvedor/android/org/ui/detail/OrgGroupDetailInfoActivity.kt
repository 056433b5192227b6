/*
 * Shows the detail screen of one organization group, identified by the "hx_group_id" string in the
 * launching intent, and links out to its related screens. initView creates the two list adapters
 * and looks up an IM service through ARouter. initData then starts three separate requests, each
 * bound to ON_DESTROY: group info, the first page of members and the top leaderboard records.
 * Group info fills the views, pushes name, avatar, nickname and rank into the IM service, and
 * picks which buttons show. Exiting or dissolving calls the server first; only on success does it
 * update the IM side, post a bus event and finish.
 */
package com.elvedor.android.org.ui.detail

import com.elvedor.android.commonsdk.arouter.ARouterPathConstants
import com.alibaba.android.arouter.facade.annotation.Route
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import com.alibaba.android.arouter.launcher.ARouter
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.elvedor.android.commonres.aidl.IMServiceAIDL
import com.elvedor.android.commonres.app.AppAccount
import com.elvedor.android.commonres.helper.onClick
import com.elvedor.android.commonres.ui.BaseMVPActivity
import com.elvedor.android.commonres.ui.dialog.CommonActionsDialog
import com.elvedor.android.commonres.util.UIHelper
import com.elvedor.android.commonsdk.api.APIError
import com.elvedor.android.commonsdk.api.APIPageableResponseListData
import com.elvedor.android.commonsdk.api.APIResponse
import com.elvedor.android.commonsdk.api.APIResponseData
import com.elvedor.android.commonsdk.api.ApiObserver
import com.elvedor.android.commonsdk.api.GlobalErrorProcessor
import com.elvedor.android.commonsdk.event.BusProvider
import com.elvedor.android.commonsdk.event.CommonBusEvent
import com.elvedor.android.commonsdk.helper.BundleHelper
import com.elvedor.android.commonsdk.helper.openActivity
import com.elvedor.android.commonsdk.helper.openActivityForResult
import com.elvedor.android.commonsdk.util.APIDataHelper.generateRequestBody
import com.elvedor.android.commonsdk.util.APIDataHelper.getNonNullString
import com.elvedor.android.org.R
import com.elvedor.android.org.api.OrgService
import com.elvedor.android.org.entity.OrgCreateGroup
import com.elvedor.android.org.entity.OrgGroupInfo
import com.elvedor.android.org.entity.OrgGroupMember
import com.elvedor.android.org.entity.OrgRPRecord
import com.elvedor.android.org.ui.adapter.OrgCircleMemberAdapter
import com.elvedor.android.org.ui.adapter.OrgRPLeaderRecordAdapter
import com.elvedor.android.org.ui.manage.OrgGroupManageActivity
import com.elvedor.android.org.ui.rpleader.OrgGroupRPLeaderRecordActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import io.galvafen.library.mvp.arouter.ARouterUtils
import io.galvafen.library.mvp.glide.transform.GlideCircleTransform
import io.galvafen.library.mvp.http.RxSchedulers
import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent
import io.galvafen.library.mvp.util.ClipboardUtils
import io.galvafen.library.mvp.util.GsonUtils
import io.galvafen.library.mvp.util.RxLifecycleUtils
import io.galvafen.library.mvp.util.UIUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.org_activity_group_detail_info.*

/**
 * 组织详情信息
 */
@Route(path = ARouterPathConstants.PATH_ORG_DETAIL_INFO)
class OrgGroupDetailInfoActivity : BaseMVPActivity<IPresenter>() {
    // Read once, on first access, from the launching intent. A missing extra becomes an empty
    // string, which is then passed unchanged to every request, adapter and child screen.
    private val hx_group_id: String by lazy { intent.getStringExtra("hx_group_id") ?: "" }

    // Both adapters are assigned in initView. The success callbacks in getGroupMembers and
    // syncGroupRPLeaderRecord call setData on them, so a result arriving before initView runs
    // would throw UninitializedPropertyAccessException.
    private lateinit var orgCircleMemberAdapter: OrgCircleMemberAdapter
    private lateinit var orgRPLeaderRecordAdapter: OrgRPLeaderRecordAdapter

    override fun getLayoutResourceId(): Int = R.layout.org_activity_group_detail_info

    // Nullable because the ARouter lookup uses a safe cast. Every use goes through ?., so without
    // the service the IM-side steps (pinning, exiting, dissolving) are skipped while the server
    // calls still run.
    private var imServiceIMPL: IMServiceAIDL? = null

    // Nothing is injected from the AppComponent; the screen calls its services directly through
    // OrgService.
    override fun setupActivityComponent(appComponent: AppComponent) {

    }

    override fun initView() {
        // The toolbar's right image opens the share/report bottom sheet built in
        // showGroupShareDialog.
        getSmartToolBar()?.setRightImageClickListener {
            showGroupShareDialog()
        }

        // The safe cast yields null if the route resolves to nothing or to an object that is not
        // an IMServiceAIDL.
        imServiceIMPL = ARouter.getInstance().build("/iIM/ServiceIMPL").navigation() as? IMServiceAIDL

        orgRPLeaderRecordAdapter = OrgRPLeaderRecordAdapter(this, hx_group_id)
        rvRPLeaderBoard.adapter = orgRPLeaderRecordAdapter
        // Nested scrolling is turned off so this list scrolls with its parent rather than on its
        // own.
        rvRPLeaderBoard.isNestedScrollingEnabled = false
        orgCircleMemberAdapter = OrgCircleMemberAdapter(this, hx_group_id)
        rvGroupMembers.adapter = orgCircleMemberAdapter
    }

    // Filled from nick_format by syncGroupDetailInfo. It stays null until the first load succeeds,
    // and in that case the nickname editor receives an empty format.
    private var groupNicknameFormat: String? = null

    override fun initListener() {
        // Passes the introduction text currently shown, or a fixed fallback text when the view is
        // still empty, so the child screen gets its content without another request.
        ll_group_introduction.onClick {
            openActivity(Intent(this, OrgGroupIntroductionActivity::class.java)
                    .putExtra("hx_group_id", hx_group_id)
                    .putExtra("orgIntroduction", if (TextUtils.isEmpty(tvGroupIntroduction.text.toString())) "暂无组织介绍" else tvGroupIntroduction.text.toString()))
        }

        ll_group_nickname.onClick {
            // The editor's answer comes back in onActivityResult under CODE_GROUP_NICKNAME. The
            // prefilled nickname is the shown value, falling back to the account's card nickname
            // through getNonNullString.
            openActivityForResult(Intent(this, OrgGroupNicknameEditActivity::class.java)
                    .putExtra("hx_group_id", hx_group_id)
                    .putExtra("nickname_format", groupNicknameFormat ?: "")
                    .putExtra("nickname", getNonNullString(tvGroupNickname.text.toString(), (AppAccount.incUserInfo)?.userCardInfo?.nick_name ?: ""))
                    , CODE_GROUP_NICKNAME)
        }

        tvCopyGroupCode.onClick {
            // The group code is known only after group info has loaded. Until then the view is
            // empty, and a tap neither copies nor shows the dialog.
            if (tvGroupCode.text.isNotEmpty()) {
                ClipboardUtils.copyText(tvGroupCode.text)
                CommonActionsDialog.generate {
                    setContent("复制成功！可以愉快的在微博QQ.微信等平台推荐瞄语啦！爱你~")
                    setContentTextColor(UIUtils.getColor(R.color.common_text_secondary))
                    setConfirmBtnLabel(UIUtils.getString(R.string.common_ok), null)
                    create()
                }.show(supportFragmentManager, "")
            }
        }
        ivMoreMembers.onClick {
            openActivity(Intent(this, OrgGroupMembersActivity::class.java)
                    .putExtra("hx_group_id", hx_group_id))
        }

        // The switch is set to the IM pin state before its listener is attached, and
        // setCheckedImmediately is used for that, so this first update does not fire the toggle
        // logic below.
        imServiceIMPL?.run { switchConversationTop.setCheckedImmediately(checkConversationIsTop(hx_group_id)) }
        // The action comes from the IM service's current state, not from isChecked: a pinned
        // conversation is unpinned, any other is pinned. Without the service the switch moves but
        // nothing changes.
        switchConversationTop.setOnCheckedChangeListener { view, isChecked ->
            imServiceIMPL?.run {
                if (checkConversationIsTop(hx_group_id)) {
                    cancelConversationTop(hx_group_id)
                } else {
                    setConversationToTop(hx_group_id)
                }
            }
        }

        // Opens the full leaderboard; this screen only previews the first five records loaded in
        // syncGroupRPLeaderRecord.
        ll_rp_leader_board.onClick {
            openActivity(Intent(this, OrgGroupRPLeaderRecordActivity::class.java)
                    .putExtra("hx_group_id", hx_group_id))
        }

        ll_chat_history.onClick {
            ARouterUtils.navigationWithDefaultAnim("/iIM/ChatHistory", -1, BundleHelper().putString("hx_group_id", hx_group_id).build())
        }

        ll_group_manage.onClick {
            // Returning with RESULT_OK under CODE_GROUP_MANAGE triggers a silent reload of group
            // info, because management may change name, avatar or role.
            openActivityForResult(Intent(this, OrgGroupManageActivity::class.java)
                    .putExtra("hx_group_id", hx_group_id)
                    , CODE_GROUP_MANAGE)
        }

        tv_group_announcement.onClick{
            // Same fallback pattern as the introduction: an empty announcement view sends a fixed
            // placeholder text instead.
            openActivity(Intent(this, OrgGroupAnnouncementActivity::class.java)
                    .putExtra("orgAnnouncement", if (TextUtils.isEmpty(tv_group_announcement.text.toString())) "暂无组织公告" else tv_group_announcement.text.toString()))
        }

        // This button is visible only for non-owners, by the visibility rule in
        // syncGroupDetailInfo. The request is sent only after the user confirms.
        tvExitGroup.onClick {
            CommonActionsDialog.generate {
                setTitle("退出组织")
                setContent("退出组织后你将失去和大家的联系，甚至迷失方向，确认要退出吗？")
                setConfirmBtnLabel(UIUtils.getString(R.string.common_ok)) {
                    exitEMGroup(hx_group_id)
                }
                setCancelBtnLabel(UIUtils.getString(R.string.common_cancel))
                create()
            }.show(supportFragmentManager, "")
        }

        // Shown only to the owner. Confirming dissolves the whole group through
        // exitAndDeleteEMGroup.
        tvExitAndDelGroup.onClick {
            CommonActionsDialog.generate {
                setTitle("解散组织")
                setContent("解散组织后大家会失去联系，甚至四处流浪，确认要解散吗？")
                setConfirmBtnLabel(UIUtils.getString(R.string.common_ok)) {
                    exitAndDeleteEMGroup(hx_group_id)
                }
                setCancelBtnLabel(UIUtils.getString(R.string.common_cancel))
                create()
            }.show(supportFragmentManager, "")
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK is handled, so a cancelled editor or manage screen leaves the current
        // display as it is.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                CODE_GROUP_NICKNAME -> {
                    // Shows the returned nickname. For example, a result "Mia" displays "Mia",
                    // while a missing result displays the fixed fallback text.
                    tvGroupNickname.text = getNonNullString(data?.getStringExtra("result"), "暂无组织昵称")
                    // The IM record is updated only when the account has an hx_user. A missing
                    // result falls back to the card nickname here instead of the display fallback,
                    // and the service is looked up again rather than taken from imServiceIMPL.
                    AppAccount.incUserInfo?.hxUserInfo?.hx_user?.let { hx_user ->
                        (ARouter.getInstance().build("/iIM/ServiceIMPL").navigation() as? IMServiceAIDL)?.updateIMUserGroupNickname(hx_group_id, hx_user, getNonNullString(data?.getStringExtra("result"), AppAccount.incUserInfo?.userCardInfo?.nick_name ?: ""))
                    }
                }
                // false keeps the loading dialog hidden during this background refresh.
                CODE_GROUP_MANAGE -> syncGroupDetailInfo(false)
            }
        }
    }

    override fun initData() {
        // The three loads start together and do not depend on each other, so each part of the
        // screen fills in as its own response arrives.
        syncGroupDetailInfo(true)
        getGroupMembers()
        syncGroupRPLeaderRecord()
    }

    // showLoading controls both showing the dialog at subscribe and hiding it in success and
    // dealError, so the two stay paired.
    private fun syncGroupDetailInfo(showLoading: Boolean) {
        OrgService.orgServiceAPI.issueGetGroupDetailInfo(hx_group_id)
                .compose(RxSchedulers.networkRequest())
                .compose(GlobalErrorProcessor.processGlobalError(true))
                .doOnSubscribe {
                    // doOnSubscribe runs when the subscription starts, so the loading dialog
                    // appears before the request goes out.
                    if (showLoading) {
                        UIHelper.showLoading(this@OrgGroupDetailInfoActivity)
                    }
                }
                .subscribeOn(AndroidSchedulers.mainThread())
                .`as`(RxLifecycleUtils.bindUntilEvent(this@OrgGroupDetailInfoActivity, Lifecycle.Event.ON_DESTROY))
                .subscribe(object : ApiObserver<APIResponseData<OrgGroupInfo>>() {
                    override fun success(apiResponse: APIResponseData<OrgGroupInfo>) {
                        if (showLoading) {
                            // Hidden before the null check on data, so an empty response still
                            // clears the loading dialog.
                            UIHelper.hideLoading()
                        }
                        // If the response carries no data, no view or IM record is changed.
                        apiResponse.data?.let { data ->
                            groupNicknameFormat = data.nick_format//群昵称格式
                            tvGroupName.text = data.groupname ?: ""//群组总称
                            // The count is shown with a unit suffix; for example, member_count 12
                            // becomes "12人".
                            tvMemberCountValue.text = "${data.member_count}人"//成员个数
                            //群组头像
                            Glide.with(this@OrgGroupDetailInfoActivity)
                                    .load(data.avatar_group)
                                    .placeholder(R.drawable.org_default_groups_avatar)
                                    .transform(CenterCrop(), GlideCircleTransform())
                                    .into(iv_group_avatar)
                            // A fresh lookup of the IM service, done separately from
                            // imServiceIMPL.
                            val imService = ARouter.getInstance().build("/iIM/ServiceIMPL").navigation() as? IMServiceAIDL
                            // Group id, name and avatar are serialized to JSON, with null name and
                            // avatar written as empty strings, and stored in the IM service. If
                            // toJson returns null, the save is skipped.
                            GsonUtils.toJson(OrgCreateGroup(this@OrgGroupDetailInfoActivity.hx_group_id, data.groupname
                                    ?: "", data.avatar_group ?: ""))?.let {
                                imService?.saveSingleEaseGroupInfo(it)
                            }
                            // Shows the member's group nickname, falling back to the account's
                            // card nickname.
                            tvGroupNickname.text = getNonNullString(data.member_name, AppAccount.incUserInfo?.userCardInfo?.nick_name ?: "")
                            // The IM user entry gets the same nickname and rank shown on screen.
                            // This runs only when the account has an hx_user, and an absent rank
                            // is stored as an empty string.
                            AppAccount.incUserInfo?.hxUserInfo?.hx_user?.let { hx_user ->
                                imService?.updateIMUserGroupNickname(this@OrgGroupDetailInfoActivity.hx_group_id, hx_user, getNonNullString(data.member_name, AppAccount.incUserInfo?.userCardInfo?.nick_name ?: ""))
                                imService?.updateIMUserGroupRank(this@OrgGroupDetailInfoActivity.hx_group_id, hx_user, getNonNullString(data.rank, ""))
                            }
                            tvGroupCustomTitle.text = getNonNullString(data.rank, "暂无头衔")//自定义头衔
                            tvGroupCode.text = getNonNullString(data.code, "")
                            tvGroupIntroduction.text = getNonNullString(data.description, "暂无组织介绍")//组织介绍
                            tv_group_announcement.text = getNonNullString(data.call_board, "暂无组织公告")//组织公告

                            // Only the exact value 1 counts as owner. For example, is_owner 0 or 2
                            // shows the exit button and hides the dissolve button.
                            if (data.is_owner == 1) {
                                tvExitAndDelGroup.visibility = View.VISIBLE
                                tvExitGroup.visibility = View.GONE
                            } else {
                                tvExitAndDelGroup.visibility = View.GONE
                                tvExitGroup.visibility = View.VISIBLE
                            }

                            // The manage entry is shown when is_admin or is_owner equals 1. For
                            // example, an admin who is not the owner sees both the manage entry
                            // and the exit button.
                            ll_group_manage.visibility = if (data.is_admin == 1 || data.is_owner == 1) View.VISIBLE else View.GONE
                        }
                    }

                    // The base handler deals with the error first, then the loading dialog is
                    // hidden, but only if this call showed it.
                    override fun dealError(apiError: APIError) {
                        super.dealError(apiError)
                        if (showLoading) {
                            UIHelper.hideLoading()
                        }
                    }
                })
    }

    /**
     * 获取组织成员
     */
    private fun getGroupMembers() {
        // Requests page 1 with 20 entries and type "3". Only this first page is shown here; the
        // full list opens from ivMoreMembers.
        OrgService.orgServiceAPI.issueGetGroupMembersOrManagers(generateRequestBody(mapOf("hx_group_id" to hx_group_id,
                "page" to 1,
                "size" to 20,
                "type" to "3")))
                .compose(RxSchedulers.networkRequest())
                .compose(GlobalErrorProcessor.processGlobalError(true))
                .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(object : ApiObserver<APIPageableResponseListData<OrgGroupMember>>() {
                    override fun success(apiResponse: APIPageableResponseListData<OrgGroupMember>) {
                        // The adapter's data is set to this single page's list on each success.
                        orgCircleMemberAdapter.setData(apiResponse.pageableData)
                    }

                    override fun dealError(apiError: APIError) {
                        super.dealError(apiError)
                    }
                })
    }

    /**
     * 同步排行记录
     */
    private fun syncGroupRPLeaderRecord() {
        // Page 1 with size 5 gives a short preview of the leaderboard.
        OrgService.orgServiceAPI.issueGetRPLeaderRecord(hx_group_id, 1, 5)
                .compose(RxSchedulers.networkRequest())
                .compose(GlobalErrorProcessor.processGlobalError(true))
                .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(object : ApiObserver<APIPageableResponseListData<OrgRPRecord>>() {
                    override fun success(apiResponse: APIPageableResponseListData<OrgRPRecord>) {
                        orgRPLeaderRecordAdapter.setData(apiResponse.pageableData)
                    }

                    override fun dealError(apiError: APIError) {
                        super.dealError(apiError)
                    }

                })
    }

    // The sheet is inflated again on each tap. Each of its actions dismisses the sheet before
    // opening the next screen.
    private fun showGroupShareDialog() {
        val dialog = BottomSheetDialog(this)
        val view = LayoutInflater.from(this).inflate(R.layout.org_dialog_group_share, null)

        val tvShareGroup = view.findViewById<TextView>(R.id.tvShareGroup)
        val tvReportGroup = view.findViewById<TextView>(R.id.tvReportGroup)
        val tvCancel = view.findViewById<TextView>(R.id.tvCancel)
        tvShareGroup.onClick {
            dialog.dismiss()
            openActivity(Intent(this@OrgGroupDetailInfoActivity, OrgGroupShareActivity::class.java)
                    .putExtra("hx_group_id", hx_group_id))
        }
        tvReportGroup.onClick {
            dialog.dismiss()
            openActivity(Intent(this@OrgGroupDetailInfoActivity, OrgGroupReportActivity::class.java)
                    .putExtra("hx_group_id", hx_group_id))
        }
        tvCancel.onClick {
            dialog.dismiss()
        }

        // Tapping outside the sheet closes it, just as tvCancel does.
        dialog.setCanceledOnTouchOutside(true)
        dialog.setContentView(view)
        dialog.show()
    }

    /**
     * 退出群
     */
    @SuppressLint("CheckResult")
    private fun exitEMGroup(hxGroupId: String) {
        (AppAccount.incUserInfo)?.user_id?.let { user_id ->
            AppAccount.incUserInfo?.hxUserInfo?.hx_user?.let {
                // The request goes out only when the account has both user_id and hx_user. If
                // either is null, nothing happens and no dialog or message appears.
                OrgService.orgServiceAPI.issueExitGroup(generateRequestBody(mapOf("hx_group_id" to hxGroupId, "user_id" to user_id, "hx_user" to it)))
                        .compose(RxSchedulers.networkRequest())
                        .compose(GlobalErrorProcessor.processGlobalError(true))
                        .doOnSubscribe { UIHelper.showLoading(this@OrgGroupDetailInfoActivity) }
                        .subscribeOn(AndroidSchedulers.mainThread())
                        .`as`(RxLifecycleUtils.bindUntilEvent(this@OrgGroupDetailInfoActivity, Lifecycle.Event.ON_DESTROY))
                        .subscribe(object : ApiObserver<APIResponse>() {
                            override fun success(apiResponse: APIResponse) {
                                UIHelper.hideLoading()
                                // The IM-side exit runs only after the server confirms. Then the
                                // bus event is posted and the screen closes, so listeners react
                                // before this activity finishes.
                                imServiceIMPL?.exitEMGroup(hxGroupId)
                                // Posted on the shared bus so other subscribers can react to the
                                // user leaving the group.
                                BusProvider.getInstance().post(CommonBusEvent.ExitOrLeaveGroupEvent())
                                finish()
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
     * 退出并删除群
     */
    @SuppressLint("CheckResult")
    private fun exitAndDeleteEMGroup(hxGroupId: String) {
        // Dissolving sends only the group id. No user fields are checked, unlike exitEMGroup.
        OrgService.orgServiceAPI.issueDissolveGroup(generateRequestBody(mapOf("hx_group_id" to hxGroupId)))
                .compose(RxSchedulers.networkRequest())
                .compose(GlobalErrorProcessor.processGlobalError(true))
                .doOnSubscribe { UIHelper.showLoading(this@OrgGroupDetailInfoActivity) }
                .subscribeOn(AndroidSchedulers.mainThread())
                .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(object : ApiObserver<APIResponse>() {
                    override fun success(apiResponse: APIResponse) {
                        UIHelper.hideLoading()
                        // Runs the IM-side dissolve only after the server succeeds, then notifies
                        // listeners with the same event used for exiting.
                        imServiceIMPL?.exitAndDeleteEMGroup(hxGroupId)
                        BusProvider.getInstance().post(CommonBusEvent.ExitOrLeaveGroupEvent())
                        finish()
                    }

                    override fun dealError(apiError: APIError) {
                        super.dealError(apiError)
                        UIHelper.hideLoading()
                    }
                })
    }

    companion object {
        /**
         * Request codes that tell onActivityResult which child screen returned; the two values
         * must stay distinct.
         */
        const val CODE_GROUP_NICKNAME = 100
        const val CODE_GROUP_MANAGE = 200
    }
}
