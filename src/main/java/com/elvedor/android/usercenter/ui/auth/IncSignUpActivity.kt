/*
 * Signs a user up by mobile number: it requests an SMS one-time code, then runs registration,
 * token login and user-info loading as one Rx chain before logging into the IM service. The
 * register button and the send-code view in initListener call doSendSmsCode and doRegister. Both
 * requests show a loading dialog on subscribe and close it on success or error, and are bound to
 * this activity's lifecycle. When every step succeeds, the account data is stored in AppAccount, a
 * login event is posted, the homepage opens and both the sign-in screen and this screen are
 * finished.
 */
package com.elvedor.android.usercenter.ui.auth

import android.text.TextUtils
import android.text.method.LinkMovementMethod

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
import com.elvedor.android.commonsdk.api.GlobalErrorProcessor
import com.elvedor.android.commonsdk.event.BusProvider
import com.elvedor.android.commonsdk.event.CommonBusEvent
import com.elvedor.android.commonsdk.util.APIDataHelper
import com.elvedor.android.usercenter.R
import com.elvedor.android.usercenter.api.IncService
import com.elvedor.android.usercenter.api.OTPRequestInfo
import com.elvedor.android.usercenter.api.RegisterRequestInfo
import com.elvedor.android.usercenter.api.getUserCardInfoAndWalletInfo

import io.galvafen.library.mvp.AppManager
import io.galvafen.library.mvp.arouter.ARouterUtils
import io.galvafen.library.mvp.http.RxSchedulers
import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent
import io.galvafen.library.mvp.util.KeyboardUtils
import io.galvafen.library.mvp.util.SpanUtils
import io.galvafen.library.mvp.util.ToastHelper
import io.galvafen.library.mvp.util.UIUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.inc_activity_signup.*

class IncSignUpActivity : BaseMVPActivity<IPresenter>() {

    override fun getLayoutResourceId() = R.layout.inc_activity_signup

    // Nothing is injected here; requests are made directly through IncService rather than through
    // a presenter.
    override fun setupActivityComponent(appComponent: AppComponent) {

    }

    override fun initView() {
        // LinkMovementMethod lets the click span in this text receive taps; without it the
        // agreement link would not respond.
        tv_register_privacy.movementMethod = LinkMovementMethod.getInstance()
        // Builds the agreement sentence: a lead-in in the primary text color, then the agreement
        // title in orange with a click span that opens the agreement page.
        tv_register_privacy.text = SpanUtils()
            .append("我已阅读并同意")
            .setForegroundColor(UIUtils.getColor(R.color.common_text_primary))
            .append("《瞄语用户协议》")
            .setForegroundColor(UIUtils.getColor(R.color.common_orange))
            .setClickSpan(
                NoUnderLineClickSpan(
                    "http://terms.example/index/index/index.html",
                    "瞄语用户协议"
                )
            ).create()
    }

    override fun initListener() {
        // The register button is enabled only while the privacy box is checked; before the first
        // change, its state comes from the layout.
        cbRegisterPrivacy.setOnCheckedChangeListener { _, isChecked ->
            tv_register_now.isEnabled = isChecked
        }

        sv_register.setOnTouchListener { _, _ ->
            KeyboardUtils.hideSoftInput(this)
            // Returning false leaves the touch unconsumed, so the scroll view still scrolls after
            // the keyboard is hidden.
            false
        }

        //立即注册
        tv_register_now.onClick {
            doRegister()
        }

        //点击发送验证码
        inputSMSCodeView.registerSendSMSCodeClick {
            doSendSmsCode()
        }
    }

    override fun initData() {

    }

    private fun doSendSmsCode() {
        val phoneNumber = mobileNumberView.inputContent
        // Only emptiness is checked; an empty number stops here with a toast and no request is
        // sent.
        if (TextUtils.isEmpty(phoneNumber)) {
            ToastHelper.toastMessage(R.string.phone_number_empty)
            return
        }

        val otpRequestInfo = OTPRequestInfo.Register("", phoneNumber)

        // The request passes through the network scheduling and the global error handling, so
        // server errors reach dealError below.
        IncService.incServiceAPI
            .issueSendOTP(APIDataHelper.generateRequestBody(otpRequestInfo.apiParameters()))
            .compose(RxSchedulers.networkRequest())
            .compose(GlobalErrorProcessor.processGlobalError(true))
            .doOnSubscribe {
                UIHelper.showLoading(this@IncSignUpActivity)
            }
            .subscribeOn(AndroidSchedulers.mainThread())
            .`as`(io.galvafen.library.mvp.util.RxLifecycleUtils.bindLifecycle(this))
            .subscribe(object : com.elvedor.android.commonsdk.api.ApiObserver<com.elvedor.android.commonsdk.api.APIResponse>() {
                override fun success(apiResponse: com.elvedor.android.commonsdk.api.APIResponse) {
                    UIHelper.hideLoading()
                    ToastHelper.toastMessage(R.string.sms_code_has_sent_to_mobile)
                    // The countdown starts only after the server accepts the request, and it is
                    // tied to this activity.
                    RxCountDown.startSMSCodeCountDown(this@IncSignUpActivity,inputSMSCodeView.sendSMSCodeView)
                }

                override fun dealError(apiError: com.elvedor.android.commonsdk.api.APIError) {
                    // The base error handling runs first, then the dialog is closed so it never
                    // stays open after a failure.
                    super.dealError(apiError)
                    UIHelper.hideLoading()
                }
            })
    }

    // The phone number and the code must be non-empty, but the password is not checked here and is
    // sent as entered.
    private fun doRegister() {
        val phoneNumber = mobileNumberView.inputContent
        val otpCode = inputSMSCodeView.inputSMSCode
        val password = passwordView.inputContent
        if (TextUtils.isEmpty(phoneNumber)) {
            ToastHelper.toastMessage(R.string.phone_number_empty)
            return
        }

        if (TextUtils.isEmpty(otpCode)) {
            ToastHelper.toastMessage(R.string.please_input_otp)
            return
        }

        //1、使用注册接口判断是否注册成功，
        // 2、如果registerResult.isSuccessful=true，在发起获取登录token的api请求
        val registerRequestInfo = RegisterRequestInfo.mobile("",phoneNumber, password, otpCode)
        // The nested flatMaps make the steps strictly sequential: register, then token, then user
        // info. A failed step becomes Observable.error with the server code and message, which
        // skips the later steps and ends in dealError.
        IncService.incServiceAPI.register(APIDataHelper.generateRequestBody(registerRequestInfo.apiParameters()))
            .flatMap { registerApiResponse ->
                if (registerApiResponse.isSuccessful) {
                    //注册成功
                    val loginRequestInfo = registerRequestInfo.loginRequestInfo()
                    IncService.incServiceAPI.issueGetLoginToken(
                        APIDataHelper.generateRequestBody(loginRequestInfo.apiParameters())
                    ).flatMap { DynamicStringResponseTransfer(TokenAPIResponseData::class.java).apply(it) }
                        .flatMap { tokenAPIResponseData ->
                            if (tokenAPIResponseData.isSuccessful) {
                                // These values are written as soon as the token request succeeds,
                                // so they remain set even if the user-info request or the IM login
                                // fails afterwards.
                                AppAccount.loginToken = tokenAPIResponseData.data
                                AppAccount.loginMobileNumber = loginRequestInfo.loginMobileNumber()
                                getUserCardInfoAndWalletInfo().map {
                                    // The IM credentials and the user id from the token response
                                    // are copied onto the loaded IncUserInfo, so success receives
                                    // a single object that holds both.
                                    it.hxUserInfo = HxUserInfo(tokenAPIResponseData.data?.hx_user,tokenAPIResponseData.data?.hx_pwd)
                                    it.user_id = tokenAPIResponseData.data?.user_id
                                    return@map it
                                }
                            } else {
                                //注册成功，使用手机号和密码登录，登录失败
                                Observable.error(APIError.ServerError(tokenAPIResponseData.serverErrorCode, tokenAPIResponseData.serverErrorMsg))
                            }
                        }
                } else {
                    //注册失败
                    Observable.error(APIError.ServerError(registerApiResponse.serverErrorCode, registerApiResponse.serverErrorMsg))
                }
            }
            .compose(RxSchedulers.networkRequest())
            .compose(GlobalErrorProcessor.processGlobalError(true))
            .doOnSubscribe {
                UIHelper.showLoading(this@IncSignUpActivity,null)
            }
            .subscribeOn(AndroidSchedulers.mainThread())
            .`as`(io.galvafen.library.mvp.util.RxLifecycleUtils.bindLifecycle(this))
            .subscribe(object : com.elvedor.android.commonsdk.api.ApiObserver<IncUserInfo>(){
                override fun success(apiResponse: IncUserInfo) {
                    //登录环信
                    val userName = apiResponse.hxUserInfo?.hx_user
                    val password = apiResponse.hxUserInfo?.hx_pwd
                    // IM login is attempted only when both credentials are present. Otherwise
                    // success only closes the loading dialog.
                    if (userName != null && password != null) {
                        // The IM service is found by route and cast with as?; if the result is not
                        // an IMServiceAIDL, the dialog is closed and the flow ends without
                        // navigating.
                        val  iIMService = ARouter.getInstance().build("/iIM/ServiceIMPL").navigation() as? IMServiceAIDL
                        if (iIMService == null) UIHelper.hideLoading()
                        // loginHX reports its result through a callback, and the dialog is closed
                        // there in both outcomes.
                        iIMService?.loginHX(userName,password) { success ->
                            UIHelper.hideLoading()
                            if (success) {
                                // The sign-in screen is finished before the user info is stored,
                                // the login event is posted and the homepage opens, so neither
                                // auth screen stays on the stack.
                                AppManager.getInstance().finishActivity(IncSignInActivity::class.java)
                                AppAccount.incUserInfo = apiResponse
                                BusProvider.getInstance().post(CommonBusEvent.LoginOrLogoutEvent(true))
                                ARouterUtils.navigationWithDefaultAnim("/iApp/Homepage", -1, null)
                                this@IncSignUpActivity.finish()
                            }else {
                                // On IM failure the user stays on this screen, while the token
                                // values already written to AppAccount are kept.
                                ToastHelper.toastMessage("网络异常，请稍后重试。")
                            }
                        }
                    } else {
                        UIHelper.hideLoading()
                    }
                }

                override fun dealError(apiError: APIError) {
                    // Covers failures from any step of the chain, including register or token
                    // responses that were turned into ServerError.
                    super.dealError(apiError)
                    UIHelper.hideLoading()
                }

            })

    }

}
