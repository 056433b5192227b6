/*
 * Pays the fee to join a group by wallet, WeChat Pay or Alipay, then opens the group chat and
 * closes with RESULT_OK. Each pay override sends the same join-payment request, with a different
 * "type" code and the inherited payMoney as "cash". On server success the wallet path finishes at
 * once. The WeChat and Alipay paths pass the returned PaymentInfo to the payment SDK, and SDK
 * success leads through a waiting dialog to the same finish step. Every request shows loading on
 * subscribe, hides it on success and on error, and is disposed at ON_DESTROY.
 */
package com.elvedor.android.org.ui.search

import android.app.Activity
import androidx.lifecycle.Lifecycle
import com.alibaba.android.arouter.launcher.ARouter
import com.elvedor.android.commonres.aidl.IMServiceAIDL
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

class OrgJoinWayPaymentActivity: AppPaymentActivity() {

    /**
     * Read lazily from the launching intent on first use. A missing extra becomes an empty string,
     * and that empty value is then sent in every payment request and passed to openEMGroup.
     */
    private val hx_group_id: String by lazy { intent.getStringExtra("hx_group_id")?:"" }

    /**
     * Shared finish step for all three payment paths. If the route does not yield an
     * IMServiceAIDL, the safe cast gives null and no group is opened, but the result is still set
     * and the page still closes.
     */
    private fun openOrgAndFinishPage() {
        ARouter.getInstance().build("/iIM/ServiceIMPL").navigation()
                .let { it as? IMServiceAIDL }
                ?.openEMGroup(hx_group_id)
        // Tells the caller that the join payment went through.
        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * Wallet payment, type "1", is the only path that sends the pay password. It also passes false
     * to processGlobalError, while the other two paths pass true.
     */
    override fun doWalletPay(payPassword: String) {
        OrgService.orgServiceAPI.issuePayForJoinGroup(APIDataHelper.generateRequestBody(mapOf(
                "type" to "1",
                "hx_group_id" to hx_group_id,
                "cash" to payMoney.toString(),
                "pay_password" to payPassword
        )))
                .compose(RxSchedulers.networkRequest())
                .compose(GlobalErrorProcessor.processGlobalError<APIResponseData<PaymentInfo>>(false))
                .doOnSubscribe { UIHelper.showLoading(this) }
                .subscribeOn(AndroidSchedulers.mainThread())
                .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(object : ApiObserver<APIResponseData<PaymentInfo>>() {
                    // The response body is ignored. For the wallet path, server acceptance of the
                    // request is taken as the completed payment.
                    override fun success(apiResponse: APIResponseData<PaymentInfo>) {
                        UIHelper.hideLoading()
                        openOrgAndFinishPage()
                    }

                    // The base handling in super runs first. Only ServerError gets page-specific
                    // handling here, and any other error type just hides the loading indicator.
                    override fun dealError(apiError: APIError) {
                        super.dealError(apiError)
                        UIHelper.hideLoading()
                        if(apiError is APIError.ServerError) {
                            when(apiError.errorCode) {
                                // no pay password set yet: offer to set one
                                50002 -> CommonActionsDialog.generate {
                                    setContent("请先设置支付密码")
                                    setConfirmBtnLabel(UIUtils.getString(R.string.common_ok)) {
                                        // Confirming opens the pay-password screen. The payment is
                                        // not retried, so the user must start it again after
                                        // returning.
                                        ARouterUtils.navigationWithDefaultAnim("/iInc/ModifyPayPassword", -1, null)
                                    }
                                    setCancelBtnLabel(UIUtils.getString(R.string.common_cancel))
                                    create()
                                }.show(supportFragmentManager, "")
                                else -> ToastHelper.toastMessage(apiError.errorMsg)
                            }
                        }
                    }
                })
    }

    /**
     * WeChat Pay, type "2". The server returns the prepay fields the WeChat SDK needs to start
     * payment in the app.
     */
    override fun doWeChatPay() {
        OrgService.orgServiceAPI.issuePayForJoinGroup(APIDataHelper.generateRequestBody(mapOf(
                "type" to "2",
                "cash" to payMoney.toString(),
                "hx_group_id" to hx_group_id
        )))
                .compose(RxSchedulers.networkRequest())
                .compose(GlobalErrorProcessor.processGlobalError<APIResponseData<PaymentInfo>>(true))
                .doOnSubscribe { UIHelper.showLoading(this) }
                .subscribeOn(AndroidSchedulers.mainThread())
                .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(object : ApiObserver<APIResponseData<PaymentInfo>>() {
                    override fun success(apiResponse: APIResponseData<PaymentInfo>) {
                        UIHelper.hideLoading()
                        // If data is null, nothing happens after the loading indicator is hidden:
                        // no SDK call and no message to the user.
                        apiResponse.data?.let {
                            WxPayConfig.Builder()
                                    .with(this@OrgJoinWayPaymentActivity)
                                    .setAppId(it.appid)
                                    .setPartnerId(it.mch_id)
                                    .setPrepayId(it.prepay_id)
                                    .setPackageValue("Sign=WXPay")
                                    .setNonceStr(it.nonce_str)
                                    .setTimeStamp(it.time)
                                    .setSign(it.sign)
                                    .setCallBack(object : WXPayCallBack {
                                        // SDK success does not finish the page directly. The
                                        // waiting dialog is shown first, and it finishes the page
                                        // after its delay.
                                        override fun paySuccess() {
                                            showWaitingPaymentResultDialog()
                                        }

                                        // Failure has an empty body, so the page stays open and
                                        // the user can choose another payment method.
                                        override fun payFail(errorCode: Int, errorMsg: String) {

                                        }
                                    })
                                    .build()
                                    .let { PayAPI.getInstance().sendWxPayRequest(it) }
                        }
                    }

                    override fun dealError(apiError: APIError) {
                        super.dealError(apiError)
                        UIHelper.hideLoading()
                    }

                })
    }

    /**
     * Alipay, type "3". Its request carries the same fields as the WeChat request.
     */
    override fun doAliPay() {
        OrgService.orgServiceAPI.issuePayForJoinGroup(APIDataHelper.generateRequestBody(mapOf(
                "type" to "3",
                "cash" to payMoney.toString(),
                "hx_group_id" to hx_group_id
        )))
                .compose(RxSchedulers.networkRequest())
                .compose(GlobalErrorProcessor.processGlobalError<APIResponseData<PaymentInfo>>(true))
                .doOnSubscribe { UIHelper.showLoading(this) }
                .subscribeOn(AndroidSchedulers.mainThread())
                .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(object : ApiObserver<APIResponseData<PaymentInfo>>() {
                    override fun success(apiResponse: APIResponseData<PaymentInfo>) {
                        UIHelper.hideLoading()
                        // The response's sign field is passed as the whole order string for the
                        // Alipay SDK. If data or sign is null, no payment is started.
                        apiResponse.data?.let { paymentInfo ->
                            paymentInfo.sign?.let { orderInfo ->
                                AliPayReqSafely.Builder()
                                        .with(this@OrgJoinWayPaymentActivity)
                                        .setAliPayInfobyServer(orderInfo)
                                        .setOnAliPayListener(object : OnAliPayResultListener {
                                            override fun onPaySuccess(resultInfo: String) {
                                                showWaitingPaymentResultDialog()
                                            }

                                            // Only onPaySuccess reacts. Failure, confirming and
                                            // check results leave the page open with no feedback.
                                            override fun onPayFailure(resultInfo: String) {

                                            }

                                            override fun onPayConfirming(resultInfo: String) {

                                            }

                                            override fun onPayCheck(status: String) {

                                            }

                                        })
                                        .build()
                                        .let { PayAPI.getInstance().sendAliPayRequestSafely(it) }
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
     * Shows a waiting dialog, then later dismisses it and runs openOrgAndFinishPage.
     */
    private fun showWaitingPaymentResultDialog() {
        WaitingPaymentResultDialog.generate {
            create()
        }.apply {
            // doOnSubscribe shows the dialog as soon as the chain is subscribed. Each item from
            // dialogToObservable is held for five seconds before it reaches the subscriber.
            // Because the chain is bound to ON_DESTROY, destroying the activity within those five
            // seconds cancels the finish step.
            dialogToObservable()
                    .delay(5, TimeUnit.SECONDS)
                    .doOnSubscribe {
                        show(this@OrgJoinWayPaymentActivity.supportFragmentManager, "")
                    }
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .`as`(RxLifecycleUtils.bindUntilEvent(this@OrgJoinWayPaymentActivity, Lifecycle.Event.ON_DESTROY))
                    .subscribe {
                        // The dialog is dismissed first, and only then does the finish step set
                        // the result and close the activity.
                        dismiss()
                        openOrgAndFinishPage()
                    }
        }
    }
}
