/*
 * Resets a forgotten password from a mobile number, an SMS one-time code and a new password typed
 * twice. initListener wires two actions: the SMS view's send button runs doSendSmsCode, and
 * confirmNow runs doResetPassword. Each action checks its inputs locally, then sends a request
 * body built by APIDataHelper through IncService.incServiceAPI. A loading indicator shows while
 * the call runs and hides on success or error. The reset request carries the code the user
 * received, so a code is requested first. A successful send starts a countdown on the send view,
 * and a successful reset closes the screen.
 */
package com.elvedor.android.usercenter.ui.auth

import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.widget.ScrollView
import android.widget.TextView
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
import com.elvedor.android.usercenter.views.IncInputPasswordView
import com.elvedor.android.usercenter.views.IncInputSMSCodeView
import io.galvafen.library.mvp.http.RxSchedulers
import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent
import io.galvafen.library.mvp.util.KeyboardUtils
import io.galvafen.library.mvp.util.RxLifecycleUtils
import io.galvafen.library.mvp.util.StringUtils
import io.galvafen.library.mvp.util.ToastHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

class IncForgetPasswordActivity : BaseMVPActivity<IPresenter>() {
    override fun getLayoutResourceId(): Int = R.layout.inc_activity_forget_password

    override fun setupActivityComponent(appComponent: AppComponent) {}

    override fun initView() {
    }

    override fun initData() {
    }

    override fun initListener() {
        // A touch anywhere in the scroll area hides the soft keyboard. Returning false leaves the
        // event unconsumed, so scrolling and taps on the fields still work.
        findViewById<ScrollView>(R.id.sv_forget_password).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                KeyboardUtils.hideSoftInput(this@IncForgetPasswordActivity)
                return false
            }
        })

        findViewById<TextView>(R.id.confirmNow).onClick { doResetPassword() }
        findViewById<IncInputSMSCodeView>(R.id.inputSMSCodeView).registerSendSMSCodeClick { doSendSmsCode() }
    }

    /**
     * Asks the server to text a one-time code to the entered number. An empty number stops here
     * with a toast, and no request is sent.
     */
    private fun doSendSmsCode() {
        val mobile = findViewById<IncInputPasswordView>(R.id.mobileNumberView).inputContent
        if (TextUtils.isEmpty(mobile)) {
            ToastHelper.toastMessage(R.string.phone_number_empty)
            return
        }
        // The ForgetPassword request type supplies the parameter map, through apiParameters(),
        // that becomes the JSON-style request body.
        val otpRequestInfo = OTPRequestInfo.ForgetPassword("", mobile)
        IncService.incServiceAPI
                .issueSendOTP(APIDataHelper.generateRequestBody(otpRequestInfo.apiParameters()))
                .compose(RxSchedulers.networkRequest<APIResponse>())
                .compose(GlobalErrorProcessor.processGlobalError<APIResponse>(true))
                .doOnSubscribe(object : Consumer<Disposable> {
                    override fun accept(disposable: Disposable) {
                        UIHelper.showLoading(this@IncForgetPasswordActivity)
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .`as`(RxLifecycleUtils.bindLifecycle<APIResponse>(this@IncForgetPasswordActivity))
                .subscribe(object : ApiObserver<APIResponse>() {
                    override fun success(apiResponse: APIResponse) {
                        UIHelper.hideLoading()
                        ToastHelper.toastMessage(R.string.sms_code_has_sent_to_mobile)
                        // The countdown starts only after the server accepts the send, so a failed
                        // send starts no countdown.
                        RxCountDown.startSMSCodeCountDown(
                            this@IncForgetPasswordActivity,
                            findViewById<IncInputSMSCodeView>(R.id.inputSMSCodeView).sendSMSCodeView
                        )
                    }

                    override fun dealError(apiError: APIError) {
                        // Calling super keeps ApiObserver's default error handling. The indicator
                        // is then hidden, so it never stays up after a failure.
                        super.dealError(apiError)
                        UIHelper.hideLoading()
                    }
                })
    }

    /**
     * Checks the form in this order: number, code, then matching passwords. It stops at the first
     * failure with that check's own toast, and only then submits code, mobile and password in one
     * request.
     */
    private fun doResetPassword() {
        val mobileNumber = findViewById<IncInputPasswordView>(R.id.mobileNumberView).inputContent
        val smsCode = findViewById<IncInputSMSCodeView>(R.id.inputSMSCodeView).inputSMSCode
        val password = findViewById<IncInputPasswordView>(R.id.passwordView).inputContent
        if (TextUtils.isEmpty(mobileNumber)) {
            ToastHelper.toastMessage(R.string.phone_number_empty)
            return
        }
        if (TextUtils.isEmpty(smsCode)) {
            ToastHelper.toastMessage(R.string.please_input_otp)
            return
        }

        // Both entries are compared with StringUtils.equals. For example, "abc1" and "abc2" stop
        // here with password_should_match, and no request goes out.
        val passwordConfirm = findViewById<IncInputPasswordView>(R.id.passwordView).inputContent
        val passwordConfirm2 = findViewById<IncInputPasswordView>(R.id.confirmPasswordView).inputContent
        if (!StringUtils.equals(passwordConfirm, passwordConfirm2)) {
            ToastHelper.toastMessage(R.string.password_should_match)
            return
        }

        // The map keys code, mobile and password are the field names the reset request body
        // carries.
        IncService.incServiceAPI
                .issueForgetPassword(APIDataHelper.generateRequestBody(mapOf(
                        "code" to smsCode,
                        "mobile" to mobileNumber,
                        "password" to password
                )))
                .compose(RxSchedulers.networkRequest<APIResponse>())
                .compose(GlobalErrorProcessor.processGlobalError<APIResponse>(true))
                .doOnSubscribe(object : Consumer<Disposable> {
                    override fun accept(disposable: Disposable) {
                        UIHelper.showLoading(this@IncForgetPasswordActivity, null)
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .`as`(RxLifecycleUtils.bindLifecycle<APIResponse>(this@IncForgetPasswordActivity))
                .subscribe(object : ApiObserver<APIResponse>() {
                    // On success the loading indicator hides, a fixed success toast shows, and the
                    // activity finishes, returning the user to the previous screen.
                    override fun success(apiResponse: APIResponse) {
                        UIHelper.hideLoading()
                        ToastHelper.toastMessage("重置密码成功！请使用新密码重新登录")
                        finish()
                    }

                    override fun dealError(apiError: APIError) {
                        // The default error handling runs first, then the indicator hides. The
                        // screen stays open so the user can correct the input and try again.
                        super.dealError(apiError)
                        UIHelper.hideLoading()
                    }
                })
    }
}
