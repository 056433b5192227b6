/*
 * Shows a manager the detail of one group join request, identified by the intent extras "state"
 * and "recordID". initData checks both extras and fetches the notification record. When the record
 * arrives, it dispatches on the state to one of three show methods, and each one inflates its own
 * ViewStub. The pending view lets the manager accept or reject. Both actions post to the same
 * endpoint with "type" 1 or 2, and on success they set RESULT_OK and finish; accepting also pushes
 * group info to the new member through the IM service. Every request shows the loading indicator
 * on subscribe, hides it on success or error, and is dropped at ON_DESTROY.
 */
package com.elvedor.android.org.ui.notification

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.ViewStub
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.Lifecycle

import com.alibaba.android.arouter.launcher.ARouter
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.elvedor.android.commonres.aidl.IMServiceAIDL
import com.elvedor.android.commonres.helper.onClick
import com.elvedor.android.commonres.ui.BaseMVPActivity
import com.elvedor.android.commonres.util.UIHelper
import com.elvedor.android.commonsdk.api.APIError
import com.elvedor.android.commonsdk.api.APIResponse
import com.elvedor.android.commonsdk.api.APIResponseData
import com.elvedor.android.commonsdk.api.ApiObserver
import com.elvedor.android.commonsdk.api.GlobalErrorProcessor
import com.elvedor.android.commonsdk.util.APIDataHelper
import com.elvedor.android.org.R
import com.elvedor.android.org.api.OrgService
import com.elvedor.android.org.entity.OrgGroupNotification
import com.elvedor.android.org.ui.dialog.DenyReasonDialog

import io.galvafen.library.mvp.arouter.ARouterUtils
import io.galvafen.library.mvp.arouter.BundleHelper
import io.galvafen.library.mvp.glide.transform.GlideCircleTransform
import io.galvafen.library.mvp.http.RxSchedulers
import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent
import io.galvafen.library.mvp.util.RxLifecycleUtils
import io.galvafen.library.mvp.util.ToastHelper
import io.library.android.adapter.LQRAdapterForRecyclerView
import io.library.android.adapter.LQRViewHolderForRecyclerView
import io.library.android.recyclerview.LQRRecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers

class OrgNotificationDetailForManagersActivity : BaseMVPActivity<IPresenter>(){

    override fun getLayoutResourceId(): Int {
        return R.layout.org_activity_notifications_state
    }

    /**
     * Left empty because nothing is injected here; requests go through the static
     * OrgService.orgServiceAPI.
     */
    override fun setupActivityComponent(appComponent: AppComponent) {
    }

    /**
     * No view setup happens here, because which stub to inflate depends on the state and the
     * loaded data, both handled in initData.
     */
    override fun initView() {

    }

    override fun initListener() {
    }

    /**
     * Parsed lazily on first access in initData. A missing extra gives null. A string that matches
     * no OrgNotificationState constant makes valueOf throw IllegalArgumentException rather than
     * return null.
     */
    private val orgNotificationState by lazy {
        intent.getStringExtra("state")?.let { OrgNotificationState.valueOf(it) }
    }
    /**
     * A missing extra becomes the empty string, so the isEmpty check in initData covers both
     * absent and blank IDs. The same value is later sent as apply_id in the accept and reject
     * bodies.
     */
    internal val recordID by lazy {
        intent.getStringExtra("recordID") ?: ""
    }

    override fun initData() {
        // Both extras are required. Without them there is nothing to load, so the screen shows a
        // toast and closes before any request is made.
        if (orgNotificationState == null || TextUtils.isEmpty(recordID)) {
            ToastHelper.toastMessage(R.string.common_no_more_data)
            finish()
            return
        }

        // Chain order matters. networkRequest and processGlobalError are applied first, then
        // doOnSubscribe shows the spinner. The subscribeOn(main thread) below it makes that
        // subscription side effect run on the UI thread. The lifecycle binding disposes the
        // request if the activity is destroyed first.
        OrgService.orgServiceAPI
                .issueGetGroupNotificationDetailInfo(recordID)
                .compose(RxSchedulers.networkRequest())
                .compose(GlobalErrorProcessor.processGlobalError(true))
                .doOnSubscribe {
                    UIHelper.showLoading(this@OrgNotificationDetailForManagersActivity)
                }
                .subscribeOn(AndroidSchedulers.mainThread())
                .`as`(RxLifecycleUtils.bindUntilEvent(this@OrgNotificationDetailForManagersActivity, Lifecycle.Event.ON_DESTROY))
                .subscribe(object : ApiObserver<APIResponseData<OrgGroupNotification>>(){
                    override fun success(apiResponse: APIResponseData<OrgGroupNotification>) {
                        UIHelper.hideLoading()
                        val data = apiResponse.data
                        // A null payload hides the spinner but inflates no stub, so the screen
                        // stays empty apart from the toolbar.
                        if (data != null) {
                            // The state is non-null here because initData returned early
                            // otherwise. Each of the three branches inflates a different stub,
                            // once per successful load.
                            when (orgNotificationState) {
                                OrgNotificationState.pending -> {
                                    showNotificationPendingView(data)
                                }

                                OrgNotificationState.accept -> {
                                    showNotificationAcceptView(data)
                                }

                                OrgNotificationState.deny -> {
                                    showNotificationDenyView(data)
                                }
                            }
                        }
                    }

                    // Keeps ApiObserver's default error handling through super, then hides the
                    // spinner that doOnSubscribe showed.
                    override fun dealError(apiError: APIError) {
                        super.dealError(apiError)
                        UIHelper.hideLoading()
                    }
                })
    }

    /**
     * 展示待审核状态的
     */
    private fun showNotificationPendingView(orgNotification: OrgGroupNotification) {
        setToolBarTitle("待审核")

        // inflate swaps the stub for its layout and returns the root. Children are looked up on
        // that root because all three stub layouts reuse ids such as iv_avatar and tv_name.
        val contentView = findViewById<ViewStub>(R.id.notification_pending_stub).inflate()

        val ivAvatar = contentView.findViewById<ImageView>(R.id.iv_avatar)
        val tvName = contentView.findViewById<TextView>(R.id.tv_name)
        val tvRequestInfo = contentView.findViewById<TextView>(R.id.tv_request_info)
        val userInfoLayout = contentView.findViewById<View>(R.id.userInfoLayout)
        val rvExtraQuestion = contentView.findViewById<LQRRecyclerView>(R.id.rvExtraQuestion)

        // A missing user or nickname shows an empty name instead of the text "null".
        tvName.text = orgNotification.user?.nick_name ?: ""
        // CenterCrop runs before GlideCircleTransform, so the avatar fills a square first and is
        // then made round.
        Glide.with(this)
                .load(orgNotification.user?.avatar)
                .placeholder(R.drawable.common_circle_image_loading)
                .transform(CenterCrop(), GlideCircleTransform())
                .into(ivAvatar)

        // Opens the user card for the applicant. When the user or user_id is null, the tap does
        // nothing.
        userInfoLayout.onClick {
            orgNotification.user?.user_id?.let {
                ARouterUtils.navigationWithDefaultAnim(
                        "/iInc/UserCard",
                        -1,
                        BundleHelper()
                                .putString("other_user_id", it)
                                .putBoolean("fromChat", true)
                                .build())
            }
        }

        // When is_question is 1, the answers list replaces the request text. Any other value,
        // including 0, shows the free-text verify message instead.
        if (orgNotification.is_question == 1) {
            tvRequestInfo.visibility = View.GONE
            rvExtraQuestion.visibility = View.VISIBLE

            // The map is assigned before setData so answers are in place when the rows bind. Rows
            // are the map's keys in iteration order; a null question map yields no rows.
            val adapter = PendingStateQuestionAdapter(this)
            rvExtraQuestion.adapter = adapter

            val questionAndAnswers = orgNotification.question ?: mapOf()
            adapter.questionAndAnswers = questionAndAnswers
            adapter.setData(questionAndAnswers.keys.toList())
        } else {
            tvRequestInfo.visibility = View.VISIBLE
            // A null verify message leaves the text empty while the view stays visible.
            tvRequestInfo.text = orgNotification.verify ?: ""
        }

        //拒绝审核
        val tvDeny = contentView.findViewById<View>(R.id.tv_deny)
        tvDeny.onClick {
            // The confirm callback receives the deny-always flag and the typed reason. The flag is
            // sent as "1" or "0", and "type" "2" marks this request as a rejection.
            DenyReasonDialog.generate {
                setConfirmBtnCallback { denyAlways, reason ->
                    OrgService.orgServiceAPI
                            .issueRecOrDenyGroup(
                                    APIDataHelper.generateRequestBody(mapOf(
                                            "apply_id" to recordID,
                                            "type" to "2",
                                            "reason" to reason,
                                            "denyAlways" to if (denyAlways) "1" else "0"
                                    )))
                            .compose(RxSchedulers.networkRequest())
                            .compose(GlobalErrorProcessor.processGlobalError(true))
                            .doOnSubscribe {
                                UIHelper.showLoading(
                                    this@OrgNotificationDetailForManagersActivity
                                )
                            }
                            .subscribeOn(AndroidSchedulers.mainThread())
                            .`as`(
                                RxLifecycleUtils.bindUntilEvent(
                                    this@OrgNotificationDetailForManagersActivity,
                                    Lifecycle.Event.ON_DESTROY
                                )
                            )
                            .subscribe(object : ApiObserver<APIResponse>() {
                                override fun success(apiResponse: APIResponse) {
                                    UIHelper.hideLoading()
                                    // RESULT_OK lets the launching screen know the request was
                                    // handled. This screen then closes rather than updating
                                    // itself.
                                    setResult(Activity.RESULT_OK)
                                    finish()
                                }

                                override fun dealError(apiError: APIError) {
                                    super.dealError(apiError)
                                    UIHelper.hideLoading()
                                }
                            })
                }
                // create() is called last inside the block, after the confirm callback is set.
                create()
            }.show(supportFragmentManager, "")
        }

        //同意审核
        val tvAccept = contentView.findViewById<View>(R.id.tv_accept)
        // Acceptance sends "type" "1" with only apply_id, so no reason or deny-always field is
        // included.
        tvAccept.onClick {
            //确认加入申请
            OrgService.orgServiceAPI
                    .issueRecOrDenyGroup(
                            APIDataHelper.generateRequestBody(mapOf(
                        "apply_id" to recordID,
                        "type" to "1"
                    )))
                    .compose(RxSchedulers.networkRequest())
                    .compose(GlobalErrorProcessor.processGlobalError(true))
                    .doOnSubscribe {
                        UIHelper.showLoading(
                            this@OrgNotificationDetailForManagersActivity
                        )
                    }
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .`as`(RxLifecycleUtils.bindUntilEvent(this@OrgNotificationDetailForManagersActivity, Lifecycle.Event.ON_DESTROY))
                    .subscribe(object : ApiObserver<APIResponse>() {
                        override fun success(apiResponse: APIResponse) {
                            UIHelper.hideLoading()
                            // Runs after the server confirms acceptance and before finish, so
                            // group info is pushed to the new member only once the join has
                            // succeeded.
                            sendGroupInfoToNewUser(orgNotification)
                            setResult(Activity.RESULT_OK)
                            finish()
                        }

                        override fun dealError(apiError: APIError) {
                            super.dealError(apiError)
                            UIHelper.hideLoading()
                        }
                    })
        }
    }

    /**
     * Each row is a question string. The adapter starts with an empty list, and setData fills it
     * with the question keys.
     */
    inner class PendingStateQuestionAdapter(context: Context) : LQRAdapterForRecyclerView<String>(context, mutableListOf(), R.layout.org_rv_item_notification_state_pending_questions){

        /**
         * Answers are looked up here by question text. It must hold the same map whose keys were
         * passed to setData.
         */
        var questionAndAnswers: Map<String, String> = emptyMap()

        override fun convert(helper: LQRViewHolderForRecyclerView, item: String, position: Int) {
            // Numbering starts at 1: position 0 with item "Age?" shows "1 Age?". A question with
            // no entry in the map shows an empty answer.
            helper.setText(R.id.tv_question_title, "${position + 1} $item")
                .setText(R.id.tv_answer_content, questionAndAnswers[item] ?: "")
        }

    }

    /**
     * All four values are required; if any one is null, the method returns without sending
     * anything. The IM service is resolved through its ARouter route and cast. If the route does
     * not give an IMServiceAIDL, the send is skipped silently.
     */
    internal fun sendGroupInfoToNewUser(orgNotification: OrgGroupNotification) {
        val hx_user_id = orgNotification.user?.hx_user_id ?: return
        val hx_group_id = orgNotification.group?.hx_group_id ?: return
        val avatar_group = orgNotification.group?.avatar_group ?: return
        val groupname = orgNotification.group?.groupname ?: return
        (ARouter.getInstance()
            .build("/iIM/ServiceIMPL")
            .navigation() as? IMServiceAIDL)
            ?.sendGroupInfoCMDToNewUser(
                hx_user_id,
                hx_group_id,
                avatar_group,
                groupname
                )


    }

    /**
     * Read-only screen for an accepted request: applicant row, approval sentence and profile link,
     * with no action buttons.
     */
    private fun showNotificationAcceptView(orgNotification: OrgGroupNotification) {
        setToolBarTitle("申请加入组织")

        val contentView = findViewById<ViewStub>(R.id.notification_accept_stub).inflate()

        val ivAvatar = contentView.findViewById<ImageView>(R.id.iv_avatar)
        val tvName = contentView.findViewById<TextView>(R.id.tv_name)
        val userInfoLayout = contentView.findViewById<View>(R.id.userInfoLayout)
        val tvContent = contentView.findViewById<TextView>(R.id.tv_content)
        val tvTime = contentView.findViewById<TextView>(R.id.tv_time)

        // An is_owner value of 1 selects the leader wording. Any other value selects the admin
        // wording, with the receiver's nickname inserted when it is non-empty. For example, the
        // nickname "Ann" gives the admin sentence with "Ann" after the title, and an empty
        // nickname drops it.
        if (orgNotification.is_owner != 1) {
            if (!TextUtils.isEmpty(orgNotification.receiver?.nick_name)) {
                tvContent.text = String.format("管理员 %s 同意了TA的加入申请", APIDataHelper.getNonNullString(orgNotification.receiver?.nick_name, ""))
            }
            else {
                tvContent.text = "管理员 同意了TA的加入申请"
            }
        } else {
            tvContent.text = "首领 同意了TA的加入申请"
        }


        tvName.text = orgNotification.user?.nick_name ?: ""
        Glide.with(this)
                .load(orgNotification.user?.avatar)
                .placeholder(R.drawable.common_circle_image_loading)
                .transform(CenterCrop(), GlideCircleTransform())
                .into(ivAvatar)

        userInfoLayout.onClick {
            orgNotification.user?.user_id?.let {
                ARouterUtils.navigationWithDefaultAnim(
                        "/iInc/UserCard",
                        -1,
                        BundleHelper()
                                .putString("other_user_id", it)
                                .putBoolean("fromChat", true)
                                .build())
            }
        }
    }

    /**
     * Same layout logic as the accepted view, plus a line for the rejection reason.
     */
    private fun showNotificationDenyView(orgNotification: OrgGroupNotification) {
        setToolBarTitle("申请加入组织")

        val contentView = findViewById<ViewStub>(R.id.notification_deny_stub).inflate()

        val ivAvatar = contentView.findViewById<ImageView>(R.id.iv_avatar)
        val tvName = contentView.findViewById<TextView>(R.id.tv_name)
        val userInfoLayout = contentView.findViewById<View>(R.id.userInfoLayout)
        val tvContent = contentView.findViewById<TextView>(R.id.tv_content)
        val tvTime = contentView.findViewById<TextView>(R.id.tv_time)
        // The approver wording follows the same is_owner and nickname rule as the accepted view,
        // using the rejection sentences.
        if (orgNotification.is_owner != 1) {
            if (!TextUtils.isEmpty(orgNotification.receiver?.nick_name)) {
                tvContent.text = String.format("管理员 %s 拒绝了TA的加入申请", APIDataHelper.getNonNullString(orgNotification.receiver?.nick_name, ""))
            }
            else {
                tvContent.text = "管理员 拒绝了TA的加入申请"
            }
        } else {
            tvContent.text = "首领 拒绝了TA的加入申请"
        }

        val tvDenyReason = contentView.findViewById<TextView>(R.id.tv_deny_reason)
        // A null reason still shows the label, followed by nothing.
        tvDenyReason.text = String.format("被拒理由：%s", orgNotification.reason ?: "")


        tvName.text = orgNotification.user?.nick_name ?: ""
        Glide.with(this)
                .load(orgNotification.user?.avatar)
                .placeholder(R.drawable.common_circle_image_loading)
                .transform(CenterCrop(), GlideCircleTransform())
                .into(ivAvatar)

        // The profile link works as in the other two views: a null user_id makes the tap do
        // nothing.
        userInfoLayout.onClick {
            orgNotification.user?.user_id?.let {
                ARouterUtils.navigationWithDefaultAnim(
                        "/iInc/UserCard",
                        -1,
                        BundleHelper()
                                .putString("other_user_id", it)
                                .putBoolean("fromChat", true)
                                .build())
            }
        }
    }
}
