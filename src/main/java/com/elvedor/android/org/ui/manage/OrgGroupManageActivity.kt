/*
 * Shows the settings screen for one organization group, identified by the hx_group_id extra.
 * initData loads the group details, the join settings and the first page of members, and fills the
 * views. Tapping a settings row opens an editor screen for a result, and onActivityResult writes
 * the returned value back into the matching view. The mute switch first changes the mute state on
 * the server and then mirrors it in the IM service. The avatar flow runs permission checks, the
 * image picker, the upload and then saveGroupAvatar, in that order.
 */
package com.elvedor.android.org.ui.manage

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View

import androidx.lifecycle.Lifecycle

import com.alibaba.android.arouter.launcher.ARouter
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.elvedor.android.commonres.UploadFileUtil
import com.elvedor.android.commonres.UploadType
import com.elvedor.android.commonres.aidl.IMServiceAIDL
import com.elvedor.android.commonres.helper.onClick
import com.elvedor.android.commonres.ui.BaseMVPActivity
import com.elvedor.android.commonres.ui.dialog.CommonActionsDialog
import com.elvedor.android.commonres.util.UIHelper
import com.elvedor.android.commonres.util.WechatImagePicker
import com.elvedor.android.commonsdk.api.APIError
import com.elvedor.android.commonsdk.api.APIPageableResponseListData
import com.elvedor.android.commonsdk.api.APIResponse
import com.elvedor.android.commonsdk.api.APIResponseData
import com.elvedor.android.commonsdk.api.ApiObserver
import com.elvedor.android.commonsdk.api.GlobalErrorProcessor
import com.elvedor.android.commonsdk.helper.openActivity
import com.elvedor.android.commonsdk.helper.openActivityForResult
import com.elvedor.android.commonsdk.util.APIDataHelper
import com.elvedor.android.imagepicker.WechatConfigrationBuilder
import com.elvedor.android.org.R
import com.qingmei2.rximagepicker.ui.ICustomPickerConfiguration
import com.elvedor.android.org.api.OrgService
import com.elvedor.android.org.entity.OrgGroupInfo
import com.elvedor.android.org.entity.OrgGroupMember
import com.elvedor.android.org.entity.OrgLookGroupJoinWayEntity
import com.elvedor.android.org.ui.adapter.OrgCircleMemberAdapter
import com.qingmei2.rximagepicker.core.RxImagePicker
import com.qingmei2.rximagepicker_extension.MimeType

import io.galvafen.library.klog.KLog
import io.galvafen.library.mvp.glide.transform.GlideCircleTransform
import io.galvafen.library.mvp.http.RxSchedulers
import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent
import io.galvafen.library.mvp.util.FileUtils
import io.galvafen.library.mvp.util.RxLifecycleUtils
import io.galvafen.library.mvp.util.UIUtils
import io.reactivex.android.schedulers.AndroidSchedulers

import kotlinx.android.synthetic.main.org_activity_group_manage.*

import java.io.File
import java.io.IOException

class OrgGroupManageActivity : BaseMVPActivity<IPresenter>() {
    /**
     * Request codes for the editor screens, one per settings row, so onActivityResult can tell
     * which editor returned. They run from 0x64 to 0x69, which is 100 to 105 in decimal, so no two
     * rows share a code.
     */
    companion object {
        const val CODE_ANNOUNCEMENT_EDIT = 0x64
        const val CODE_RANDOM_GROUP_CODE = 0x65
        const val CODE_INTRODUCTION_EDIT = 0x66
        const val CODE_RENAME_GROUP = 0x67
        const val CODE_GROUP_NICKNAME_FORMAT = 0x68
        const val CODE_JOIN_WAY = 0x69
    }

    /**
     * Both flags start false and are set only when the group-info request succeeds. Until then,
     * the members screen opened from ivMoreMembers receives false for both.
     */
    private var is_owner: Boolean = false
    private var is_admin: Boolean = false
    /**
     * Read once on first use. A missing extra becomes an empty string, and that empty id is then
     * sent in every request and IM call below.
     */
    private val hx_group_id by lazy {
        intent.getStringExtra("hx_group_id") ?: ""
    }

    private lateinit var orgCircleMemberAdapter: OrgCircleMemberAdapter
    /**
     * Returned to the caller by onBackPressed. It changes to RESULT_OK only after an edited name,
     * code, introduction or announcement comes back.
     */
    private var mResultCode = Activity.RESULT_CANCELED
    /**
     * Looked up through ARouter and cast with as?, so it is null if the route gives no
     * IMServiceAIDL. Every use below is null-guarded.
     */
    private var imServiceIMPL: IMServiceAIDL? = null

    override fun getLayoutResourceId() = R.layout.org_activity_group_manage

    override fun setupActivityComponent(appComponent: AppComponent) { }

    override fun initView() {
        // The adapter receives the group id and is filled later by getGroupMembers.
        orgCircleMemberAdapter = OrgCircleMemberAdapter(this, hx_group_id)
        rvGroupMembers.adapter = orgCircleMemberAdapter

        imServiceIMPL =  ARouter.getInstance().build("/iIM/ServiceIMPL").navigation() as? IMServiceAIDL?
    }

    override fun initListener() {
        // The picker opens only when both permissions are granted: camera first, then read-storage
        // inside its callback. A denial at either step does nothing.
        iv_group_avatar.onClick {
            requestSinglePermission(Manifest.permission.CAMERA, "") {
                if (it) {
                    requestSinglePermission(Manifest.permission.READ_EXTERNAL_STORAGE, "") {
                        if (it) {
                            chooseUserAvatar()
                        }
                    }
                }
            }
        }
        // Sets the switch from the IM service's current mute state before the listener is
        // attached, so this first setting does not open the confirm dialog. If the service is
        // null, the switch keeps its layout default.
        imServiceIMPL?.let {
            switchConversationMute.setCheckedImmediately(it.checkConversationIsMutable(hx_group_id))
        }
        // Turning the switch on asks for confirmation first. Turning it off sends the unmute
        // request right away.
        switchConversationMute.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                CommonActionsDialog.generate {
                    setTitle("全体禁言")
                    setContent("开启全体禁言后，只有首领和管理员可以发言，确认开启吗？")
                    setCancelBtnLabel(UIUtils.getString(R.string.common_cancel)) {
                        // Cancelling puts the switch back to off without firing the listener, so
                        // no unmute request is sent.
                        switchConversationMute.setCheckedImmediatelyNoEvent(false)
                    }
                    setConfirmBtnLabel(UIUtils.getString(R.string.common_ok)) {
                        // The switch already shows on here. If the request fails, dealError in
                        // muteOrUnmuteConversation turns it back off.
                        muteOrUnmuteConversation(true)
                    }
                    create()
                }.show(supportFragmentManager, "")
            } else {
                muteOrUnmuteConversation(false)
            }
        }
        ll_group_name.onClick {
            openActivityForResult(                    Intent(this, OrgChangeGroupNameActivity::class.java)
                            .putExtra("hx_group_id", hx_group_id)
                            .putExtra("orgName", tvGroupName.text.toString()),
                    CODE_RENAME_GROUP
            )
        }
        ll_change_group_code.onClick {
            openActivityForResult(                    Intent(this, OrgChangeGroupCodeActivity::class.java)
                            .putExtra("hx_group_id", hx_group_id)
                            .putExtra("orgCode", tvGroupCode.text.toString()),
                    CODE_RANDOM_GROUP_CODE
            )
        }
        ll_group_nickname_format.onClick {
            openActivityForResult(                    Intent(this, OrgGroupNicknameFormatEditActivity::class.java)
                            .putExtra("hx_group_id", hx_group_id)
                            .putExtra("nicknameFormat", tvGroupNicknameFormat.text.toString().let { if (it == "规定成员昵称格式，留空则不启用") "" else it }),
                    CODE_GROUP_NICKNAME_FORMAT)
        }
        ll_group_introduction.onClick {
            openActivityForResult(                    Intent(this, OrgGroupIntroductionEditActivity::class.java)
                            .putExtra("hx_group_id", hx_group_id)
                            .putExtra("content", tvGroupIntroduction.text.toString()),
                    CODE_INTRODUCTION_EDIT)
        }
        ll_group_join_way.onClick {
            openActivityForResult(                    Intent(this, OrgGroupSetJoinWayActivity::class.java)
                            .putExtra("hx_group_id", hx_group_id),
                    CODE_JOIN_WAY)
        }
        ivMoreMembers.onClick {
            openActivity(                    Intent(this, OrgGroupMembersManageActivity::class.java)
                            .putExtra("hx_group_id", hx_group_id)
                            .putExtra("is_owner", is_owner)
                            .putExtra("is_admin", is_admin))
        }
        ll_group_announcement.onClick {
            openActivityForResult(                    Intent(this, OrgGroupAnnouncementEditActivity::class.java)
                            .putExtra("hx_group_id", hx_group_id)
                            .putExtra("content", tvGroupAnnouncement.text.toString()),
                    CODE_ANNOUNCEMENT_EDIT)
        }
    }

    override fun initData() {
        // Three requests start independently: this one, the join-way lookup and the member list.
        // Only this one shows and hides the loading indicator.
        OrgService.orgServiceAPI.issueGetGroupManageInfo(hx_group_id)
                .compose(RxSchedulers.networkRequest())
                .compose(GlobalErrorProcessor.processGlobalError(true))
                .doOnSubscribe {
                    UIHelper.showLoading(this@OrgGroupManageActivity)
                }
                .subscribeOn(AndroidSchedulers.mainThread())
                .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(object : ApiObserver<APIResponseData<OrgGroupInfo>>() {
                    override fun success(apiResponse: APIResponseData<OrgGroupInfo>) {
                        UIHelper.hideLoading()
                        apiResponse.data?.let {
                            tvGroupName.text = it.groupname ?: ""
                            // For example, a member_count of 12 is formatted as the count followed
                            // by the person suffix in the format string.
                            tvMemberCountValue.text = String.format("%s人", it.member_count)
                            Glide.with(this@OrgGroupManageActivity).load(it.avatar_group)
                                    .placeholder(R.drawable.org_default_groups_avatar)
                                    .transform(CenterCrop(), GlideCircleTransform())
                                    .into(iv_group_avatar)
                            // The hint string is used as the fallback here. The nickname-format
                            // click handler and onActivityResult compare against or reuse this
                            // same literal.
                            tvGroupNicknameFormat.text = APIDataHelper.getNonNullString(it.nick_format, "规定成员昵称格式，留空则不启用")
                            tvGroupCode.text = it.code ?: ""
                            tvGroupIntroduction.text = APIDataHelper.getNonNullString(it.description, "")
                            tvGroupAnnouncement.text = APIDataHelper.getNonNullString(it.call_board, "")
                            // Only the owner gets the editable group settings
                            if (it.is_owner == 1) {
                                ll_group_nickname_format.visibility = View.VISIBLE
                                ll_group_introduction.visibility = View.VISIBLE
                                ll_group_join_way.visibility = View.VISIBLE
                                ll_change_group_code.visibility = View.VISIBLE
                                ll_group_announcement.visibility = View.VISIBLE
                            }
                            // Stored only so they can be forwarded to the members screen opened
                            // from ivMoreMembers.
                            is_owner = it.is_owner == 1
                            is_admin = it.is_admin == 1
                        }
                    }

                    override fun dealError(apiError: APIError) {
                        // The loading indicator is hidden on both success and error so it never
                        // stays on screen.
                        super.dealError(apiError)
                        UIHelper.hideLoading()
                    }
                })
        lookupOrgJoinWay(hx_group_id)
        getGroupMembers()
    }

    private fun lookupOrgJoinWay(hxGroupId: String) {
        // The join-way label is filled only from this request. There is no loading indicator, and
        // on error the label is left as it was.
        OrgService.orgServiceAPI.issueLookGroupJoinWay(hxGroupId)
                .compose(RxSchedulers.networkRequest())
                .compose(GlobalErrorProcessor.processGlobalError(true))
                .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(object : ApiObserver<APIResponseData<OrgLookGroupJoinWayEntity>>() {
                    override fun success(apiResponse: APIResponseData<OrgLookGroupJoinWayEntity>) {
                        apiResponse.data?.let {
                            with(tvGroupJoinWay) {
                                // Branches are checked in order, and the first match wins. Any two
                                // of question, cipher and money together produce the "multiple
                                // ways" text, checked before any single flag. is_verify wins over
                                // the single question, cipher and money flags. Example:
                                // is_question=1, is_verify=1 and the rest 0 gives the verification
                                // text, not the question text. If every flag is 0, nothing matches
                                // and the text stays unchanged.
                                when {
                                    it.is_question == 1 && it.is_cipher == 1 && it.is_money == 1 -> text = "已启用多种加入方式"
                                    it.is_question == 1 && it.is_cipher == 1 -> text = "已启用多种加入方式"
                                    it.is_question == 1 && it.is_money == 1 -> text = "已启用多种加入方式"
                                    it.is_cipher == 1 && it.is_money == 1 -> text = "已启用多种加入方式"
                                    it.is_verify == 1 -> text = "需要填写验证信息"
                                    it.is_question == 1 -> text = "需要回答问题并由管理员审核"
                                    it.is_cipher == 1 -> text = "需要填写正确的组织暗号"
                                    it.is_money == 1 -> text = "付费加入组织"
                                    it.is_check == 1 -> text = "无需审核，直接加入"
                                }
                            }
                        }
                    }
                })
    }

    private fun getGroupMembers() {
        // Asks for page 1 with size 20 and type "3". Only that first page feeds the adapter, and
        // the full list is reached through ivMoreMembers.
        OrgService.orgServiceAPI.issueGetGroupMembersOrManagers(APIDataHelper.generateRequestBody(
                mapOf(Pair("hx_group_id", hx_group_id),
                        Pair("page", 1),
                        Pair("size", 20),
                        Pair("type", "3"))))
                .compose(RxSchedulers.networkRequest())
                .compose(GlobalErrorProcessor.processGlobalError(true))
                .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(object : ApiObserver<APIPageableResponseListData<OrgGroupMember>>() {
                    override fun success(apiResponse: APIPageableResponseListData<OrgGroupMember>) {
                        orgCircleMemberAdapter.setData(apiResponse.pageableData)
                    }

                    // Error handling is left entirely to the base observer. The adapter keeps its
                    // previous data.
                    override fun dealError(apiError: APIError) {
                        super.dealError(apiError)
                    }
                })
    }

    /**
     * The server change comes first. The local IM mute state is touched only after the server
     * reports success.
     */
    fun muteOrUnmuteConversation(mutable: Boolean) {
        OrgService.orgServiceAPI.issueMuteConversation(APIDataHelper.generateRequestBody(
                mapOf(Pair("hx_group_id", hx_group_id),
                        Pair("is_mutable", if (mutable) 1 else 0))
        ))
                .compose(RxSchedulers.networkRequest())
                .compose(GlobalErrorProcessor.processGlobalError(true))
                .doOnSubscribe {
                    UIHelper.showLoading(this@OrgGroupManageActivity)
                }
                .subscribeOn(AndroidSchedulers.mainThread())
                .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(object : ApiObserver<APIResponse>() {
                    override fun success(apiResponse: APIResponse) {
                        UIHelper.hideLoading()
                        // The IM state is checked before toggling, so a conversation already in
                        // the requested state gets no extra call.
                        if (mutable) {
                            imServiceIMPL?.run {
                                if (!checkConversationIsMutable(hx_group_id)) {
                                    setConversationToMute(hx_group_id)
                                }
                            }
                        } else {
                            imServiceIMPL?.run {
                                if (checkConversationIsMutable(hx_group_id)) {
                                    cancelConversationMute(hx_group_id)
                                }
                            }
                        }
                    }

                    override fun dealError(apiError: APIError) {
                        super.dealError(apiError)
                        UIHelper.hideLoading()
                        // Puts the switch back to the state before the user's change, without
                        // firing the listener again, so a failed request does not loop.
                        switchConversationMute.setCheckedImmediatelyNoEvent(!mutable)
                    }

                })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled editors change nothing. Only RESULT_OK results are applied.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                CODE_RENAME_GROUP -> {
                    // A missing result extra clears the shown name to an empty string.
                    tvGroupName.text = data?.getStringExtra("result") ?: ""
                    mResultCode = Activity.RESULT_OK
                }
                CODE_RANDOM_GROUP_CODE -> {
                    tvGroupCode.text = data?.getStringExtra("result") ?: ""
                    mResultCode = Activity.RESULT_OK
                }
                CODE_GROUP_NICKNAME_FORMAT -> {
                    // Puts the fallback hint back when no result comes back, so the next click
                    // still sends an empty format. This branch, like CODE_JOIN_WAY, leaves
                    // mResultCode unchanged.
                    tvGroupNicknameFormat.text = data?.getStringExtra("result") ?: "规定成员昵称格式，留空则不启用"
                }
                CODE_JOIN_WAY -> {
                    // The editor's returned text replaces the label that lookupOrgJoinWay
                    // computed.
                    tvGroupJoinWay.text = data?.getStringExtra("result") ?: ""
                }
                CODE_INTRODUCTION_EDIT -> {
                    tvGroupIntroduction.text = APIDataHelper.getNonNullString(data?.getStringExtra("result"), "")
                    mResultCode = Activity.RESULT_OK
                }
                CODE_ANNOUNCEMENT_EDIT -> {
                    tvGroupAnnouncement.text = APIDataHelper.getNonNullString(data?.getStringExtra("result"), "")
                    mResultCode = Activity.RESULT_OK
                }
            }
        }
    }

    override fun onBackPressed() {
        // Must run before super.onBackPressed(), which finishes the activity, so the caller
        // receives the code.
        setResult(mResultCode)
        super.onBackPressed()
    }

    /**
     * Created on first use, when the user picks an avatar.
     */
    private val imagePicker: WechatImagePicker by lazy {
        RxImagePicker.create(WechatImagePicker::class.java)
    }

    fun chooseUserAvatar() {
        // Lets the user pick one JPEG or PNG image, or take one with the camera, from a
        // four-column grid.
        imagePicker
                .openGallery(this,
                        WechatConfigrationBuilder(setOf(MimeType.JPEG, MimeType.PNG), false)
                                .showSingleMediaType(true)
                                .maxSelectable(1)
                                .spanCount(4)
                                .countable(false)
                                .capture(true)
                                .build() as ICustomPickerConfiguration)
                .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
                .subscribe({
                    val mFileUri = it.uri
                    uploadImageAndSetAvatar(mFileUri)
                }, {
                    // Picker errors are only logged. The avatar stays unchanged.
                    KLog.e("iQmi_Log", it)
                })
    }

    private fun uploadImageAndSetAvatar(fileUri: Uri) {
        // If the Uri cannot be resolved to a file path, the method does nothing at all: no loading
        // indicator and no upload.
        val path = FileUtils.getPath(this, fileUri)
        if (path != null) {
            UIHelper.showLoading(this)
            // The callback hides the loading indicator first. A null url means the upload gave no
            // address, and then nothing else happens.
            UploadFileUtil.doUploadFile(this, File(path), UploadType.GROUP_AVATAR) { url ->
                UIHelper.hideLoading()
                url?.let {
                    (ARouter.getInstance().build("/iIM/ServiceIMPL").navigation() as? IMServiceAIDL?)?.changeEMGroupAvatar(hx_group_id, url)
                    // Saves the url to the group on the server. This shows its own loading
                    // indicator, which its callbacks then hide.
                    saveGroupAvatar(url)
                    // The view shows the new image right away, without the placeholder that
                    // initData uses.
                    Glide.with(this).load(it)
                            .transform(CenterCrop(), GlideCircleTransform())
                            .into(iv_group_avatar)
                }
            }
        }
    }

    private fun getFilePathFromUri(uri: Uri): String? {
        try {
            val parcelFileDescriptor = contentResolver.openFileDescriptor(uri, "r")
            if (parcelFileDescriptor != null) {
                val fd = parcelFileDescriptor.fileDescriptor
                parcelFileDescriptor.close()
                return fd.toString()
            }
        } catch (e: IOException) {
        }
        return null
    }

    /**
     * Sends the url as content with type "4" to issueModifyGroupInfo. Success and error both hide
     * the loading indicator, and nothing else on screen changes.
     */
    private fun saveGroupAvatar(avatarUrl: String){
        OrgService.orgServiceAPI.issueModifyGroupInfo(APIDataHelper.generateRequestBody(
            mapOf(Pair("hx_group_id", hx_group_id),
                Pair("content", avatarUrl),
                Pair("type", "4"))))
            .compose(RxSchedulers.networkRequest())
            .compose(GlobalErrorProcessor.processGlobalError(true))
            .doOnSubscribe {
                UIHelper.showLoading(this@OrgGroupManageActivity)
            }
            .subscribeOn(AndroidSchedulers.mainThread())
            .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(object : ApiObserver<APIResponse>() {
                override fun success(apiResponse: APIResponse) {
                    UIHelper.hideLoading()
                }

                override fun dealError(apiError: APIError) {
                    super.dealError(apiError)
                    UIHelper.hideLoading()
                }
            })
    }
}
