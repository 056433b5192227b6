/*
 * Runs a sign-in screen where the user enters a phone number plus either a password or an SMS
 * one-time code. The loginRegisterType field is set by two tab handlers. It decides which input
 * layout is visible and which validator builds the LoginRequestInfo when the login button is
 * tapped. A valid request goes through a token call and then a user card and wallet call, merged
 * into one IncUserInfo. That user then logs in to an IM service looked up through ARouter before
 * being stored, announced on the event bus and followed by the homepage.
 */
package com.elvedor.android.usercenter.ui.auth

import android.content.Intent
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.TypedValue
import android.view.View

import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.elvedor.android.commonres.aidl.IMServiceAIDL
import com.elvedor.android.commonres.app.AppAccount
import com.elvedor.android.commonres.app.service.DynamicStringResponseTransfer
import com.elvedor.android.commonres.entity.HxUserInfo
import com.elvedor.android.commonres.entity.IncUserInfo
import com.elvedor.android.commonres.entity.TokenAPIResponseData
import com.elvedor.android.commonres.helper.RxCountDown
import com.elvedor.android.commonres.helper.onClick
import com.elvedor.android.commonres.ui.BaseMVPActivity
import com.elvedor.android.commonres.util.NoUnderLineClickSpan
import com.elvedor.android.commonres.util.UIHelper
import com.elvedor.android.commonsdk.api.APIError
import com.elvedor.android.commonsdk.api.APIResponse
import com.elvedor.android.commonsdk.api.ApiObserver
import com.elvedor.android.commonsdk.api.GlobalErrorProcessor
import com.elvedor.android.commonsdk.arouter.ARouterPathConstants
import com.elvedor.android.commonsdk.event.BusProvider
import com.elvedor.android.commonsdk.event.CommonBusEvent
import com.elvedor.android.commonsdk.helper.openActivity
import com.elvedor.android.commonsdk.util.APIDataHelper
import com.elvedor.android.usercenter.R
import com.elvedor.android.usercenter.api.IncService
import com.elvedor.android.usercenter.api.LoginRegisterType
import com.elvedor.android.usercenter.api.LoginRequestInfo
import com.elvedor.android.usercenter.api.OTPRequestInfo
import com.elvedor.android.usercenter.api.getUserCardInfoAndWalletInfo

import io.galvafen.library.mvp.arouter.ARouterUtils
import io.galvafen.library.mvp.http.RxSchedulers
import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent
import io.galvafen.library.mvp.util.KeyboardUtils
import io.galvafen.library.mvp.util.RxLifecycleUtils
import io.galvafen.library.mvp.util.SpanUtils
import io.galvafen.library.mvp.util.StringUtils
import io.galvafen.library.mvp.util.ToastHelper
import io.galvafen.library.mvp.util.UIUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

import kotlinx.android.synthetic.main.inc_activity_signin.*

/**
 * @desc 登录
 */
@Route(path = ARouterPathConstants.PATH_INC_SIGNIN)
class IncSignInActivity : BaseMVPActivity<IPresenter>() {

    // Current login mode, starting as Password. Only the two tab handlers change it, and the login
    // button reads it to choose between checkLoginWithPassword and checkLoginWithSMSCode.
    private var loginRegisterType = LoginRegisterType.Password

    override fun getLayoutResourceId(): Int {
        return R.layout.inc_activity_signin
    }

    override fun setupActivityComponent(appComponent: AppComponent) {

    }

    override fun initView() {
        // LinkMovementMethod is what routes taps on the ClickableSpans below to their onClick;
        // without it the text shows but does not react.
        tv_multi_action.movementMethod = LinkMovementMethod.getInstance()
        // 多个 SPAN 时，要注意下列方式
        tv_multi_action.text = SpanUtils()
            .append("忘记密码")
            .setClickSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    openActivity(Intent(this@IncSignInActivity, IncForgetPasswordActivity::class.java))
                }

                // super.updateDrawState applies the link colour and turns underlining on, so
                // underlining is switched off afterwards while the colour is kept.
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = false
                }
            })
            .append(" | ")
            .append("注册账号").setClickSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    openActivity(Intent(this@IncSignInActivity, IncSignUpActivity::class.java))
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = false
                }
            }).create()

        // Same movement method for the agreement links. Each span is coloured with common_orange
        // and given a NoUnderLineClickSpan carrying a URL and a title.
        privacy_and_schema.movementMethod = LinkMovementMethod.getInstance();
        privacy_and_schema.text = SpanUtils()
            .append("《用户协议》")
            .setForegroundColor(UIUtils.getColor(R.color.common_orange))
            .setClickSpan(NoUnderLineClickSpan("http://terms.example/index/index/index.html", "用户协议"))
            .append(" & ")
            .append("《隐私政策》")
            .setForegroundColor(UIUtils.getColor(R.color.common_orange))
            .setClickSpan(NoUnderLineClickSpan("http://terms.example/index/index/index.html", "隐私政策"))
            .create()

    }

    override fun initData() {

    }

    override fun initListener() {
        // Any touch on the scroll view hides the keyboard; returning false leaves the event
        // unconsumed, so scrolling still works.
        sv_login.setOnTouchListener { _, _ ->
            KeyboardUtils.hideSoftInput(this)
            false
        }

        loginWithPassword.onClick {
            // The guard makes a second tap on the active tab do nothing. Switching enlarges the
            // chosen tab to 24sp, shrinks the other to 20sp and swaps which input layout is
            // visible.
            if (loginRegisterType != LoginRegisterType.Password) {
                loginRegisterType = LoginRegisterType.Password
                loginWithPassword.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
                loginWithSMS.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
                et_login_password.hint = "密码"
                passwordLayout.visibility = View.VISIBLE
                smsCodeLayout.visibility = View.GONE
            }
        }

        loginWithSMS.onClick {
            if (loginRegisterType != LoginRegisterType.SMS) {
                loginRegisterType = LoginRegisterType.SMS
                loginWithPassword.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
                loginWithSMS.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
                et_login_password.hint = "验证码"
                passwordLayout.visibility = View.GONE
                smsCodeLayout.visibility = View.VISIBLE
            }
        }

        tv_send_sms_code.onClick {
            doSendSmsCode()
        }

        tv_login_now.onClick {
            // A null result means the validator has already shown a toast, so no request is sent.
            val loginRequestInfo: LoginRequestInfo? =
                if (loginRegisterType == LoginRegisterType.Password) checkLoginWithPassword() else checkLoginWithSMSCode()
            if (loginRequestInfo != null) {
                doLoginNow(loginRequestInfo)
            }
        }
    }

    // Validates only that the trimmed phone is non-empty, then posts an OTP login request built
    // with an empty first argument. Loading is shown on subscribe, and subscribeOn(mainThread)
    // placed after doOnSubscribe makes that step run on the UI thread. On success it hides
    // loading, toasts and starts the resend countdown on tv_send_sms_code. On error the base
    // observer handles the error first and loading is hidden afterwards.
    private fun doSendSmsCode() {
        val login_mobile_number = et_login_phone.text.toString().trim()
        if (login_mobile_number.isEmpty()) {
            ToastHelper.toastMessage(R.string.phone_number_empty)
        } else {
            OTPRequestInfo.Login("", login_mobile_number)
                .let { OTPRequestInfo ->
                    IncService.incServiceAPI.issueSendOTP(APIDataHelper.generateRequestBody(OTPRequestInfo.apiParameters()))
                        .compose(RxSchedulers.networkRequest())
                        .compose(GlobalErrorProcessor.processGlobalError<APIResponse>(true))
                        .doOnSubscribe { UIHelper.showLoading(this@IncSignInActivity) }
                        .subscribeOn(AndroidSchedulers.mainThread())
                        .`as`(RxLifecycleUtils.bindLifecycle(this@IncSignInActivity))
                        .subscribe(object : ApiObserver<APIResponse>() {
                            override fun success(apiResponse: APIResponse) {
                                UIHelper.hideLoading()
                                ToastHelper.toastMessage(R.string.sms_code_has_sent_to_mobile)
                                RxCountDown.startSMSCodeCountDown(this@IncSignInActivity, tv_send_sms_code)
                            }

                            override fun dealError(apiError: APIError) {
                                super.dealError(apiError)
                                UIHelper.hideLoading()
                            }
                        })
                }
        }
    }

    // The phone is trimmed but the password is not, so a password of "  " is passed to the
    // emptiness check unchanged.
    private fun checkLoginWithPassword(): LoginRequestInfo? {
        val login_mobile_number = et_login_phone.text.toString().trim()
        val passwordOrSms = et_login_password.text.toString()
        if (TextUtils.isEmpty(login_mobile_number)) {
            ToastHelper.toastMessage(R.string.phone_number_empty)
            return null
        }
        if (StringUtils.isEmpty(passwordOrSms)) {
            ToastHelper.toastMessage(R.string.input_password)
            return null
        }
        return LoginRequestInfo.Password("", login_mobile_number, passwordOrSms)
    }

    // Mirrors the password check but reads the code from et_login_sms and uses the OTP prompt when
    // it is empty; the code is not trimmed either.
    private fun checkLoginWithSMSCode(): LoginRequestInfo? {
        val login_mobile_number = et_login_phone.text.toString().trim()
        val passwordOrSms = et_login_sms.text.toString()
        if (TextUtils.isEmpty(login_mobile_number)) {
            ToastHelper.toastMessage(R.string.phone_number_empty)
            return null
        }
        if (TextUtils.isEmpty(passwordOrSms)) {
            ToastHelper.toastMessage(R.string.please_input_otp)
            return null
        }
        return LoginRequestInfo.SMS("", login_mobile_number, passwordOrSms)
    }

    // Hides the keyboard, then chains the token request and the user-info request into one stream.
    // That stream is bound to the activity lifecycle so results are dropped after the screen is
    // destroyed.
    private fun doLoginNow(loginRequestInfo: LoginRequestInfo) {
        KeyboardUtils.hideSoftInput(this)
        loginRequestInfo
            .let {
                // The raw token response is converted by DynamicStringResponseTransfer into a
                // typed response holding TokenAPIResponseData.
                IncService.incServiceAPI.issueGetLoginToken(APIDataHelper.generateRequestBody(it.apiParameters()))
                    .flatMap {
                        DynamicStringResponseTransfer(TokenAPIResponseData::class.java).apply(it)
                    }
                    .flatMap {
                        // On success the token and phone are written to AppAccount before the
                        // user-info request starts, so they remain set even if that request or the
                        // IM login later fails. On failure an APIError.ServerError with the server
                        // code and message ends the stream, and dealError receives it.
                        if (it.isSuccessful) {
                            AppAccount.loginToken = it.data
                            AppAccount.loginMobileNumber = loginRequestInfo.loginMobileNumber()
                            // Inside the map, it still refers to the token response, because the
                            // inner lambda names its argument incUserInfo. The IM credentials and
                            // user_id therefore come from the token data and are copied onto the
                            // fetched user.
                            getUserCardInfoAndWalletInfo().map { incUserInfo ->
                                incUserInfo.apply {
                                    hxUserInfo = HxUserInfo(it.data?.hx_user, it.data?.hx_pwd)
                                    user_id = it.data?.user_id
                                }
                            }
                        } else
                            Observable.error(APIError.ServerError(it.serverErrorCode, it.serverErrorMsg))

                    }
                    .compose(RxSchedulers.networkRequest())
                    .compose(GlobalErrorProcessor.processGlobalError<IncUserInfo>(true))
                    .doOnSubscribe { UIHelper.showLoading(this@IncSignInActivity, null) }
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .`as`(RxLifecycleUtils.bindLifecycle(this@IncSignInActivity))
                    .subscribe(object : ApiObserver<IncUserInfo>() {
                        // If either IM credential is null, loading is hidden and a network-error
                        // toast is shown. Otherwise the IM service is looked up by route. When the
                        // lookup does not yield an IMServiceAIDL, the elvis branch just hides
                        // loading and the user stays on this screen.
                        override fun success(apiResponse: IncUserInfo) {
                            val hx_user = apiResponse.hxUserInfo?.hx_user
                            val hx_pwd = apiResponse.hxUserInfo?.hx_pwd
                            if (hx_user == null || hx_pwd == null) {
                                UIHelper.hideLoading()
                                ToastHelper.toastMessage("网络异常，请稍后重试。")
                            } else {
                                (ARouter.getInstance().build("/iIM/ServiceIMPL").navigation() as? IMServiceAIDL)?.let {
                                    // loading stays visible until the IM login callback runs, and
                                    // that callback hides it whatever the outcome.
                                    it.loginHX(hx_user, hx_pwd) { success ->
                                        UIHelper.hideLoading()

                                        // The user info is stored in AppAccount only after the IM
                                        // login succeeds, and before the event is posted, so
                                        // listeners of LoginOrLogoutEvent can read it. finish()
                                        // takes the sign-in screen off the back stack once the
                                        // homepage has been opened.
                                        if (success) {
                                            AppAccount.incUserInfo = apiResponse
                                            it.syncUserExprs()
                                            it.syncUserBoughtCommodities()
                                            BusProvider.getInstance().post(CommonBusEvent.LoginOrLogoutEvent(true))
                                            ARouterUtils.navigationWithDefaultAnim("/iApp/Homepage", -1, null)
                                            finish()
                                        } else {
                                            ToastHelper.toastMessage("网络异常，请稍后重试。")
                                        }
                                    }
                                } ?: UIHelper.hideLoading()
                            }
                        }

                        // Errors from either request reach this method after GlobalErrorProcessor,
                        // including the ServerError built above; the base handling runs first and
                        // loading is hidden afterwards.
                        override fun dealError(apiError: APIError) {
                            super.dealError(apiError)
                            UIHelper.hideLoading()
                        }
                    })
            }

    }
}
