/*
 * Lets the user withdraw wallet balance to a bound AliPay or WeChat account. On start the screen
 * fetches the fee rate. A parsable rate shows the balance line and then loads the bound AliPay
 * account, while a missing one disables the amount field and the submit button. Two mutually
 * exclusive check boxes set the pay type and take the account from the matching label, and the
 * amount field keeps a tip line showing either the balance with a fill-all link or the net amount
 * after fees. Submitting asks for the pay password, posts the withdrawal, and on success
 * broadcasts a wallet refresh and opens the result screen.
 */
package com.elvedor.android.usercenter.ui.wallet

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.text.Editable
import android.text.InputFilter
import android.text.TextPaint
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.Lifecycle

import com.elvedor.android.commonres.helper.onClick
import com.elvedor.android.commonres.ui.BaseMVPActivity
import com.elvedor.android.commonres.ui.dialog.InputPayPasswordDialog
import com.elvedor.android.commonres.util.UIHelper
import com.elvedor.android.commonsdk.api.APIError
import com.elvedor.android.commonsdk.api.APIResponse
import com.elvedor.android.commonsdk.api.APIResponseData
import com.elvedor.android.commonsdk.api.ApiObserver
import com.elvedor.android.commonsdk.api.GlobalErrorProcessor
import com.elvedor.android.commonsdk.event.BusProvider
import com.elvedor.android.commonsdk.helper.openActivity
import com.elvedor.android.commonsdk.helper.openActivityForResult
import com.elvedor.android.commonsdk.util.APIDataHelper
import com.elvedor.android.commonsdk.util.EditMoneyInputFilter
import com.elvedor.android.usercenter.R
import com.elvedor.android.usercenter.api.IncService
import com.elvedor.android.usercenter.api.PayType
import com.elvedor.android.usercenter.entity.TransferAccountInfo
import com.elvedor.android.usercenter.entity.WithdrawRate
import com.elvedor.android.usercenter.event.IncEvent

import io.galvafen.library.mvp.http.RxSchedulers
import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent
import io.galvafen.library.mvp.util.RxLifecycleUtils
import io.galvafen.library.mvp.util.SpanUtils
import io.galvafen.library.mvp.util.ToastHelper
import io.galvafen.library.mvp.util.UIUtils
import io.reactivex.android.schedulers.AndroidSchedulers

import java.math.RoundingMode
import java.text.DecimalFormat

class IncWalletWithdrawActivity : BaseMVPActivity<IPresenter>() {
    /**
     * Set by the check box listeners and required to be non-null before the submit button opens
     * the password dialog; mapped to the request type "1" for AliPay and "2" otherwise.
     */
    var choosePayType: PayType? = null
    /**
     * Holds the label text of the chosen account at the moment its box was checked, so whatever
     * that label shows becomes the account sent to the server.
     */
    var chooseTransferAccount: String? = null


    /**
     * Balance passed in under "walletRemain", or an empty string if absent; it is both displayed
     * and used as the fill-all value.
     */
    private val totalMoney by lazy { intent.getStringExtra("walletRemain") ?: "" }

    override fun setupActivityComponent(appComponent: AppComponent) {
    }

    override fun getLayoutResourceId(): Int = R.layout.inc_activity_wallet_withdraw

    override fun initView() {
        // The toolbar's right-hand text acts as a back button.
        getSmartToolBar()?.setRightTextClickListener {
            onBackPressed()
        }

    }

    override fun initListener() {
        findViewById<CheckBox>(R.id.cbAliPay).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                // Unchecking the other box first matters: its listener sets choosePayType to null,
                // so doing it after the assignment below would erase the new choice.
                findViewById<CheckBox>(R.id.cbWechatPay).isChecked = false
                choosePayType = PayType.AliPay
                chooseTransferAccount = findViewById<TextView>(R.id.tvAliPayInfo).text.toString()
            } else {
                choosePayType = null
            }
        }

        findViewById<CheckBox>(R.id.cbWechatPay).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                findViewById<CheckBox>(R.id.cbAliPay).isChecked = false
                choosePayType = PayType.WeChat
                chooseTransferAccount =
                    findViewById<TextView>(R.id.tvWechatPayInfo).text.toString()
            } else {
                choosePayType = null
            }
        }

        // Tapping the WeChat label starts the bind flow; its result is handled under CODE_BIND_WX,
        // and the click listener is removed once binding succeeds.
        findViewById<TextView>(R.id.tvWechatPayInfo).onClick {
            openActivityForResult(Intent(this, IncBindWeChatActivity::class.java), CODE_BIND_WX)
        }

        findViewById<ImageView>(R.id.ivClear).onClick {
            findViewById<EditText>(R.id.etWithdrawValue).setText("")
        }
        // Filters replace any set in the layout, so EditMoneyInputFilter is the only filter on
        // this field.
        findViewById<EditText>(R.id.etWithdrawValue).filters =
            arrayOf<InputFilter>(EditMoneyInputFilter(10000000L))
        findViewById<EditText>(R.id.etWithdrawValue).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            // Clearing the field brings back the balance line with its fill-all link; any other
            // text shows the fee and net amount, recomputed on every keystroke from the current
            // mWithdrawRate.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isEmpty()) {
                    showAllWallet()
                } else {
                    findViewById<TextView>(R.id.tv_withdraw_tips).text = SpanUtils()
                        .append("提现手续费${mWithdrawRate}%，实际到账")
                        .setForegroundColor(UIUtils.getColor(R.color.common_text_primary))
                        .append(formatWithdrawAmount())
                        .setForegroundColor(Color.parseColor("#FF7101"))
                        .append("元")
                        .setForegroundColor(UIUtils.getColor(R.color.common_text_primary))
                        .create()
                }
            }
        })
        findViewById<TextView>(R.id.withdrawNow).onClick {
            // Only the type and account are checked here; the amount is validated next, and the
            // server handles the rest.
            if (choosePayType == null || chooseTransferAccount == null) {
                ToastHelper.toastMessage("请选择提现方式")
                return@onClick
            }
            val inputMoney = getInputWithdrawMoney()
            // Empty or unparsable input reads as 0.0, so it is rejected here just like an explicit
            // zero.
            if (inputMoney <= 0.0) {
                ToastHelper.toastMessage("请输入提现金额")
                return@onClick
            }
            InputPayPasswordDialog.generate {
                setCompleteCallBack {
                    // The callback runs after the password is entered, so the pay type is read
                    // then, not when the button was tapped.
                    val type = if (choosePayType == PayType.AliPay) "1" else "2"
                    // Non-null was checked when the button was tapped, before the dialog opened.
                    val account = chooseTransferAccount!!
                    doWithdrawMoney(type, account, it)
                }
                create()
            }.show(supportFragmentManager, "")
        }

    }

    override fun initData() {
        getWithdrawRate()
    }

    /**
     * Takes the fee percentage off the gross amount and floors the result to two decimals, so the
     * shown amount never rounds up. For example, 10.01 at 5.0 gives 10.01 × 0.95 = 9.5095, shown
     * as "9.50".
     */
    private fun formatWithdrawAmount(): String {
        val withdrawMoney = getInputWithdrawMoney()
        val format = DecimalFormat("###########0.00")
        format.roundingMode = RoundingMode.FLOOR
        return format.format(withdrawMoney * (1.0 - mWithdrawRate / 100.0))
    }

    /**
     * The loading indicator appears on subscribe and is hidden in both the success and error
     * paths; the subscription is disposed at ON_DESTROY.
     */
    private fun getWithdrawRate() {
        IncService.incServiceAPI
            .issueGetWithdrawRate()
            .compose(RxSchedulers.networkRequest())
            .compose(GlobalErrorProcessor.processGlobalError(true))
            .doOnSubscribe {
                UIHelper.showLoading(this)
            }
            .subscribeOn(AndroidSchedulers.mainThread())
            .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(object : ApiObserver<APIResponseData<WithdrawRate>>() {
                override fun success(apiResponse: APIResponseData<WithdrawRate>) {
                    UIHelper.hideLoading()
                    handleWithdrawRate(apiResponse.data)
                }

                override fun dealError(apiError: APIError) {
                    super.dealError(apiError)
                    UIHelper.hideLoading()
                }
            })
    }

    /**
     * Default fee percentage used until the server supplies a rate; it is kept unchanged if the
     * server's value is missing or not numeric.
     */
    private var mWithdrawRate = 5.0
    private fun handleWithdrawRate(withdrawRate: WithdrawRate?) {
        // A null response, a null field and a non-numeric string all end in the same blocked state
        // below.
        val newRate = withdrawRate?.withdraw_rate?.toDoubleOrNull()
        if (newRate == null) {
            findViewById<TextView>(R.id.tv_withdraw_tips).text = "系统异常，您暂时不能提现"
            findViewById<TextView>(R.id.tv_withdraw_tips).setTextColor(
                UIUtils.getColor(R.color.common_warning_red)
            )
            // Disabling both the input and the submit button keeps any withdrawal from being sent
            // without a valid rate.
            findViewById<EditText>(R.id.etWithdrawValue).isEnabled = false
            findViewById<TextView>(R.id.withdrawNow).isEnabled = false
            return
        }
        mWithdrawRate = newRate

        // The AliPay account is fetched only after a valid rate, so the account state never
        // updates while withdrawal is blocked.
        showAllWallet()
        checkBindAliAccount()
    }

    /**
     * Reused after a successful AliPay bind to reload the account from the server rather than
     * trusting the bind screen's result.
     */
    private fun checkBindAliAccount() {
        IncService.incServiceAPI
            .issueGetAliAccountInfo()
            .compose(RxSchedulers.networkRequest())
            .compose(GlobalErrorProcessor.processGlobalError(true))
            .doOnSubscribe {
                UIHelper.showLoading(this)
            }
            .subscribeOn(AndroidSchedulers.mainThread())
            .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(object : ApiObserver<APIResponseData<TransferAccountInfo>>() {
                override fun success(apiResponse: APIResponseData<TransferAccountInfo>) {
                    UIHelper.hideLoading()
                    changeBindAccountState(apiResponse.data)

                }

                override fun dealError(apiError: APIError) {
                    super.dealError(apiError)
                    UIHelper.hideLoading()
                }
            })
    }

    private fun changeBindAccountState(accountInfo: TransferAccountInfo?) {
        // With no account info the screen stays as it is, and the submit button is not enabled
        // here.
        accountInfo ?: return
        findViewById<TextView>(R.id.withdrawNow).isEnabled = true
        // A bound account makes the box selectable and shows the account; otherwise the box is
        // disabled and the label becomes a link to the bind screen.
        if (!TextUtils.isEmpty(accountInfo.ali_account)) {
            findViewById<CheckBox>(R.id.cbAliPay).isEnabled = true
            findViewById<TextView>(R.id.tvAliPayInfo).text = accountInfo.ali_account
            findViewById<TextView>(R.id.tvAliPayInfo).setOnClickListener(null)
        } else {
            findViewById<CheckBox>(R.id.cbAliPay).isEnabled = false
            findViewById<TextView>(R.id.tvAliPayInfo).text = "绑定支付宝"
            findViewById<TextView>(R.id.tvAliPayInfo).onClick {
                // The literal 100 equals CODE_BIND_ALI, so the result is handled in that branch of
                // onActivityResult.
                openActivityForResult(Intent(this, IncBindAliPayActivity::class.java), 100)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed bind screens leave the UI unchanged.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                CODE_BIND_ALI -> {
                    checkBindAliAccount()
                }
                CODE_BIND_WX -> {
                    findViewById<TextView>(R.id.withdrawNow).isEnabled = true
                    findViewById<CheckBox>(R.id.cbWechatPay).isEnabled = true
                    // The "result" extra becomes the WeChat label text, which the check box
                    // listener later reads as the transfer account.
                    findViewById<TextView>(R.id.tvWechatPayInfo).text =
                        data?.getStringExtra("result")
                    findViewById<TextView>(R.id.tvWechatPayInfo).setOnClickListener(null)
                }
            }
        }
    }

    /**
     * Reads the field live on every call, so fee display, validation and the request all use the
     * text current at that moment.
     */
    private fun getInputWithdrawMoney(): Double {
        return findViewById<EditText>(R.id.etWithdrawValue).text.toString().toDoubleOrNull()
            ?: 0.00
    }

    private fun showAllWallet() {

        // Required for the ClickableSpan below to receive taps.
        findViewById<TextView>(R.id.tv_withdraw_tips).movementMethod =
            LinkMovementMethod.getInstance()
        findViewById<TextView>(R.id.tv_withdraw_tips).text = SpanUtils()
            .append(String.format("余额%s元", totalMoney))
            .setForegroundColor(UIUtils.getColor(R.color.common_text_primary))
            .append(" 全部提现 ")
            .setForegroundColor(Color.parseColor("#01B4FF"))
            .setClickSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    // Filling the field fires onTextChanged, which switches the tip line to the
                    // fee and net amount. With an empty balance the field becomes empty and this
                    // balance line is shown again.
                    findViewById<EditText>(R.id.etWithdrawValue).setText(totalMoney)
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = false
                }
            })
            .create()
    }


    /**
     * The amount is read from the field when this runs, and is sent as the Double's toString, not
     * the formatted net value.
     */
    fun doWithdrawMoney(type: String, account: String, payPassword: String) {
        IncService.incServiceAPI
            .issueWithdraw(
                APIDataHelper.generateRequestBody(
                    mapOf(
                        "type" to type,
                        "account" to account,
                        "amount" to getInputWithdrawMoney().toString(),
                        "pay_password" to payPassword
                    )
                )
            )
            .compose(RxSchedulers.networkRequest())
            .compose(GlobalErrorProcessor.processGlobalError(true))
            .doOnSubscribe {
                UIHelper.showLoading(this)
            }
            .subscribeOn(AndroidSchedulers.mainThread())
            .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(object : ApiObserver<APIResponse>() {
                override fun success(apiResponse: APIResponse) {
                    UIHelper.hideLoading()
                    //发送刷新钱包页面事件
                    BusProvider.getInstance().post(IncEvent.REFRESH_WALLET_PAGE())
                    openActivity(Intent(this@IncWalletWithdrawActivity, IncWalletWithdrawResultActivity::class.java))
                    // Finishing removes this screen, so going back from the result screen skips
                    // the withdrawal form.
                    finish()
                }

                override fun dealError(apiError: APIError) {
                    // The base handling runs first, and then the loading indicator is hidden,
                    // leaving the form open for another attempt.
                    super.dealError(apiError)
                    UIHelper.hideLoading()
                }
            })
    }

    /**
     * Request codes used to tell the two bind results apart in onActivityResult.
     */
    companion object {
        private const val CODE_BIND_ALI = 100 //跳转绑定支付宝
        private const val CODE_BIND_WX = 200 //跳转授权微信
    }

}
