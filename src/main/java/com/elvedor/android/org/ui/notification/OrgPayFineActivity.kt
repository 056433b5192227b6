/*
 * Pays the fine attached to a report through the wallet, WeChat Pay or Alipay. Each of the three
 * pay overrides posts the same kind of request to issuePayForFreezeGroup with its own "type" code.
 * A wallet success closes the page at once. A WeChat or Alipay request returns order data, which
 * is handed to the payment SDK, and SDK success shows a waiting dialog for five seconds before the
 * page closes. Every exit that succeeds goes through finishPage, which posts a bus event before
 * finishing.
 */
package com.elvedor.android.org.ui.notification

import androidx.lifecycle.Lifecycle
import com.elvedor.android.commonres.entity.PaymentInfo
import com.elvedor.android.commonres.ui.dialog.CommonActionsDialog
import com.elvedor.android.commonres.ui.dialog.WaitingPaymentResultDialog
import com.elvedor.android.commonres.ui.pay.AppPaymentActivity
import com.elvedor.android.commonres.util.UIHelper
import com.elvedor.android.commonres.util.dialogToObservable
import com.elvedor.android.commonsdk.api.APIError
import com.elvedor.android.commonsdk.api.APIResponseData
import com.elvedor.android.commonsdk.api.ApiObserver
import com.elvedor.android.commonsdk.api.GlobalErrorProcessor
import com.elvedor.android.commonsdk.event.BusProvider
import com.elvedor.android.commonsdk.event.CommonBusEvent
import com.elvedor.android.commonsdk.util.APIDataHelper
import com.elvedor.android.org.R
import com.elvedor.android.org.api.OrgService
import io.galvafen.library.mvp.arouter.ARouterUtils
import io.galvafen.library.mvp.http.RxSchedulers
import io.galvafen.library.mvp.util.RxLifecycleUtils
import io.galvafen.library.mvp.util.ToastHelper
import io.galvafen.library.mvp.util.UIUtils
import io.library.android.pay.PayAPI
import io.library.android.pay.alipay.AliPayReqSafely
import io.library.android.pay.alipay.OnAliPayResultListener
import io.library.android.pay.wxpay.WXPayCallBack
import io.library.android.pay.wxpay.WxPayConfig
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit

/**
 * Overrides the wallet, WeChat and Alipay hooks of AppPaymentActivity and sends the amount taken
 * from the inherited payMoney.
 */
class OrgPayFineActivity : AppPaymentActivity() {

    /**
     * Read lazily from the launching intent on first use. A missing extra becomes an empty string,
     * which is sent to the server as it is.
     */
    private val report_id by lazy { intent.getStringExtra("report_id") ?: "" }

    /**
     * Posts RefeshChatAfterPayFineEvent before finish(), so subscribers on the bus are told about
     * the payment on both the wallet path and the delayed path that follows third-party success.
     */
    private fun finishPage() {
        BusProvider.getInstance().post(CommonBusEvent.RefeshChatAfterPayFineEvent())
        this.finish()
    }

    /**
     * Type "1" is the wallet path and is the only one that sends the password the user entered.
     */
    override fun doWalletPay(payPassword: String) {
        val params = mapOf(
            "type" to "1",
            "report_id" to report_id,
            "cash" to payMoney.toString(),
            "pay_password" to payPassword
        )
        val requestBody = APIDataHelper.generateRequestBody(params)
        OrgService.orgServiceAPI.issuePayForFreezeGroup(requestBody)
            .compose(RxSchedulers.networkRequest())
            .compose(GlobalErrorProcessor.processGlobalError(noticeErrorInfo = false))
            .doOnSubscribe {
                UIHelper.showLoading(this@OrgPayFineActivity)
            }
            .subscribeOn(AndroidSchedulers.mainThread())
            .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(object : ApiObserver<APIResponseData<PaymentInfo>>() {
                override fun success(apiResponse: APIResponseData<PaymentInfo>) {
                    UIHelper.hideLoading()
                    // The wallet charge is settled by this response, so the page closes straight
                    // away and skips the waiting dialog.
                    this@OrgPayFineActivity.finishPage()
                }

                override fun dealError(apiError: APIError) {
                    // Hides the loading UI on every error. Only ServerError is looked at further,
                    // and other error kinds get no message here.
                    super.dealError(apiError)
                    UIHelper.hideLoading()
                    if (apiError is APIError.ServerError) {
                        when (apiError.errorCode) {
                            // pay password has not been set yet
                            50002 -> {
                                CommonActionsDialog.generate {
                                    setContent("请先设置支付密码")
                                    val confirmBtnLabel = UIUtils.getString(R.string.common_ok)
                                    setConfirmBtnLabel(confirmBtnLabel) {
                                        // The confirm button only opens the password-setting
                                        // route. It does not retry the payment afterwards.
                                        ARouterUtils.navigationWithDefaultAnim("/iInc/ModifyPayPassword", -1, null)
                                    }
                                    val cancelBtnString = UIUtils.getString(R.string.common_cancel)
                                    setCancelBtnLabel(cancelBtnString)
                                    create()
                                }.show(this@OrgPayFineActivity.supportFragmentManager, "")
                            }
                            else -> {
                                // Any other server code shows the server's message as a toast.
                                ToastHelper.toastMessage(apiError.errorMsg)
                            }
                        }
                    }
                }
            })
    }

    /**
     * Type "2" asks the server for WeChat Pay order parameters and sends no password.
     */
    override fun doWeChatPay() {
        val params = mapOf(
            "type" to "2",
            "cash" to payMoney.toString(),
            "report_id" to report_id
        )
        val requestBody = APIDataHelper.generateRequestBody(params)
        OrgService.orgServiceAPI.issuePayForFreezeGroup(requestBody)
            .compose(RxSchedulers.networkRequest())
            .compose(GlobalErrorProcessor.processGlobalError(noticeErrorInfo = true))
            .doOnSubscribe {
                UIHelper.showLoading(this@OrgPayFineActivity)
            }
            .subscribeOn(AndroidSchedulers.mainThread())
            .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(object : ApiObserver<APIResponseData<PaymentInfo>>() {
                override fun success(apiResponse: APIResponseData<PaymentInfo>) {
                    UIHelper.hideLoading()
                    // If the response has no data, the loading UI is hidden and nothing else
                    // happens.
                    apiResponse.data?.apply {
                        // Fills in the WeChat app-pay request from the server's order fields.
                        // "Sign=WXPay" is the fixed package value that WeChat app payment expects,
                        // and the other fields are copied unchanged.
                        val config = WxPayConfig.Builder()
                            .with(this@OrgPayFineActivity)
                            .setAppId(this.appid)
                            .setPartnerId(this.mch_id)
                            .setPrepayId(this.prepay_id)
                            .setPackageValue("Sign=WXPay")
                            .setNonceStr(this.nonce_str)
                            .setTimeStamp(this.time)
                            .setSign(this.sign)
                            .setCallBack(object : WXPayCallBack {
                                override fun paySuccess() {
                                    // SDK success is shown as "waiting" rather than done. The page
                                    // closes only after the delay in
                                    // showWaitingPaymentResultDialog.
                                    this@OrgPayFineActivity.showWaitingPaymentResultDialog()
                                }

                                override fun payFail(errorCode: Int, errorMsg: String?) {

                                }
                            }).build()
                        PayAPI.getInstance().sendWxPayRequest(config)
                    }
                }

                override fun dealError(apiError: APIError) {
                    super.dealError(apiError)
                    // A failure here happens before any SDK call, so hiding the loading UI is the
                    // only cleanup needed.
                    UIHelper.hideLoading()
                }
            })
    }

    /**
     * Type "3" asks the server for an Alipay order, with the same parameters as WeChat.
     */
    override fun doAliPay() {
        val params = mapOf(
            "type" to "3",
            "cash" to payMoney.toString(),
            "report_id" to report_id
        )
        val requestBody = APIDataHelper.generateRequestBody(params)
        OrgService.orgServiceAPI.issuePayForFreezeGroup(requestBody)
            .compose(RxSchedulers.networkRequest())
            .compose(GlobalErrorProcessor.processGlobalError(noticeErrorInfo = true))
            .doOnSubscribe {
                UIHelper.showLoading(this@OrgPayFineActivity)
            }
            .subscribeOn(AndroidSchedulers.mainThread())
            .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(object : ApiObserver<APIResponseData<PaymentInfo>>() {
                override fun success(apiResponse: APIResponseData<PaymentInfo>) {
                    UIHelper.hideLoading()
                    apiResponse.data?.apply {
                        // The response's sign field carries the whole order string for the Alipay
                        // SDK. When it is null, no payment is started.
                        val sign = this.sign
                        if (sign != null) {
                            val aliPayReqSafely = AliPayReqSafely.Builder()
                                .with(this@OrgPayFineActivity)
                                .setAliPayInfobyServer(sign)
                                .setOnAliPayListener(object : OnAliPayResultListener {
                                    override fun onPaySuccess(resultInfo: String) {
                                        // Only onPaySuccess moves on. The confirming, check and
                                        // failure callbacks leave the page open.
                                        this@OrgPayFineActivity.showWaitingPaymentResultDialog()
                                    }

                                    override fun onPayConfirming(resultInfo: String) {

                                    }

                                    override fun onPayCheck(status: String) {
                                    }

                                    override fun onPayFailure(resultInfo: String) {

                                    }

                                }).build()
                            PayAPI.getInstance().sendAliPayRequestSafely(aliPayReqSafely)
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
     * Shown after third-party success. Whatever dialogToObservable emits is delayed by five
     * seconds, and then the dialog is dismissed and the page finishes.
     */
    private fun showWaitingPaymentResultDialog() {
        val waitingPaymentResultDialog = WaitingPaymentResultDialog.generate {
            create()
        }
        waitingPaymentResultDialog.dialogToObservable().delay(5, TimeUnit.SECONDS)
            .doOnSubscribe {
                // The dialog is shown at subscription time, so the five-second delay is counted
                // while it is visible. The chained subscribeOn(main) keeps the show() call on the
                // UI thread.
                waitingPaymentResultDialog.show(supportFragmentManager, "")
            }
            .subscribeOn(AndroidSchedulers.mainThread())
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
            .subscribe {
                waitingPaymentResultDialog.dismiss()
                this.finishPage()
            }
    }
}
