/*
 * Shows a payment screen for the amount passed in the launching intent and lets the user pick one
 * of three mutually exclusive methods through check boxes, tracked in prePayType. On load it
 * fetches the wallet balance and shows it on the wallet row. The pay button sends control to one
 * of three empty open hooks, so a subclass must override them to actually pay. The wallet path
 * first asks for a pay password in a dialog and passes it to its hook.
 */
package com.elvedor.android.commonres.ui.pay

import android.view.View

import androidx.lifecycle.Lifecycle

import com.elvedor.android.commonres.R
import com.elvedor.android.commonres.app.service.AppPayType
import com.elvedor.android.commonres.app.service.CoreService
import com.elvedor.android.commonres.entity.UserWalletRemain
import com.elvedor.android.commonres.helper.onClick
import com.elvedor.android.commonres.ui.BaseMVPActivity
import com.elvedor.android.commonres.ui.dialog.InputPayPasswordDialog
import com.elvedor.android.commonres.util.UIHelper
import com.elvedor.android.commonsdk.api.APIError
import com.elvedor.android.commonsdk.api.APIResponseData
import com.elvedor.android.commonsdk.api.ApiObserver
import com.elvedor.android.commonsdk.api.GlobalErrorProcessor
import com.elvedor.android.commonsdk.util.APIDataHelper

import io.galvafen.library.mvp.http.RxSchedulers
import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent
import io.galvafen.library.mvp.util.RxLifecycleUtils
import io.galvafen.library.mvp.util.ToastHelper
import io.reactivex.android.schedulers.AndroidSchedulers

import kotlinx.android.synthetic.main.com_activity_app_payment.*

open class AppPaymentActivity: BaseMVPActivity<IPresenter>() {
    // Starts as WeChat to match the box checked in initView, and becomes null whenever the
    // currently checked box is unchecked.
    var prePayType: AppPayType? = AppPayType.WeChat
    // Read on first access from the "app_pay_money" extra; a missing extra gives 0.0.
    protected val payMoney: Double by lazy { intent.getDoubleExtra(
        "app_pay_money", 0.0) }

    override fun getLayoutResourceId() = R.layout.com_activity_app_payment

    override fun initView() {
        cbWechatPay.isChecked = true
        paymentNow.text = String.format("确认支付￥%s", APIDataHelper.generatePriceString(payMoney))

        // With a zero amount, the pay button is disabled, so no payment hook can run from this
        // screen.
        if(payMoney == 0.0) {
            paymentNow.isEnabled = false
        }

    }

    override fun initListener() {
        ll_wallet.onClick { cbWalletPay.performClick() }
        ll_wechat.onClick { cbWechatPay.performClick() }
        ll_alipay.onClick { cbAliPay.performClick() }

        // Unchecking the other boxes fires their own listeners, which set prePayType to null, so
        // the assignment must come last to leave the new type in place. For example, switching
        // from AliPay to Wallet sets null, then Wallet.
        cbWalletPay.setOnCheckedChangeListener { _, isChecked ->
            if(isChecked){
                cbAliPay.isChecked = false
                cbWechatPay.isChecked = false
                prePayType = AppPayType.Wallet
            } else {
                prePayType = null
            }
        }

        cbWechatPay.setOnCheckedChangeListener { _, isChecked ->
            if(isChecked){
                cbAliPay.isChecked = false
                cbWalletPay.isChecked = false
                prePayType = AppPayType.WeChat
            } else {
                prePayType = null

            }
        }
        cbAliPay.setOnCheckedChangeListener { _, isChecked ->
            if(isChecked){
                cbWechatPay.isChecked = false
                cbWalletPay.isChecked = false
                prePayType = AppPayType.AliPay
            } else {
                prePayType = null
            }
        }

        paymentNow.onClick {
            // Reached when the user unchecks the selected box, leaving no method chosen; a toast
            // asks them to pick one.
            if(prePayType == null) {
                ToastHelper.toastMessage("请选择支付方式！")
                return@onClick
            }
            when(prePayType) {
                AppPayType.WeChat -> {
                    doWeChatPay()
                }
                AppPayType.AliPay -> {
                    doAliPay()
                }
                AppPayType.Wallet -> {
                    // The password from the dialog's completion callback is passed straight to
                    // doWalletPay.
                    InputPayPasswordDialog
                            .generate {
                                setCompleteCallBack {
                                    doWalletPay(it)
                                }
                                create()
                            }.show(supportFragmentManager, "")
                }
            }
        }
    }

    // The loading indicator appears on subscribe and is hidden on both success and error, so each
    // path must keep its hideLoading call.
    override fun initData() {
        // 获取我的钱包余额
        CoreService.coreServiceAPI
                .issueGetWalletRemain()
                .compose(RxSchedulers.networkRequest())
                .compose(GlobalErrorProcessor.processGlobalError<APIResponseData<UserWalletRemain>>(true))
                .doOnSubscribe {
                    UIHelper.showLoading(this)
                }
                .subscribeOn(AndroidSchedulers.mainThread())
                .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(object : ApiObserver<APIResponseData<UserWalletRemain>>() {
                    override fun success(apiResponse: APIResponseData<UserWalletRemain>) {
                        UIHelper.hideLoading()
                        // When the response carries no data, the wallet row is not made visible by
                        // this code.
                        apiResponse.data?.also {
                            tv_wallet_remain.text =
                                    String.format("钱包（余额￥%s）",
                                            APIDataHelper.generatePriceString(it.money?.toDoubleOrNull() ?: 0.0))
                            ll_wallet.visibility = View.VISIBLE
                        }
                    }

                    override fun dealError(apiError: APIError) {
                        super.dealError(apiError)
                        UIHelper.hideLoading()
                    }
                })
    }

    // The default does nothing; subclasses supply the AliPay payment.
    open fun doAliPay() {
    }

    // Receives the password the user entered in the dialog.
    open fun doWalletPay(payPassword: String) {
    }

    open fun doWeChatPay() {
    }

    override fun setupActivityComponent(appComponent: AppComponent) {
    }
}
