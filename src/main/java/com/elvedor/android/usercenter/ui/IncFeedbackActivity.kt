/*
 * Collects feedback text and submits it. A text watcher enables the submit button only while the
 * field has characters. A tap on the button reads the text, wraps it in a request body and sends
 * it through the same loading and error pipeline the other screens use. A successful send shows a
 * toast and closes the activity; an error leaves the screen open so the user can retry.
 */
package com.elvedor.android.usercenter.ui

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView

import androidx.lifecycle.Lifecycle

import com.elvedor.android.commonres.helper.onClick
import com.elvedor.android.commonres.ui.BaseMVPActivity
import com.elvedor.android.commonres.util.UIHelper
import com.elvedor.android.commonsdk.api.APIError
import com.elvedor.android.commonsdk.api.APIResponse
import com.elvedor.android.commonsdk.api.ApiObserver
import com.elvedor.android.commonsdk.api.GlobalErrorProcessor
import com.elvedor.android.commonsdk.util.APIDataHelper
import com.elvedor.android.usercenter.R
import com.elvedor.android.usercenter.api.IncService

import io.galvafen.library.mvp.http.RxSchedulers
import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent
import io.galvafen.library.mvp.util.RxLifecycleUtils
import io.galvafen.library.mvp.util.ToastHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

class IncFeedbackActivity : BaseMVPActivity<IPresenter>() {

    override fun initData() {

    }

    override fun setupActivityComponent(appComponent: AppComponent) {

    }

    override fun getLayoutResourceId(): Int {
        return R.layout.inc_activity_feed_back
    }

    override fun initView() {
    }

    override fun initListener() {
        findViewById<EditText>(R.id.et_feed_back).addTextChangedListener(
            object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    if (s != null) {
                        // Any character enables the button, including spaces.
                        findViewById<TextView>(R.id.tv_submit).isEnabled = s.isNotEmpty()
                    }
                }
            }
        )
        findViewById<TextView>(R.id.tv_submit).onClick {
            val content = findViewById<EditText>(R.id.et_feed_back).text.toString()
            // Repeats the empty check at tap time. Whitespace-only text passes both this check and
            // the watcher.
            if(content.isEmpty()){
                ToastHelper.toastMessage("请输入意见反馈内容")
                return@onClick
            }
            // The body carries a single field, "content", holding the raw text.
            val requestBody = APIDataHelper.generateRequestBody(
                mapOf(
                    "content" to content
                )
            )
            // Each tap starts a separate request. Nothing here blocks a second tap while one is in
            // flight.
            IncService.incServiceAPI.issueSendFeedback(requestBody)
                .compose(RxSchedulers.networkRequest())
                .compose(GlobalErrorProcessor.processGlobalError(true))
                .doOnSubscribe(Consumer<Disposable> { UIHelper.showLoading(this@IncFeedbackActivity) })
                .subscribeOn(AndroidSchedulers.mainThread())
                .`as`(RxLifecycleUtils.bindUntilEvent(this@IncFeedbackActivity, Lifecycle.Event.ON_DESTROY))
                .subscribe(object : ApiObserver<APIResponse>() {

                    override fun success(apiResponse: APIResponse) {
                        UIHelper.hideLoading()
                        ToastHelper.toastMessage("我们已经收到您的建议，请勿重复提交！")
                        // Closing the screen after success keeps the same text from being sent
                        // again here.
                        finish()
                    }

                    override fun dealError(apiError: APIError) {
                        // Base error handling runs before the loader is hidden, and the screen
                        // stays open.
                        super.dealError(apiError)
                        UIHelper.hideLoading()
                    }
                })

        }

    }
}
