/*
 * Payment screen for buying one gold item with WeChat Pay or Alipay. The item's name, price and id
 * come from intent extras and are shown in the header and on the pay button. Two checkboxes are
 * kept mutually exclusive, and the current choice is tracked in prePayType. Tapping pay posts the
 * item id and a type code to IncService and shows a loading dialog until the response or error
 * arrives. The returned signing data is then passed to the matching pay SDK. On success the screen
 * posts REFRESH_GOLD_PAGE and finishes, and each request is bound to the activity until
 * ON_DESTROY.
 */
package com.elvedor.android.usercenter.ui.gold

import androidx.lifecycle.Lifecycle
import com.elvedor.android.commonres.entity.PaymentInfo
import com.elvedor.android.commonres.helper.onClick
import com.elvedor.android.commonres.ui.BaseMVPActivity
import com.elvedor.android.commonres.util.UIHelper
import com.elvedor.android.commonsdk.api.APIError
import com.elvedor.android.commonsdk.api.APIResponseData
import com.elvedor.android.commonsdk.api.ApiObserver
import com.elvedor.android.commonsdk.api.GlobalErrorProcessor
import com.elvedor.android.commonsdk.event.BusProvider
import com.elvedor.android.commonsdk.util.APIDataHelper
import com.elvedor.android.usercenter.R
import com.elvedor.android.usercenter.api.IncService
import com.elvedor.android.usercenter.api.PayType
import com.elvedor.android.usercenter.event.IncEvent
import io.galvafen.library.mvp.http.RxSchedulers
import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent
import io.galvafen.library.mvp.util.RxLifecycleUtils
import io.galvafen.library.mvp.util.ToastHelper
import io.library.android.pay.PayAPI
import io.library.android.pay.alipay.AliPayReqSafely
import io.library.android.pay.alipay.OnAliPayResultListener
import io.library.android.pay.wxpay.WXPayCallBack
import io.library.android.pay.wxpay.WxPayConfig
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.inc_activity_gold_payment.*

class IncGoldPaymentActivity : BaseMVPActivity<IPresenter>() {

    // Starts as WeChat to match the box checked in initView. It becomes null whenever the user
    // unchecks the selected box, leaving no method chosen.
    var prePayType: PayType? = PayType.WeChat

    private val goldName by lazy { intent.getStringExtra("goldName") }

    // getDoubleExtra falls back to 0.0 when the extra is absent, so this is never actually null
    // despite its declared type.
    private val goldPrice: Double? by lazy { intent.getDoubleExtra("goldPrice", 0.0) }

    // Falls back to an empty string when the extra is missing, and that empty string is still sent
    // as "id" in the purchase request.
    internal val goldId by lazy { intent.getStringExtra("goldId") ?: "" }

    override fun getLayoutResourceId(): Int  = R.layout.inc_activity_gold_payment

    override fun setupActivityComponent(appComponent: AppComponent) {}

    override fun initView() {
        // Keeps the visible default in step with prePayType's initial WeChat value.
        cbWechatPay.isChecked = true

        tv_gold_info.text = String.format("%s", goldName)
        // The price appears twice: here in the header and below on the confirm button.
        tv_dollar_info.text = String.format("￥ %s 元", APIDataHelper.generatePriceString(goldPrice, 0))
        paymentNow.text = String.format("确认支付￥%s", APIDataHelper.generatePriceString(goldPrice))
    }

    override fun initData() {

    }

    override fun initListener() {
        // The whole row forwards taps to its checkbox through performClick, so toggling and the
        // change listener run exactly as if the box itself were tapped.
        ll_wechat.onClick { cbWechatPay.performClick() }
        ll_alipay.onClick { cbAliPay.performClick() }

        // Trace for switching from WeChat to Alipay: the Alipay listener unchecks WeChat, whose
        // listener fires with false and sets prePayType to null. The Alipay listener then assigns
        // AliPay, so this assignment must come after the uncheck or the null would win.
        cbWechatPay.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                cbAliPay.isChecked = false
                prePayType = PayType.WeChat
            } else prePayType = null
        }

        cbAliPay.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                cbWechatPay.isChecked = false
                prePayType = PayType.AliPay
            } else prePayType = null
        }

        paymentNow.onClick {
            // Reached when the user taps the checked box again, leaving both unchecked; a toast
            // asks them to choose a method.
            if (prePayType == null){
                ToastHelper.toastMessage("请选择支付方式！")
                return@onClick
            }

            when (prePayType) {
                PayType.AliPay -> {
                    // Alipay orders send type "2". Because doOnSubscribe sits above
                    // subscribeOn(mainThread), the loading dialog is shown from the main thread.
                    IncService.incServiceAPI.issueBuyGoldWithWxOrAliPay(
                        APIDataHelper.generateRequestBody(
                            mapOf(
                                "id" to goldId,
                                "type" to "2"
                            )
                        )
                    )
                        .compose(RxSchedulers.networkRequest())
                        .compose(GlobalErrorProcessor.processGlobalError<APIResponseData<PaymentInfo>>(true))
                        .doOnSubscribe { UIHelper.showLoading(this@IncGoldPaymentActivity) }
                        .subscribeOn(AndroidSchedulers.mainThread())
                        .`as`(RxLifecycleUtils.bindUntilEvent<APIResponseData<PaymentInfo>>(this@IncGoldPaymentActivity, Lifecycle.Event.ON_DESTROY))
                        .subscribe(object : ApiObserver<APIResponseData<PaymentInfo>>() {
                            // Loading is hidden first. If data or sign is null, nothing else
                            // happens: no pay request and no message.
                            override fun success(apiResponse: APIResponseData<PaymentInfo>) {
                                UIHelper.hideLoading()
                                // Only the sign field is used for Alipay, handed to the SDK as the
                                // server-built order string.
                                apiResponse.data?.sign?.let {
                                    AliPayReqSafely.Builder()
                                        .with(this@IncGoldPaymentActivity)
                                        .setAliPayInfobyServer(it)
                                        .setOnAliPayListener(object : OnAliPayResultListener {

                                            // The toast, then an event so subscribers can refresh
                                            // the gold page, then finish to close this screen.
                                            override fun onPaySuccess(resultInfo: String) {
                                                ToastHelper.toastMessage(R.string.common_pay_successful)
                                                BusProvider.getInstance().post(IncEvent.REFRESH_GOLD_PAGE())
                                                finish()
                                            }

                                            // Failure only shows a toast; the activity stays open
                                            // so the user can try again.
                                            override fun onPayFailure(resultInfo: String) {
                                                ToastHelper.toastMessage(R.string.common_pay_failure)
                                            }

                                            // Pending confirmation and status-check results get no
                                            // handling, so the screen stays open with no message.
                                            override fun onPayConfirming(resultInfo: String) {}
                                            override fun onPayCheck(status: String) {}

                                        })
                                        .build()
                                        .also { pay -> PayAPI.getInstance().sendAliPayRequestSafely(pay) }
                                }
                            }

                            // The base observer handles the error first; then the loading dialog
                            // is dismissed.
                            override fun dealError(apiError: APIError) {
                                super.dealError(apiError)
                                UIHelper.hideLoading()
                            }
                        })

                }

                PayType.WeChat -> {

                    // WeChat orders send type "1" but otherwise share the same request pipeline as
                    // Alipay.
                    IncService.incServiceAPI.issueBuyGoldWithWxOrAliPay(
                        APIDataHelper.generateRequestBody(
                            mapOf(
                                "id" to goldId,
                                "type" to "1"
                            )
                        )
                    )
                        .compose(RxSchedulers.networkRequest())
                        .compose(GlobalErrorProcessor.processGlobalError<APIResponseData<PaymentInfo>>(true))
                        .doOnSubscribe { UIHelper.showLoading(this@IncGoldPaymentActivity) }
                        .subscribeOn(AndroidSchedulers.mainThread())
                        .`as`(RxLifecycleUtils.bindUntilEvent<APIResponseData<PaymentInfo>>(this@IncGoldPaymentActivity, Lifecycle.Event.ON_DESTROY))
                        .subscribe(object : ApiObserver<APIResponseData<PaymentInfo>>() {
                            override fun success(apiResponse: APIResponseData<PaymentInfo>) {
                                UIHelper.hideLoading()
                                // Unlike Alipay, WeChat needs the individual fields from the
                                // response: app id, merchant id, prepay id, nonce, time and sign.
                                // The package value is the fixed "Sign=WXPay".
                                apiResponse.data?.let { responseData ->
                                    WxPayConfig.Builder()
                                        .with(this@IncGoldPaymentActivity)
                                        .setAppId(responseData.appid)
                                        .setPartnerId(responseData.mch_id)
                                        .setPrepayId(responseData.prepay_id)
                                        .setPackageValue("Sign=WXPay")
                                        .setNonceStr(responseData.nonce_str)
                                        .setTimeStamp(responseData.time)
                                        .setSign(responseData.sign)
                                        .setCallBack(object : WXPayCallBack {
                                            // errorCode and errorMsg are not shown; the user sees
                                            // only the generic failure text and can retry.
                                            override fun payFail(errorCode: Int, errorMsg: String) {
                                                ToastHelper.toastMessage(R.string.common_pay_failure)
                                            }

                                            // Same completion path as Alipay: a toast, the refresh
                                            // event, then finish.
                                            override fun paySuccess() {
                                                ToastHelper.toastMessage(R.string.common_pay_successful)
                                                BusProvider.getInstance().post(IncEvent.REFRESH_GOLD_PAGE())
                                                finish()
                                            }
                                        })
                                        .build()
                                        .also { PayAPI.getInstance().sendWxPayRequest(it) }
                                }
                            }

                            // Same error handling as the Alipay branch: the base observer runs
                            // first, then loading is hidden.
                            override fun dealError(apiError: APIError) {
                                super.dealError(apiError)
                                UIHelper.hideLoading()
                            }
                        })
                }

                else -> {

                }
            }
        }
    }



}
