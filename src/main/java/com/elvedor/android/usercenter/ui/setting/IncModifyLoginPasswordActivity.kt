/*
 * Changes the login password using an SMS code. The send button requests a code for the cached
 * account's mobile number and starts a countdown on success. The OK button checks that a code was
 * entered and that both password fields match, then submits the code and the new password and
 * closes the screen when the server accepts.
 */
package com.elvedor.android.usercenter.ui.setting

import com.elvedor.android.commonres.app.AppAccount
import com.elvedor.android.commonres.helper.RxCountDown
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
import com.elvedor.android.usercenter.api.OTPRequestInfo
import io.galvafen.library.mvp.http.RxSchedulers
import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent
import io.galvafen.library.mvp.util.RxLifecycleUtils
import io.galvafen.library.mvp.util.StringUtils
import io.galvafen.library.mvp.util.ToastHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.inc_activity_modify_login_password.*

class IncModifyLoginPasswordActivity : BaseMVPActivity<IPresenter>() {
    override fun getLayoutResourceId(): Int = R.layout.inc_activity_modify_login_password

    override fun initListener() {
        inputSMSCodeView.registerSendSMSCodeClick {
            doSendSmsCode()
        }
        okBtn.onClick {
            // Validation stops at the first failure with a toast: an empty code is reported before
            // a password mismatch, and no request is made in either case.
            val smsCode = inputSMSCodeView.inputSMSCode
            if (StringUtils.isEmpty(smsCode)) {
                ToastHelper.toastMessage(R.string.please_enter_sms_code)
                return@onClick
            }
            if (!StringUtils.equals(passwordView.inputContent, confirmPasswordView.inputContent)) {
                ToastHelper.toastMessage(R.string.password_should_match)
                return@onClick
            }
            // Only the first password field is sent; the confirmation field is used just for the
            // equality check above.
            val requestBody = APIDataHelper.generateRequestBody(
                mapOf(
                    "code" to smsCode,
                    "password" to passwordView.inputContent
                )
            )
            // Because subscribeOn(main) follows doOnSubscribe, the loading indicator is shown on
            // the main thread; each observer branch hides it again.
            IncService.incServiceAPI
                .issueModifyLoginPassword(requestBody)
                .compose(RxSchedulers.networkRequest())
                .compose(GlobalErrorProcessor.processGlobalError(true))
                .doOnSubscribe { UIHelper.showLoading(this) }
                .subscribeOn(AndroidSchedulers.mainThread())
                .`as`(RxLifecycleUtils.bindLifecycle(this))
                .subscribe(object : ApiObserver<APIResponse>() {
                    // The screen closes only after a successful response; on error the base
                    // handling runs and the user stays on the form.
                    override fun success(apiResponse: APIResponse) {
                        UIHelper.hideLoading()
                        ToastHelper.toastMessage("修改登录密码成功，下次登录时请使用新密码登录")
                        finish()
                    }

                    override fun dealError(apiError: APIError) {
                        super.dealError(apiError)
                        UIHelper.hideLoading()
                    }
                })
        }
    }

    private fun doSendSmsCode() {
        // A null or empty number stops here with a toast, so no OTP request is sent.
        val mobileNumber = AppAccount.incUserInfo?.mobile_number
        if (mobileNumber.isNullOrEmpty()) {
            ToastHelper.toastMessage(R.string.phone_number_empty)
            return
        }

        val otpRequestInfo = OTPRequestInfo.ModifyLoginPassword("", mobileNumber)
        IncService.incServiceAPI
            .issueSendOTP(APIDataHelper.generateRequestBody(otpRequestInfo.apiParameters()))
            .compose(RxSchedulers.networkRequest())
            .compose(GlobalErrorProcessor.processGlobalError(true))
            .doOnSubscribe { UIHelper.showLoading(this) }
            .subscribeOn(AndroidSchedulers.mainThread())
            .`as`(RxLifecycleUtils.bindLifecycle(this))
            .subscribe(object : ApiObserver<APIResponse>() {
                override fun success(apiResponse: APIResponse) {
                    UIHelper.hideLoading()
                    ToastHelper.toastMessage(R.string.sms_code_has_sent_to_mobile)
                    // The countdown starts only after the server confirms the send, and it runs on
                    // the send button inside the code input view.
                    RxCountDown.startSMSCodeCountDown(
                        this@IncModifyLoginPasswordActivity,
                        inputSMSCodeView.sendSMSCodeView
                    )
                }

                // Base handling runs first, then the indicator is hidden; no countdown is started
                // on failure.
                override fun dealError(apiError: APIError) {
                    super.dealError(apiError)
                    UIHelper.hideLoading()
                }
            })
    }

    override fun setupActivityComponent(appComponent: AppComponent) {
    }

    override fun initView() {
    }

    override fun initData() {
    }

}
