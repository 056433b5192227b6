/*
 * Lets the logged-in user set a new payment password after confirming with an SMS code sent to the
 * account's mobile number. The send-code control calls doSendSmsCode, which requests the code and,
 * once the server accepts, starts a countdown on the send button. The OK button checks the entered
 * code and that both password fields match, then submits the code and new password. On success it
 * shows the server's message and closes the screen. Both requests use the same chain: network
 * scheduling, global error handling, a loading dialog shown on subscribe, and a subscription tied
 * to the activity lifecycle.
 */
package com.elvedor.android.usercenter.ui.setting

import com.alibaba.android.arouter.facade.annotation.Route
import com.elvedor.android.commonres.app.AppAccount
import com.elvedor.android.commonres.helper.RxCountDown
import com.elvedor.android.commonres.helper.onClick
import com.elvedor.android.commonres.ui.BaseMVPActivity
import com.elvedor.android.commonres.util.UIHelper
import com.elvedor.android.commonsdk.api.APIError
import com.elvedor.android.commonsdk.api.APIResponse
import com.elvedor.android.commonsdk.api.ApiObserver
import com.elvedor.android.commonsdk.api.GlobalErrorProcessor
import com.elvedor.android.commonsdk.arouter.ARouterPathConstants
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
import kotlinx.android.synthetic.main.inc_activity_modify_pay_password.*

@Route(path = ARouterPathConstants.PATH_INC_MODIFY_PAY_PASSWORD)
class IncModifyPayPasswordActivity : BaseMVPActivity<IPresenter>() {
    override fun getLayoutResourceId(): Int {
        return R.layout.inc_activity_modify_pay_password
    }

    override fun setupActivityComponent(appComponent: AppComponent) {
    }

    override fun initView() {

    }

    override fun initData() {

    }

    override fun initListener() {
        // Tapping the send-code control inside the SMS input view starts the OTP request.
        inputSMSCodeView.registerSendSMSCodeClick {
            doSendSmsCode()
        }
        okBtn.onClick {
            val smsCode = inputSMSCodeView.inputSMSCode
            // An empty code stops the submit here, before any network call.
            if (StringUtils.isEmpty(smsCode)) {
                ToastHelper.toastMessage(R.string.please_enter_sms_code)
                return@onClick
            }
            // Only equality is compared, so two identical entries of any length pass, including
            // two empty fields.
            if (!StringUtils.equals(passwordView.inputContent,confirmPasswordView.inputContent)) {
                ToastHelper.toastMessage(R.string.password_should_match)
                return@onClick
            }
            // Only the first password field is sent; the confirmation field exists solely for the
            // match check above.
            val payment = mapOf(
                "code" to smsCode,
                "password" to passwordView.inputContent
            )
            // Same pipeline as doSendSmsCode: the body is built from the map, and global errors
            // are processed before ApiObserver sees them.
            IncService.incServiceAPI
                .issueModifyPayPassword(APIDataHelper.generateRequestBody(payment))
                .compose(RxSchedulers.networkRequest())
                .compose(GlobalErrorProcessor.processGlobalError(true))
                .doOnSubscribe {
                    // The loading dialog opens on subscribe, and each observer callback below
                    // closes it on success and on error.
                    UIHelper.showLoading(this@IncModifyPayPasswordActivity)
                }
                .subscribeOn(AndroidSchedulers.mainThread())
                .`as`(RxLifecycleUtils.bindLifecycle(this))
                .subscribe(object : ApiObserver<APIResponse>() {
                    override fun success(apiResponse: APIResponse) {
                        UIHelper.hideLoading()
                        // The server's message field is used as the confirmation text on success.
                        ToastHelper.toastMessage(apiResponse.serverErrorMsg)
                        finish()
                    }

                    override fun dealError(apiError: APIError) {
                        // The base handling runs first, then the loading dialog is closed.
                        super.dealError(apiError)
                        UIHelper.hideLoading()
                    }
                })
        }
    }

    private fun doSendSmsCode() {
        // A missing user record or an empty mobile number both end here without a request.
        val mobile = AppAccount.incUserInfo?.mobile_number
        if (mobile.isNullOrEmpty()) {
            ToastHelper.toastMessage(R.string.phone_number_empty)
            return
        }

        // The request parameters come from the ModifyPayPassword variant, which is built with the
        // account's mobile number.
        val otpRequestInfo = OTPRequestInfo.ModifyPayPassword("", mobile)
        IncService.incServiceAPI
            .issueSendOTP(APIDataHelper.generateRequestBody(otpRequestInfo.apiParameters()))
            .compose(RxSchedulers.networkRequest())
            .compose(GlobalErrorProcessor.processGlobalError(true))
            .doOnSubscribe {
                UIHelper.showLoading(this@IncModifyPayPasswordActivity)
            }
            .subscribeOn(AndroidSchedulers.mainThread())
            .`as`(RxLifecycleUtils.bindLifecycle(this))
            .subscribe(object : ApiObserver<APIResponse>() {
                override fun success(apiResponse: APIResponse) {
                    UIHelper.hideLoading()
                    ToastHelper.toastMessage(R.string.sms_code_has_sent_to_mobile)
                    // The countdown starts only after the server confirms that the code was sent.
                    RxCountDown.startSMSCodeCountDown(
                        this@IncModifyPayPasswordActivity,
                        inputSMSCodeView.sendSMSCodeView
                    )
                }

                override fun dealError(apiError: APIError) {
                    super.dealError(apiError)
                    UIHelper.hideLoading()
                }
            })

    }
}
