/*
 * Lets the user apply to join a group in one of four ways, which arrive in the launching Intent as
 * an OrgJoinWay. initData picks the way and inflates the matching ViewStub. The verify, question
 * and cipher ways each post one apply request carrying hx_group_id, a flag for that way and the
 * user's input, then close on success. The money way opens a payment screen with request code 100,
 * and onActivityResult closes this screen when that payment returns OK. The question way gathers
 * one answer per question through AnswerAdapter, keyed by list position.
 */
package com.elvedor.android.org.ui.search

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewStub
import android.widget.EditText
import android.widget.TextView

import androidx.lifecycle.Lifecycle

import com.alibaba.android.arouter.launcher.ARouter
import com.elvedor.android.commonres.aidl.IMServiceAIDL
import com.elvedor.android.commonres.helper.onClick
import com.elvedor.android.commonres.ui.BaseMVPActivity
import com.elvedor.android.commonres.util.UIHelper
import com.elvedor.android.commonsdk.api.APIError
import com.elvedor.android.commonsdk.api.APIResponse
import com.elvedor.android.commonsdk.api.ApiObserver
import com.elvedor.android.commonsdk.api.GlobalErrorProcessor
import com.elvedor.android.commonsdk.helper.openActivityForResult
import com.elvedor.android.commonsdk.util.APIDataHelper
import com.elvedor.android.org.R
import com.elvedor.android.org.api.OrgJoinWay
import com.elvedor.android.org.api.OrgService

import io.galvafen.library.mvp.http.RxSchedulers
import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent
import io.galvafen.library.mvp.util.RxLifecycleUtils
import io.galvafen.library.mvp.util.StringUtils
import io.galvafen.library.mvp.util.ToastHelper
import io.library.android.adapter.LQRAdapterForRecyclerView
import io.library.android.adapter.LQRViewHolderForRecyclerView
import io.library.android.recyclerview.LQRRecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers

class OrgRequestJoinGroupActivity : BaseMVPActivity<IPresenter>() {

    /**
     * Read on first use, which is at submit time, so a missing extra sends an empty group id
     * rather than failing here.
     */
    val hx_group_id by lazy { intent.getStringExtra("hx_group_id") ?: "" }

    override fun initListener() {

    }

    override fun initData() {
        // The launching Intent must carry "orgJoinWay"; with no extra, the non-null cast throws
        // before any view is shown.
        val orgJoinWay = intent.getSerializableExtra("orgJoinWay") as OrgJoinWay
        // Only the stub for the chosen way is inflated, so the other three forms never enter the
        // view tree.
        when (orgJoinWay) {
            is OrgJoinWay.Verify -> showVerifyView(orgJoinWay)
            is OrgJoinWay.Question -> showQuestionView(orgJoinWay)
            is OrgJoinWay.Cipher -> showCipherView(orgJoinWay)
            is OrgJoinWay.Money -> showMoneyView(orgJoinWay)
        }
    }

    private fun showVerifyView(orgJoinWay: OrgJoinWay.Verify) {
        // A ViewStub can be inflated only once, so this relies on initData running once per
        // activity.
        val view = findViewById<ViewStub>(R.id.way_verify_stub).inflate()
        val etGroupVerification = view.findViewById<EditText>(R.id.et_group_verification)
        val tvSubmit = view.findViewById<View>(R.id.tv_submit)
        tvSubmit.onClick {

            // Only a truly empty field is rejected; whitespace-only text passes and is sent as the
            // verify message.
            if (etGroupVerification.text.isEmpty()) {
                ToastHelper.toastMessage("请填写加入组织的验证信息")
                return@onClick
            }

            val verifyMsg = etGroupVerification.text.toString()
            OrgService.orgServiceAPI
                    .issueApplyJoinGroup(
                            APIDataHelper.generateRequestBody(
                                    mapOf(
                                            "hx_group_id" to hx_group_id,
                                            "is_verify" to "1",
                                            "verify" to verifyMsg
                                    )
                            )
                    )
                    .compose(RxSchedulers.networkRequest())
                    .compose(GlobalErrorProcessor.processGlobalError(true))
                    .doOnSubscribe {
                        // The loading indicator shown at subscribe time is hidden in both success
                        // and dealError, so every path that ends the request clears it.
                        UIHelper.showLoading(this)
                    }
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
                    .subscribe(object : ApiObserver<APIResponse>() {
                        override fun success(apiResponse: APIResponse) {
                            UIHelper.hideLoading()
                            // The server's message is shown as a toast even on success, then the
                            // screen closes.
                            ToastHelper.toastMessage(apiResponse.serverErrorMsg)
                            finish()
                        }

                        override fun dealError(apiError: APIError) {
                            // The base observer does its default error handling first; the screen
                            // stays open so the user can edit and resubmit.
                            super.dealError(apiError)
                            UIHelper.hideLoading()
                        }
                    })
        }
    }

    private fun showQuestionView(orgJoinWay: OrgJoinWay.Question) {
        val view = findViewById<ViewStub>(R.id.way_question_stub).inflate()
        val rvExtraQuestion = view.findViewById<LQRRecyclerView>(R.id.rvExtraQuestion)
        val mAnswerAdapter = AnswerAdapter(this)
        rvExtraQuestion.adapter = mAnswerAdapter
        // The question texts from the join way become the adapter rows; answers are gathered into
        // the adapter's own map.
        mAnswerAdapter.setData(orgJoinWay.question)
        val tvSubmit = view.findViewById<View>(R.id.tv_submit)
        tvSubmit.onClick {
            // An empty list means no field was ever typed into, which gets its own toast before
            // the per-answer check.
            if (mAnswerAdapter.getInputAnswers().isEmpty()) {
                ToastHelper.toastMessage("请回答加入的组织问题")
                return@onClick
            }

            val inputAnswers = mAnswerAdapter.getInputAnswers()
            // Unanswered questions come back as empty strings, e.g. three questions with only the
            // first and third typed give ["a", "", "c"], which is rejected here.
            if (inputAnswers.any { it.isEmpty() }) {
                ToastHelper.toastMessage("问题答案不能留空")
                return@onClick
            }

            // Answers are sent in question order as one string, e.g. ["red", "blue"] becomes
            // "redτblue".
            OrgService.orgServiceAPI
                    .issueApplyJoinGroup(
                            APIDataHelper.generateRequestBody(
                                    mapOf(
                                            "hx_group_id" to hx_group_id,
                                            "is_question" to "1",
                                            "question" to inputAnswers.joinToString("τ")
                                    )
                            )
                    )
                    .compose(RxSchedulers.networkRequest())
                    .compose(GlobalErrorProcessor.processGlobalError(true))
                    .doOnSubscribe {
                        UIHelper.showLoading(this)
                    }
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
                    .subscribe(object : ApiObserver<APIResponse>() {
                        override fun success(apiResponse: APIResponse) {
                            UIHelper.hideLoading()
                            ToastHelper.toastMessage(apiResponse.serverErrorMsg)
                            finish()
                        }

                        override fun dealError(apiError: APIError) {
                            super.dealError(apiError)
                            UIHelper.hideLoading()
                        }
                    })
        }
    }

    private fun showCipherView(orgJoinWay: OrgJoinWay.Cipher) {
        val view = findViewById<ViewStub>(R.id.way_cipher_stub).inflate()
        val etGroupCipher = view.findViewById<EditText>(R.id.et_group_verification)
        val tvSubmit = view.findViewById<View>(R.id.tv_submit)
        tvSubmit.onClick {

            // Same emptiness rule as the verify form: whitespace-only text is accepted.
            if (etGroupCipher.text.isEmpty()) {
                ToastHelper.toastMessage("请填写组织暗号")
                return@onClick
            }

            val cipher = etGroupCipher.text.toString()
            OrgService.orgServiceAPI
                    .issueApplyJoinGroup(
                            APIDataHelper.generateRequestBody(
                                    mapOf(
                                            "hx_group_id" to hx_group_id,
                                            "is_cipher" to "1",
                                            "cipher" to cipher
                                    )
                            )
                    )
                    .compose(RxSchedulers.networkRequest())
                    .compose(GlobalErrorProcessor.processGlobalError(true))
                    .doOnSubscribe {
                        UIHelper.showLoading(this)
                    }
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
                    .subscribe(object : ApiObserver<APIResponse>() {
                        override fun success(apiResponse: APIResponse) {
                            UIHelper.hideLoading()
                            // After a successful cipher join the group is opened straight away,
                            // unlike the verify and question ways, which only close.
                            ToastHelper.toastMessage(apiResponse.serverErrorMsg)

                            (ARouter.getInstance()
                                    .build("/iIM/ServiceIMPL")
                                    .navigation() as? IMServiceAIDL)
                                    ?.openEMGroup(hx_group_id)

                            // If the route yields nothing or an object that isn't IMServiceAIDL,
                            // the safe cast skips opening the group and the screen still closes.
                            finish()
                        }

                        override fun dealError(apiError: APIError) {
                            super.dealError(apiError)
                            UIHelper.hideLoading()
                        }
                    })
        }
    }

    private fun showMoneyView(orgJoinWay: OrgJoinWay.Money) {
        val view = findViewById<ViewStub>(R.id.way_money_stub).inflate()
        val tvPayMoney = view.findViewById<TextView>(R.id.tv_pay_money)
        // The money string is parsed before formatting, e.g. "12.5" passes 12.5; a non-numeric
        // value passes null to generatePriceString.
        tvPayMoney.text = String.format("￥%s元", APIDataHelper.generatePriceString(orgJoinWay.money.toDoubleOrNull()))
        val tvPayNow = view.findViewById<View>(R.id.tvPayNow)
        tvPayNow.onClick {
            // Request code 100 must match the check in onActivityResult; a non-numeric price is
            // sent to the payment screen as 0.0.
            openActivityForResult(
                    Intent(this, OrgJoinWayPaymentActivity::class.java)
                    .putExtra("hx_group_id", hx_group_id)
                    .putExtra("app_pay_money", orgJoinWay.money.toDoubleOrNull() ?: 0.0),
                    100
            )
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled payment or any other request code leaves this screen open so the user can
        // try paying again.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            finish()
        }
    }

    /**
     * Inner class so the activity can read the answers the user typed; the list starts empty and
     * is filled by setData.
     */
    inner class AnswerAdapter(context: Context) : LQRAdapterForRecyclerView<String>(
            context,
            listOf<String>().toMutableList(),
            R.layout.org_rv_item_join_way_question_answer
    ) {

        /**
         * Keys are adapter positions and values are the latest text typed there; positions the
         * user never typed into have no entry.
         */
        private val inputAnswersMap = mutableMapOf<Int, String>()

        /**
         * Returns an empty list only when nothing was typed at all; otherwise it returns one entry
         * per row, with "" for gaps.
         */
        fun getInputAnswers(): List<String> {
            if (inputAnswersMap.isEmpty()) {
                return emptyList()
            }

            // answers are returned in question order, not in the order they were typed
            return (0 until itemCount).map { inputAnswersMap[it] ?: "" }
        }

        override fun convert(helper: LQRViewHolderForRecyclerView, question: String, position: Int) {
            // Questions are numbered from one, e.g. position 0 with "Why join?" shows "1. Why
            // join?".
            helper.setText(R.id.tv_question, "${position + 1}. $question")
            val etAnswer = helper.getView<EditText>(R.id.et_answer)
            // Restores the answer saved for this position, so a recycled row shows its own
            // question's answer and not the previous row's text.
            etAnswer.setText(StringUtils.getNonNullString(inputAnswersMap[position]))
            // only records input while this field is focused, so rebinding a recycled view doesn't overwrite answers
            val watcher = object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    if (etAnswer.hasFocus()) {
                        // The position is the one captured when this row was bound, which is the
                        // key getInputAnswers looks up in question order.
                        inputAnswersMap[position] = etAnswer.text.toString()
                    }
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                }
            }
            // Assigning the listener replaces any earlier one on this EditText; each focus gain
            // adds the watcher once and each loss removes it, so watchers don't pile up.
            etAnswer.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    etAnswer.addTextChangedListener(watcher)
                } else {
                    etAnswer.removeTextChangedListener(watcher)
                }
            }
        }
    }

    override fun setupActivityComponent(appComponent: AppComponent) {
    }

    /**
     * Views are built in initData from the stub for the chosen way rather than here.
     */
    override fun initView() {
    }

    override fun getLayoutResourceId(): Int {
        // This layout must contain the four stubs way_verify_stub, way_question_stub,
        // way_cipher_stub and way_money_stub that initData inflates.
        return R.layout.org_activity_request_join_group
    }
}
