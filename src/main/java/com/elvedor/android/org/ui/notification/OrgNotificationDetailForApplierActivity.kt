/*
 * Shows the detail of one organisation join-application record, chosen by the "state" and
 * "recordID" intent extras. initData checks both extras and fetches the record. On success it
 * inflates exactly one of three ViewStubs, matching the state: pending, accepted or denied. The
 * pending view lets the user approve or refuse the application through issueRecOrDenyGroup. Either
 * outcome sets RESULT_OK and closes the screen. The inner adapter lists the question-and-answer
 * pairs attached to an application when the record requires them.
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

class OrgNotificationDetailForApplierActivity : BaseMVPActivity<IPresenter>() {
    override fun getLayoutResourceId(): Int {
        return R.layout.org_activity_notifications_state
    }

    /**
     * Parsed once from the "state" extra, and null when the extra is absent. valueOf throws
     * IllegalArgumentException for a string that matches no OrgNotificationState constant, so an
     * unknown value fails on first access in initData instead of yielding null.
     */
    private val orgNotificationState: OrgNotificationState? by lazy {
        intent.getStringExtra("state")?.let {
            OrgNotificationState.valueOf(it)
        }
    }

    /**
     * An empty string stands in for a missing extra, so initData needs only one emptiness test.
     * The same id is later sent as apply_id in both the approve and the deny request.
     */
    private val recordID: String by lazy {
        intent.getStringExtra("recordID") ?: ""
    }

    override fun initData() {
        // Both extras are required. Without the state no view can be chosen, and without the id
        // the detail request has no key, so the screen shows a toast and closes before any request
        // is made.
        if (orgNotificationState == null || TextUtils.isEmpty(recordID)) {
            ToastHelper.toastMessage(R.string.common_no_more_data)
            finish()
            return
        }

        // The loading indicator is shown on subscribe. The subscription is bound to ON_DESTROY, so
        // a response that arrives after the activity is destroyed is not delivered to this
        // observer.
        OrgService.orgServiceAPI.issueGetApplierNotificationDetailInfo(recordID)
            .compose(RxSchedulers.networkRequest())
            .compose(GlobalErrorProcessor.processGlobalError(true))
            .doOnSubscribe { UIHelper.showLoading(this) }
            .subscribeOn(AndroidSchedulers.mainThread())
            .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(object : ApiObserver<APIResponseData<OrgGroupNotification>>() {
                // Both success and dealError hide the loading indicator, which keeps it paired
                // with the showLoading in doOnSubscribe on every outcome.
                override fun success(apiResponse: APIResponseData<OrgGroupNotification>) {
                    UIHelper.hideLoading()

                    // A response whose data is null inflates no stub, so the screen stays on its
                    // bare layout with the indicator hidden.
                    apiResponse.data?.let { orgNotification ->
                        orgNotificationState?.let {
                            // The when covers all three states. Each branch inflates its own stub,
                            // and a ViewStub can be inflated only once, so each show method must
                            // run at most once per activity instance.
                            when (it) {
                                OrgNotificationState.pending -> showNotificationPendingView(orgNotification)
                                OrgNotificationState.accept -> showNotificationAcceptView(orgNotification)
                                OrgNotificationState.deny -> showNotificationDenyView(orgNotification)
                            }
                        }
                    }
                }

                override fun dealError(apiError: APIError) {
                    super.dealError(apiError)
                    UIHelper.hideLoading()
                }
            })
    }

    /**
     * Fills the pending stub with the applicant's avatar and nickname, then either the answer list
     * or the free-text verify message, and wires the approve and deny buttons.
     */
    private fun showNotificationPendingView(orgNotification: OrgGroupNotification) {
        setToolBarTitle("待审核")

        val notificationPendingView =
            findViewById<ViewStub>(R.id.notification_pending_stub).inflate()
        val ivAvatar: ImageView = notificationPendingView.findViewById(R.id.iv_avatar)
        val tvName: TextView = notificationPendingView.findViewById(R.id.tv_name)
        val tvRequestInfo: TextView = notificationPendingView.findViewById(R.id.tv_request_info)
        val userInfoLayout: View = notificationPendingView.findViewById(R.id.userInfoLayout)
        val rvExtraQuestion: LQRRecyclerView =
            notificationPendingView.findViewById(R.id.rvExtraQuestion)

        tvName.text = orgNotification.user?.nick_name ?: ""
        Glide.with(this)
            .load(orgNotification.user?.avatar)
            .placeholder(R.drawable.common_circle_image_loading)
            .transform(CenterCrop(), GlideCircleTransform())
            .into(ivAvatar)
        // The tap does nothing when user or user_id is null. Otherwise it routes to the user card
        // with that id and fromChat set to true.
        userInfoLayout.onClick {
            orgNotification.user?.user_id?.let {
                ARouterUtils.navigationWithDefaultAnim(
                    "/iInc/UserCard",
                    -1,
                    BundleHelper()
                        .putString("other_user_id", it)
                        .putBoolean("fromChat", true)
                        .build()
                )
            }
        }

        // Any value other than 1 takes the else branch. Exactly one of tvRequestInfo and
        // rvExtraQuestion is visible, whichever branch runs.
        if (orgNotification.is_question == 1) { //需要问题答案
            tvRequestInfo.visibility = View.GONE
            rvExtraQuestion.visibility = View.VISIBLE
            val plAdapter = PendingStateQuestionAdapter(this).apply {
                rvExtraQuestion.adapter = this
            }
            (orgNotification.question ?: mapOf())
                .let {
                    // questionAndAnswers must be set before setData, because convert looks answers
                    // up by question text while binding rows. A null question map becomes an empty
                    // list. Example: {"Age?" to "20"} yields one row titled "1 Age?" with answer
                    // "20".
                    plAdapter.questionAndAnswers = it
                    plAdapter.setData(it.keys.toList())
                }
        } else { //不需要问题答案
            tvRequestInfo.visibility = View.VISIBLE
            tvRequestInfo.text = orgNotification.verify ?: ""
        }

        val tvDeny: View = notificationPendingView.findViewById(R.id.tv_deny)
        tvDeny.onClick {
            // The dialog only collects the reason and the denyAlways flag. The deny request is
            // issued from its confirm callback, with denyAlways sent as "1" for true and "0" for
            // false.
            DenyReasonDialog.generate {
                setConfirmBtnCallback { denyAlways, reason ->
                    OrgService.orgServiceAPI
                        .issueRecOrDenyGroup(
                            APIDataHelper.generateRequestBody(
                                mapOf(
                                    "apply_id" to recordID,
                                    "type" to "2", //1审核通过 2拒绝
                                    "reason" to reason,
                                    "denyAlways" to "${if (denyAlways) 1 else 0}"
                                )
                            )
                        )
                        .compose(RxSchedulers.networkRequest())
                        .compose(GlobalErrorProcessor.processGlobalError(true))
                        .doOnSubscribe { UIHelper.showLoading(this@OrgNotificationDetailForApplierActivity) }
                        .subscribeOn(AndroidSchedulers.mainThread())
                        .`as`(RxLifecycleUtils.bindUntilEvent(this@OrgNotificationDetailForApplierActivity, Lifecycle.Event.ON_DESTROY))
                        .subscribe(object : ApiObserver<APIResponse>() {
                            // Inside the generate block, an unqualified this refers to the block's
                            // receiver, so the activity is named explicitly for setResult and
                            // finish.
                            override fun success(apiResponse: APIResponse) {
                                UIHelper.hideLoading()
                                this@OrgNotificationDetailForApplierActivity.setResult(Activity.RESULT_OK)
                                this@OrgNotificationDetailForApplierActivity.finish()
                            }

                            override fun dealError(apiError: APIError) {
                                super.dealError(apiError)
                                UIHelper.hideLoading()
                            }
                        })
                }
                // create() runs inside the generate block before show is called on the result. The
                // fragment tag passed to show is empty.
                create()
            }.show(supportFragmentManager, "")
        }

        val tvAccept: View = notificationPendingView.findViewById(R.id.tv_accept)
        // Approval has no confirmation step: one tap sends type 1 with apply_id only and no
        // reason.
        tvAccept.onClick {
            OrgService.orgServiceAPI
                .issueRecOrDenyGroup(
                    APIDataHelper.generateRequestBody(
                        mapOf(
                            "apply_id" to recordID,
                            "type" to "1"   //1审核通过 2拒绝
                        )
                    )
                )
                .compose(RxSchedulers.networkRequest())
                .compose(GlobalErrorProcessor.processGlobalError(true))
                .doOnSubscribe { UIHelper.showLoading(this) }
                .subscribeOn(AndroidSchedulers.mainThread())
                .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(object : ApiObserver<APIResponse>() {
                    // Mirrors the deny path. RESULT_OK followed by finish tells the opening screen
                    // that the record's state has changed.
                    override fun success(apiResponse: APIResponse) {
                        UIHelper.hideLoading()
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
     * The accepted view shows the group rather than the applicant: its name, and its avatar with
     * the group placeholder. A fixed message says that an administrator approved the application.
     */
    private fun showNotificationAcceptView(orgNotification: OrgGroupNotification) {
        setToolBarTitle("申请加入组织")

        val notificationPendingView =
            findViewById<ViewStub>(R.id.notification_accept_stub).inflate()
        val ivAvatar: ImageView = notificationPendingView.findViewById(R.id.iv_avatar)
        val tvName: TextView = notificationPendingView.findViewById(R.id.tv_name)
        val userInfoLayout: View = notificationPendingView.findViewById(R.id.userInfoLayout)
        val tvContent: TextView = notificationPendingView.findViewById(R.id.tv_content)
        val tvTime: TextView = notificationPendingView.findViewById(R.id.tv_time)

        tvContent.text = "管理员 同意了您的加入申请"
        tvName.text = orgNotification.group?.groupname ?: ""
        Glide.with(this)
            .load(orgNotification.group?.avatar_group)
            .placeholder(R.drawable.org_default_groups_avatar)
            .transform(CenterCrop(), GlideCircleTransform())
            .into(ivAvatar)
        // Opens the group chat through the IM service found by route lookup. The tap does nothing
        // if hx_group_id is null or if the route does not resolve to an IMServiceAIDL.
        userInfoLayout.onClick {
            orgNotification.hx_group_id?.let {
                (ARouter.getInstance().build("/iIM/ServiceIMPL")
                    .navigation() as? IMServiceAIDL)
                    ?.openEMGroup(it)
            }
        }
    }

    /**
     * Uses the same group header as the accepted view and adds the stored refusal reason under a
     * fixed message.
     */
    private fun showNotificationDenyView(orgNotification: OrgGroupNotification) {
        setToolBarTitle("申请加入组织")

        val notificationPendingView =
            findViewById<ViewStub>(R.id.notification_deny_stub).inflate()
        val ivAvatar: ImageView = notificationPendingView.findViewById(R.id.iv_avatar)
        val tvName: TextView = notificationPendingView.findViewById(R.id.tv_name)
        val userInfoLayout: View = notificationPendingView.findViewById(R.id.userInfoLayout)
        val tvContent: TextView = notificationPendingView.findViewById(R.id.tv_content)
        val tvTime: TextView = notificationPendingView.findViewById(R.id.tv_time)

        tvContent.text = "管理员 拒绝了您的加入申请"
        val tvDenyReason: TextView = notificationPendingView.findViewById(R.id.tv_deny_reason)
        // A null reason still renders the label with an empty value. Example: reason "full"
        // renders as the label followed by "full".
        tvDenyReason.text = String.format("被拒理由：%s", orgNotification.reason ?: "")

        tvName.text = orgNotification.group?.groupname ?: ""
        Glide.with(this)
            .load(orgNotification.group?.avatar_group)
            .placeholder(R.drawable.org_default_groups_avatar)
            .transform(CenterCrop(), GlideCircleTransform())
            .into(ivAvatar)

        // a denied application leads nowhere on click
        userInfoLayout.onClick {
        }
    }

    /**
     * Each row is one question string, and answers are looked up in questionAndAnswers by the same
     * string. Because questions come from the map's keys, no question appears twice, and a
     * question with no entry shows an empty answer.
     */
    inner class PendingStateQuestionAdapter(context: Context) : LQRAdapterForRecyclerView<String>
        (context, mutableListOf(), R.layout.org_rv_item_notification_state_pending_questions) {
        public var questionAndAnswers = mapOf<String, String>()
        override fun convert(
            helper: LQRViewHolderForRecyclerView,
            item: String,
            position: Int
        ) {
            // Rows are numbered from 1 using position, so the third row reads "3 " followed by its
            // question.
            helper.setText(R.id.tv_question_title, String.format("%s %s", position + 1, item))
                .setText(R.id.tv_answer_content, questionAndAnswers[item] ?: "")
        }
    }

    /**
     * These overrides are left empty. This screen injects nothing, and all views and listeners are
     * set up only after the detail response arrives.
     */
    override fun setupActivityComponent(appComponent: AppComponent) {}
    override fun initView() {}
    override fun initListener() {}
}
