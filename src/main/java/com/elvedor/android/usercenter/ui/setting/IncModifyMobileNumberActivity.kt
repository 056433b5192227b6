/*
 * Runs a two-step change of the account's mobile number: the user first proves control of the
 * stored number with an SMS code, then enters a new number, gets a code for it and submits both.
 * The private flag oldMofileVerified carries state between the steps, and the next-step button
 * reads it to choose which request to send. Each of the four network calls uses the same Rx chain:
 * it builds a request body, shows a loading dialog on subscribe and is tied to the activity
 * lifecycle. Each chain hides the dialog in either success or dealError. After a successful change
 * the new number is written back into AppAccount and the screen closes.
 */
package com.elvedor.android.usercenter.ui.setting

import android.content.Intent
import android.view.View
import android.widget.TextView

import com.elvedor.android.commonres.app.AppAccount
import com.elvedor.android.commonres.helper.RxCountDown
import com.elvedor.android.commonres.helper.onClick
import com.elvedor.android.commonres.ui.BaseMVPActivity
import com.elvedor.android.commonres.util.UIHelper
import com.elvedor.android.commonsdk.api.APIError
import com.elvedor.android.commonsdk.api.APIResponse
import com.elvedor.android.commonsdk.api.ApiObserver
import com.elvedor.android.commonsdk.api.GlobalErrorProcessor
import com.elvedor.android.commonsdk.helper.openActivity
import com.elvedor.android.commonsdk.util.APIDataHelper
import com.elvedor.android.usercenter.R
import com.elvedor.android.usercenter.api.IncService
import com.elvedor.android.usercenter.api.OTPRequestInfo
import com.elvedor.android.usercenter.views.IncInputPasswordView
import com.elvedor.android.usercenter.views.IncInputSMSCodeView

import io.galvafen.library.mvp.http.RxSchedulers
import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent
import io.galvafen.library.mvp.util.RxLifecycleUtils
import io.galvafen.library.mvp.util.StringUtils
import io.galvafen.library.mvp.util.ToastHelper
import io.reactivex.android.schedulers.AndroidSchedulers

class IncModifyMobileNumberActivity : BaseMVPActivity<IPresenter>() {

    override fun getLayoutResourceId(): Int {
        return R.layout.inc_activity_modify_mobile_number
    }

    override fun initView() {
        // getNonNullString turns a missing user info or a null number into a non-null string, so
        // the read-only old-number row can always be filled.
        findViewById<IncInputPasswordView>(R.id.oldMobileView).updateItem(
            null,
            StringUtils.getNonNullString(AppAccount.incUserInfo?.mobile_number)
        )
    }

    /**
     * Nothing is injected here; every request goes straight through IncService.incServiceAPI
     * rather than a presenter.
     */
    override fun setupActivityComponent(appComponent: AppComponent) {
    }

    override fun initListener() {
        // Sends a code to the stored number, which step one verifies.
        findViewById<IncInputSMSCodeView>(R.id.inputSMSCodeView).registerSendSMSCodeClick {
            doSendSmsCodeForOldMobile()
        }

        // These new-number views are made visible only after old-number verification succeeds.
        findViewById<IncInputSMSCodeView>(R.id.inputNewMobileSMSCodeView).registerSendSMSCodeClick {
            doSendSmsCodeForNewMobile()
        }

        findViewById<TextView>(R.id.oldPhoneLost).onClick {
            openActivity(Intent(this, IncPhoneLostTipsActivity::class.java))
        }

        // First step verifies the old number, second step submits the new one
        findViewById<TextView>(R.id.nextStepBtn).onClick {
            // The flag stays false until a verification request succeeds, so repeated taps keep
            // re-verifying; once it is true, every tap submits the new number instead.
            if (!oldMofileVerified) {
                doVerifyOldMobile()
            } else {
                doModifyNewMobile()
            }
        }
    }

    private fun doSendSmsCodeForOldMobile() {

        // The code goes to the number held in AppAccount, not to anything the user typed.
        val mobile = AppAccount.incUserInfo?.mobile_number
        if (!mobile.isNullOrEmpty()) {
            val otpRequestInfo = OTPRequestInfo.OldModifyPhone("", mobile)
            // RxSchedulers.networkRequest sets the threading, GlobalErrorProcessor screens errors,
            // and the lifecycle binding disposes the subscription with the activity so callbacks
            // do not reach finished views.
            IncService.incServiceAPI.issueSendOTP(APIDataHelper.generateRequestBody(otpRequestInfo.apiParameters()))
                .compose(RxSchedulers.networkRequest())
                .compose(GlobalErrorProcessor.processGlobalError(true))
                .doOnSubscribe {
                    UIHelper.showLoading(this)
                }
                .subscribeOn(AndroidSchedulers.mainThread())
                .`as`(RxLifecycleUtils.bindLifecycle(this))
                .subscribe(object : ApiObserver<APIResponse>() {
                    override fun success(apiResponse: APIResponse) {
                        UIHelper.hideLoading()
                        ToastHelper.toastMessage(R.string.sms_code_has_sent_to_mobile)
                        // The resend countdown starts only after the server confirms the send, and
                        // it runs on the send button of this code view.
                        RxCountDown.startSMSCodeCountDown(
                            this@IncModifyMobileNumberActivity,
                            findViewById<IncInputSMSCodeView>(R.id.inputSMSCodeView).sendSMSCodeView
                        )
                    }

                    override fun dealError(apiError: APIError) {
                        // The base handling runs first, then the loading dialog opened in
                        // doOnSubscribe is closed, because an error never reaches success.
                        super.dealError(apiError)
                        UIHelper.hideLoading()
                    }
                })
        } else {
            // A missing or empty stored number never reaches the server.
            ToastHelper.toastMessage(R.string.phone_number_empty)
        }
    }

    private fun doVerifyOldMobile() {
        // The code is read from the view at tap time, and a null stored number is sent as an empty
        // string instead of failing.
        IncService.incServiceAPI.issueVerifyMobileNumber(
            APIDataHelper.generateRequestBody(
                mapOf(
                    "code" to findViewById<IncInputSMSCodeView>(R.id.inputSMSCodeView).inputSMSCode,
                    "mobile" to (AppAccount.incUserInfo?.mobile_number ?: "")
                )
            )
        )
            .compose(RxSchedulers.networkRequest())
            .compose(GlobalErrorProcessor.processGlobalError(true))
            .doOnSubscribe {
                UIHelper.showLoading(this)
            }
            .subscribeOn(AndroidSchedulers.mainThread())
            .`as`(RxLifecycleUtils.bindLifecycle(this))
            .subscribe(object : ApiObserver<APIResponse>() {
                override fun success(apiResponse: APIResponse) {
                    UIHelper.hideLoading()
                    // On success the server's message text is shown to the user as the
                    // confirmation.
                    ToastHelper.toastMessage(apiResponse.serverErrorMsg)
                    // Setting the flag and revealing the new-number views together moves the
                    // screen to step two.
                    oldMofileVerified = true
                    findViewById<IncInputPasswordView>(R.id.newMobileView).visibility =
                        View.VISIBLE
                    findViewById<IncInputSMSCodeView>(R.id.inputNewMobileSMSCodeView).visibility =
                        View.VISIBLE
                }

                override fun dealError(apiError: APIError) {
                    super.dealError(apiError)
                    UIHelper.hideLoading()
                }
            })
    }

    private fun doSendSmsCodeForNewMobile() {
        val mobile = findViewById<IncInputPasswordView>(R.id.newMobileView).inputContent
        // Only emptiness is checked here; any format check is left to the server.
        if (mobile.isNotEmpty()) {
            val otpRequestInfo = OTPRequestInfo.NewModifyPhone("", mobile)
            IncService.incServiceAPI.issueSendOTP(APIDataHelper.generateRequestBody(otpRequestInfo.apiParameters()))
                .compose(RxSchedulers.networkRequest())
                .compose(GlobalErrorProcessor.processGlobalError(true))
                .doOnSubscribe {
                    UIHelper.showLoading(this)
                }
                .subscribeOn(AndroidSchedulers.mainThread())
                .`as`(RxLifecycleUtils.bindLifecycle(this))
                .subscribe(object : ApiObserver<APIResponse>() {
                    override fun success(apiResponse: APIResponse) {
                        UIHelper.hideLoading()
                        ToastHelper.toastMessage(R.string.sms_code_has_sent_to_mobile)
                        RxCountDown.startSMSCodeCountDown(
                            this@IncModifyMobileNumberActivity,
                            findViewById<IncInputSMSCodeView>(R.id.inputNewMobileSMSCodeView).sendSMSCodeView
                        )
                    }

                    override fun dealError(apiError: APIError) {
                        super.dealError(apiError)
                        UIHelper.hideLoading()
                    }
                })
        } else {
            ToastHelper.toastMessage(R.string.phone_number_empty)
        }
    }

    private fun doModifyNewMobile() {
        // Both values are read from the views when the button is tapped, so the submitted number
        // is whatever the field holds then, not necessarily the one the code was sent to.
        IncService.incServiceAPI.issueModifyMobileNumber(
            APIDataHelper.generateRequestBody(
                mapOf(
                    "code" to findViewById<IncInputSMSCodeView>(R.id.inputNewMobileSMSCodeView).inputSMSCode,
                    "mobile" to findViewById<IncInputPasswordView>(R.id.newMobileView).inputContent
                )
            )
        )
            .compose(RxSchedulers.networkRequest())
            .compose(GlobalErrorProcessor.processGlobalError(true))
            .doOnSubscribe {
                UIHelper.showLoading(this)
            }
            .subscribeOn(AndroidSchedulers.mainThread())
            .`as`(RxLifecycleUtils.bindLifecycle(this))
            .subscribe(object : ApiObserver<APIResponse>() {
                override fun success(apiResponse: APIResponse) {
                    UIHelper.hideLoading()
                    ToastHelper.toastMessage(apiResponse.serverErrorMsg)
                    // The stored number follows the change, so later codes go to the new one.
                    val newMobile = findViewById<IncInputPasswordView>(R.id.newMobileView).inputContent
                    AppAccount.loginMobileNumber = newMobile
                    // apply updates the number on the existing user info object; if incUserInfo is
                    // null it stays null and only loginMobileNumber changes.
                    AppAccount.incUserInfo = AppAccount.incUserInfo?.apply { mobile_number = newMobile }
                    // The activity closes only after a successful change, so a failed request
                    // leaves the user on step two to retry.
                    finish()
                }

                override fun dealError(apiError: APIError) {
                    super.dealError(apiError)
                    UIHelper.hideLoading()
                }
            })
    }

    /**
     * Nothing is loaded here; initView reads the current number straight from AppAccount.
     */
    override fun initData() {

    }

    /**
     * As a plain field it starts false for each new instance of the activity, which then begins
     * again at step one.
     */
    private var oldMofileVerified = false
}
