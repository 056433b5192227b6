/*
 * Creates a red packet order on the server through one of three payment routes and returns the
 * resulting order id to the caller. Each route sends the same lazily read intent extras to
 * issueCreateRPWithPay and differs only in pay_type; the wallet route also carries the password
 * and finishes as soon as the order exists. The WeChat and Alipay routes pass the returned payment
 * data to PayAPI, and once that payment reports success a waiting dialog polls issueCheckRPIsPay,
 * then makes one last check when it closes. Every finishing path sets RESULT_OK with the order id
 * under the "ID" extra, and every request is disposed at ON_DESTROY.
 */
package com.elvedor.android.im.ui.redpacket

import android.app.Activity
import android.content.Intent

import androidx.lifecycle.Lifecycle

import com.elvedor.android.commonres.ui.dialog.CommonActionsDialog
import com.elvedor.android.commonres.ui.dialog.WaitingPaymentResultDialog
import com.elvedor.android.commonres.ui.pay.AppPaymentActivity
import com.elvedor.android.commonres.util.UIHelper
import com.elvedor.android.commonres.util.dialogToObservable
import com.elvedor.android.commonsdk.api.APIError
import com.elvedor.android.commonsdk.api.APIResponse
import com.elvedor.android.commonsdk.api.APIResponseData
import com.elvedor.android.commonsdk.api.ApiObserver
import com.elvedor.android.commonsdk.api.GlobalErrorProcessor
import com.elvedor.android.commonsdk.util.APIDataHelper
import com.elvedor.android.im.R
import com.elvedor.android.im.api.IMService
import com.elvedor.android.im.api.RPPaymentInfo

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
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

import java.util.concurrent.TimeUnit

/**
 * Overrides the three payment hooks of AppPaymentActivity; the wallet hook gets the password as
 * its argument, while the other two need none.
 */
class IMRPPaymentActivity : AppPaymentActivity() {

    /**
     * Extras are read on first use. A missing string becomes "" and a missing number becomes 0,
     * and these defaults are sent to the server unchanged.
     */
    private val hx_group_id by lazy {
        intent.getStringExtra("hx_group_id") ?: ""
    }
    private val rpMemberIds by lazy {
        intent.getStringExtra("rpMemberIds") ?: ""
    }
    /**
     * Sent as the "person" field through toString, so 3 becomes "3".
     */
    private val rpCount by lazy {
        intent.getIntExtra("rpCount", 0)
    }
    private val rpApiType by lazy {
        intent.getStringExtra("rpApiType") ?: ""
    }
    /**
     * Sent as "cash" through Double.toString, so an amount of 5 is sent as "5.0" and 12.5 as
     * "12.5".
     */
    private val rpAmount by lazy {
        intent.getDoubleExtra("app_pay_money", 0.0)
    }

    override fun doWalletPay(payPassword: String) {
        // The wallet request uses pay_type "1" and is the only one that includes pay_password.
        mapOf("type" to rpApiType,
                "hx_group_id" to hx_group_id,
                "cash" to rpAmount.toString(),
                "person" to rpCount.toString(),
                "pay_type" to "1",
                "pay_password" to payPassword,
                "exclusive_ids" to rpMemberIds)
                .apply {
                    // The loading indicator appears when the request is subscribed on the main
                    // thread. Both success and dealError hide it again.
                    IMService.imServiceAPI.issueCreateRPWithPay(APIDataHelper.generateRequestBody(this))
                            .compose(RxSchedulers.networkRequest())
                            .compose(GlobalErrorProcessor.processGlobalError(false))
                            .doOnSubscribe { UIHelper.showLoading(this@IMRPPaymentActivity) }
                            .subscribeOn(AndroidSchedulers.mainThread())
                            .`as`(RxLifecycleUtils.bindUntilEvent(this@IMRPPaymentActivity, Lifecycle.Event.ON_DESTROY))
                            .subscribe(object : ApiObserver<APIResponseData<RPPaymentInfo>>() {

                                // The wallet route needs no further payment step: the order id in
                                // the response is the result.
                                override fun success(apiResponse: APIResponseData<RPPaymentInfo>) {
                                    UIHelper.hideLoading()
                                    apiResponse.data?.apply {
                                        // The screen closes only when both data and red_order_id
                                        // are present. Otherwise the loading indicator is hidden
                                        // and the user stays on this screen with no message.
                                        red_order_id?.apply {
                                            setResult(Activity.RESULT_OK,
                                                    Intent().putExtra("ID", this))
                                            finish()
                                        }
                                    }
                                }

                                override fun dealError(apiError: APIError) {
                                    super.dealError(apiError)
                                    UIHelper.hideLoading()
                                    // Only server errors get extra handling here. Any other
                                    // APIError goes through the base dealError alone.
                                    val serverError = apiError as? APIError.ServerError
                                    serverError?.apply {
                                        // Error code 50002 opens a dialog whose confirm button
                                        // navigates to the pay password route. Cancel only closes
                                        // the dialog.
                                        if (errorCode == 50002) {
                                            CommonActionsDialog.generate {
                                                setContent("请先设置支付密码")
                                                setConfirmBtnLabel(UIUtils.getString(R.string.common_ok)) {
                                                    ARouterUtils.navigationWithDefaultAnim("/iInc/ModifyPayPassword", -1, null)
                                                }
                                                setCancelBtnLabel(UIUtils.getString(R.string.common_cancel))
                                                create()
                                            }.show(supportFragmentManager, "")
                                        } else {
                                            // Any other server error code is shown as a toast of
                                            // the server's message.
                                            ToastHelper.toastMessage(this.errorMsg)
                                        }
                                    }
                                }
                            })
                }
    }

    override fun doWeChatPay() {
        // The WeChat request uses pay_type "2" and has no password. The server returns the fields
        // needed to start the WeChat payment.
        mapOf("type" to rpApiType,
                "hx_group_id" to hx_group_id,
                "cash" to rpAmount.toString(),
                "person" to rpCount.toString(),
                "pay_type" to "2",
                "exclusive_ids" to rpMemberIds)
                .apply {
                    IMService.imServiceAPI.issueCreateRPWithPay(APIDataHelper.generateRequestBody(this))
                            .compose(RxSchedulers.networkRequest())
                            .compose(GlobalErrorProcessor.processGlobalError(true))
                            .doOnSubscribe { UIHelper.showLoading(this@IMRPPaymentActivity) }
                            .subscribeOn(AndroidSchedulers.mainThread())
                            .`as`(RxLifecycleUtils.bindUntilEvent(this@IMRPPaymentActivity, Lifecycle.Event.ON_DESTROY))
                            .subscribe(object : ApiObserver<APIResponseData<RPPaymentInfo>>() {

                                override fun success(apiResponse: APIResponseData<RPPaymentInfo>) {
                                    UIHelper.hideLoading()
                                    apiResponse.data?.apply {
                                        red_order_id?.apply {
                                            // Inside red_order_id?.apply, this is the order id
                                            // string, so appid, mch_id, prepay_id, nonce_str, time
                                            // and sign are resolved from the enclosing response
                                            // data. The order id is only checked for null here and
                                            // is not passed to WeChat.
                                            WxPayConfig.Builder()
                                                    .with(this@IMRPPaymentActivity)
                                                    .setAppId(appid)
                                                    .setPartnerId(mch_id)
                                                    .setPrepayId(prepay_id)
                                                    .setPackageValue("Sign=WXPay")
                                                    .setNonceStr(nonce_str)
                                                    .setTimeStamp(time)
                                                    .setSign(sign)
                                                    .setCallBack(object : WXPayCallBack {
                                                        override fun paySuccess() {
                                                            // this@apply names the innermost apply receiver,
                                                            // which is the order id, and it is what polling
                                                            // checks against.
                                                            showWaitingPaymentResultDialog(this@apply)
                                                        }

                                                        override fun payFail(errorCode: Int, errorMsg: String?) {

                                                        }
                                                    })
                                                    .build()
                                                    .also { PayAPI.getInstance().sendWxPayRequest(it) }

                                        }
                                    }

                                }

                                // No dialog or toast here; only the base handling and hiding the
                                // loading indicator.
                                override fun dealError(apiError: APIError) {
                                    super.dealError(apiError)
                                    UIHelper.hideLoading()
                                }
                            })
                }
    }

    override fun doAliPay() {
        // The Alipay request uses pay_type "3". Its response carries the whole payment string in
        // sign.
        mapOf("type" to rpApiType,
                "hx_group_id" to hx_group_id,
                "cash" to rpAmount.toString(),
                "person" to rpCount.toString(),
                "pay_type" to "3",
                "exclusive_ids" to rpMemberIds)
                .apply {
                    IMService.imServiceAPI.issueCreateRPWithPay(APIDataHelper.generateRequestBody(this))
                            .compose(RxSchedulers.networkRequest())
                            .compose(GlobalErrorProcessor.processGlobalError(true))
                            .doOnSubscribe { UIHelper.showLoading(this@IMRPPaymentActivity) }
                            .subscribeOn(AndroidSchedulers.mainThread())
                            .`as`(RxLifecycleUtils.bindUntilEvent(this@IMRPPaymentActivity, Lifecycle.Event.ON_DESTROY))
                            .subscribe(object : ApiObserver<APIResponseData<RPPaymentInfo>>() {

                                override fun success(apiResponse: APIResponseData<RPPaymentInfo>) {
                                    UIHelper.hideLoading()
                                    apiResponse.data?.apply {
                                        // The label is needed because the nested sign?.apply
                                        // rebinds this to the sign string, and the success
                                        // callback must still reach the order id.
                                        red_order_id?.apply redOrderId@{
                                            sign?.apply {
                                                // The payment starts only when both red_order_id and
                                                // sign are non-null. The sign string is passed whole
                                                // as the server-made payment info.
                                                AliPayReqSafely.Builder()
                                                        .with(this@IMRPPaymentActivity)
                                                        .setAliPayInfobyServer(this)
                                                        .setOnAliPayListener(object : OnAliPayResultListener {
                                                            override fun onPaySuccess(resultInfo: String) {
                                                                // Uses the labelled receiver, so the order id is
                                                                // passed rather than the sign string.
                                                                showWaitingPaymentResultDialog(this@redOrderId)
                                                            }

                                                            override fun onPayCheck(status: String) {

                                                            }

                                                            override fun onPayConfirming(resultInfo: String) {

                                                            }

                                                            override fun onPayFailure(resultInfo: String) {

                                                            }

                                                        })
                                                        .build()
                                                        .also { PayAPI.getInstance().sendAliPayRequestSafely(it) }
                                            }

                                        }
                                    }

                                }

                                override fun dealError(apiError: APIError) {
                                    super.dealError(apiError)
                                    UIHelper.hideLoading()
                                }
                            })
                }
    }

    private fun showWaitingPaymentResultDialog(red_order_id: String) {
        // While the dialog shows, the payment state is polled every other second;
        // after ten seconds the dialog closes and a final check is made.
        WaitingPaymentResultDialog.generate {
            create()
        }.apply {

            // The dialog is shown as a side effect of subscribing. When the delayed emission
            // arrives the dialog is dismissed and the final check runs. If polling has already
            // finished the activity, the ON_DESTROY binding disposes this chain, so the final
            // check does not run a second time.
            dialogToObservable()
                    .delay(10, TimeUnit.SECONDS)
                    .doOnSubscribe { show(supportFragmentManager, "") }
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .`as`(RxLifecycleUtils.bindUntilEvent(this@IMRPPaymentActivity, Lifecycle.Event.ON_DESTROY))
                    .subscribe {
                        dismiss()
                        checkRPIsPayFinally(red_order_id = red_order_id)
                    }
            // Ticks 0 to 9 are mapped to 10 down to 1. The even values 10, 8, 6, 4 and 2 each send
            // a check request, which is five requests at seconds 0, 2, 4, 6 and 8. Odd values emit
            // an empty APIResponse so that every tick still produces one item.
            Observable.interval(0, 1, TimeUnit.SECONDS)
                    .take(10)
                    .map { 10 - it }
                    .flatMap {
                        if (it % 2 == 0L) {
                            mapOf("red_order_id" to red_order_id).run {
                                IMService.imServiceAPI.issueCheckRPIsPay(APIDataHelper.generateRequestBody(this))
                            }
                        } else {
                            Observable.just(APIResponse())
                        }
                    }
                    .compose(RxSchedulers.networkRequest())
                    .`as`(RxLifecycleUtils.bindUntilEvent(this@IMRPPaymentActivity, Lifecycle.Event.ON_DESTROY))
                    .subscribe(object : ApiObserver<APIResponse>() {
                        // The first response that reports isSuccessful closes the dialog, returns
                        // the order id and finishes. The placeholder responses from odd ticks pass
                        // through the same check.
                        override fun success(apiResponse: APIResponse) {
                            if (apiResponse.isSuccessful) {
                                dismiss()
                                ToastHelper.toastMessage(apiResponse.serverErrorMsg)
                                setResult(Activity.RESULT_OK,
                                        Intent().putExtra("ID", red_order_id))
                                finish()
                            }
                        }
                    })
        }
    }

    /**
     * This final check runs only after the ten-second dialog ends without polling having finished
     * the screen.
     */
    private fun checkRPIsPayFinally(red_order_id: String) {
        mapOf("red_order_id" to red_order_id)
                .apply {
                    IMService.imServiceAPI.issueCheckRPIsPay(APIDataHelper.generateRequestBody(this))
                            .compose(RxSchedulers.networkRequest())
                            .compose(GlobalErrorProcessor.processGlobalError(true))
                            .`as`(RxLifecycleUtils.bindUntilEvent(this@IMRPPaymentActivity, Lifecycle.Event.ON_DESTROY))
                            .subscribe(object : ApiObserver<APIResponse>() {
                                // Unlike the polling observer, this does not test isSuccessful:
                                // any success callback shows the server message and finishes with
                                // RESULT_OK and the order id.
                                override fun success(apiResponse: APIResponse) {
                                    ToastHelper.toastMessage(apiResponse.serverErrorMsg)
                                    setResult(Activity.RESULT_OK,
                                            Intent().putExtra("ID", red_order_id))
                                    finish()
                                }
                            })

                }
    }


}
