/*
 * Shows the user's wallet balance, the amount being withdrawn and a list of wallet records, all
 * fetched from IncService. Data loads with a loading overlay when the screen's data is
 * initialized, and reloads without one on each REFRESH_WALLET_PAGE event. The withdraw button
 * depends on the balance response: walletRemain, set by syncWalletRemain, gates the click. The
 * click asks the server to check the withdrawal and only opens the withdraw screen if that check
 * succeeds. Every request is bound to the activity until ON_DESTROY.
 */
package com.elvedor.android.usercenter.ui.wallet

import android.content.Intent
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.Lifecycle

import com.elvedor.android.commonres.helper.onClick
import com.elvedor.android.commonres.ui.BaseMVPActivity
import com.elvedor.android.commonres.ui.dialog.CommonActionsDialog
import com.elvedor.android.commonres.util.UIHelper
import com.elvedor.android.commonsdk.api.APIError
import com.elvedor.android.commonsdk.api.APIPageableResponseListData
import com.elvedor.android.commonsdk.api.APIResponse
import com.elvedor.android.commonsdk.api.APIResponseData
import com.elvedor.android.commonsdk.api.ApiObserver
import com.elvedor.android.commonsdk.api.GlobalErrorProcessor
import com.elvedor.android.commonsdk.helper.openActivity
import com.elvedor.android.commonsdk.util.APIDataHelper
import com.elvedor.android.usercenter.R
import com.elvedor.android.usercenter.api.IncService
import com.elvedor.android.usercenter.entity.WalletRecord
import com.elvedor.android.usercenter.entity.WalletRemain
import com.elvedor.android.usercenter.event.IncEvent
import com.elvedor.android.usercenter.ui.adapter.WalletRecordAdapter
import com.elvedor.android.usercenter.ui.setting.IncModifyPayPasswordActivity

import io.galvafen.library.mvp.http.RxSchedulers
import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent
import io.galvafen.library.mvp.util.RxLifecycleUtils
import io.galvafen.library.mvp.util.ToastHelper
import io.galvafen.library.mvp.util.UIUtils
import io.library.android.recyclerview.LQRRecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class IncWalletActivity : BaseMVPActivity<IPresenter>() {
    /**
     * Assigned in initView. The success callback of syncWalletRecord writes into it, so a record
     * response arriving before initView would throw UninitializedPropertyAccessException.
     */
    private lateinit var walletRecordAdapter: WalletRecordAdapter
    /**
     * Stays null until a balance response carries non-null data. It is later overwritten only by
     * newer non-null data, never cleared.
     */
    var walletRemain: WalletRemain? = null

    override fun getLayoutResourceId(): Int {
        return R.layout.inc_activity_wallet
    }

    override fun initView() {
        walletRecordAdapter = WalletRecordAdapter(this, mutableListOf())
        findViewById<LQRRecyclerView>(R.id.rvWalletRecord).adapter = walletRecordAdapter
    }

    override fun initListener() {
        findViewById<LinearLayout>(R.id.llMoreRecord).onClick {
            // Opens the full record list, since this screen only shows what a single parameterless
            // record request returns.
            openActivity(Intent(this, IncWalletRecordActivity::class.java))
        }
        findViewById<TextView>(R.id.walletWithdrawBtn).onClick {
            // While no balance has loaded, a tap sends no check request and shows no loading
            // overlay.
            walletRemain ?: return@onClick
            IncService.incServiceAPI
                .issueCheckWithdraw()
                .compose(RxSchedulers.networkRequest())
                .compose(GlobalErrorProcessor.processGlobalError<APIResponse>(false))
                .doOnSubscribe { UIHelper.showLoading(this) }
                .subscribeOn(AndroidSchedulers.mainThread())
                .`as`(RxLifecycleUtils.bindUntilEvent<APIResponse>(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(object : ApiObserver<APIResponse>() {
                    override fun success(apiResponse: APIResponse) {
                        UIHelper.hideLoading()
                        openActivity(
                            Intent(this@IncWalletActivity, IncWalletWithdrawActivity::class.java)
                                .putExtra("walletRemain", walletRemain?.money)
                        )
                    }

                    override fun dealError(apiError: APIError) {
                        super.dealError(apiError)
                        // The overlay is hidden on every error path, before the error kind is
                        // inspected.
                        UIHelper.hideLoading()
                        // 90000: no pay password set yet, offer to set one
                        if (apiError is APIError.ServerError && apiError.errorCode == 90000) {
                            CommonActionsDialog.generate {
                                setContent("请先设置支付密码")
                                setCancelBtnLabel(UIUtils.getString(R.string.common_cancel))
                                setConfirmBtnLabel("好的") {
                                    this@IncWalletActivity.openActivity(
                                        Intent(
                                            this@IncWalletActivity,
                                            IncModifyPayPasswordActivity::class.java
                                        )
                                    )
                                }
                                create()
                            }.show(supportFragmentManager, "")

                        } else if (apiError is APIError.ServerError) {
                            ToastHelper.toastMessage(apiError.errorMsg)
                        }

                    }
                })


        }
    }

    override fun initData() {
        // Both requests start together with showloading true, so each shows and hides the overlay
        // on its own.
        syncWalletRemain(true)
        syncWalletRecord(true)
    }

    /**
     * Left empty, so nothing is injected into this screen.
     */
    override fun setupActivityComponent(appComponent: AppComponent) {

    }

    /**
     * ThreadMode.MAIN delivers the event on the main thread, which the findViewById and adapter
     * updates in the sync callbacks need.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onREFRESH_WALLET_PAGE(event: IncEvent.REFRESH_WALLET_PAGE) {
        // Passing false refreshes silently, with no overlay shown or hidden.
        syncWalletRemain(false)
        syncWalletRecord(false)
    }


    private fun syncWalletRemain(showloading: Boolean) {
        IncService.incServiceAPI
            .issueGetWalletRemain()
            .compose(RxSchedulers.networkRequest())
            .compose(GlobalErrorProcessor.processGlobalError<APIResponseData<WalletRemain>>(true))
            .doOnSubscribe {
                // The same flag gates both showLoading here and hideLoading in the callbacks, so
                // every overlay shown is hidden on success or error.
                if (showloading) {
                    UIHelper.showLoading(this)
                }
            }
            .subscribeOn(AndroidSchedulers.mainThread())
            .`as`(RxLifecycleUtils.bindUntilEvent<APIResponseData<WalletRemain>>(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(object : ApiObserver<APIResponseData<WalletRemain>>() {
                override fun success(apiResponse: APIResponseData<WalletRemain>) {
                    if (showloading) {
                        UIHelper.hideLoading()
                    }
                    // A response with null data leaves the displayed texts and walletRemain as
                    // they were.
                    apiResponse.data?.let {
                        walletRemain = it
                        // Money is parsed as a Double, and a null or unparsable value becomes 0.0.
                        // For example, a money value of "abc" is formatted by generatePriceString
                        // as 0.0.
                        findViewById<TextView>(R.id.tv_wallet_remain).text = "%s".format(
                            APIDataHelper.generatePriceString(
                                it.money?.toDoubleOrNull() ?: 0.toDouble()
                            )
                        )
                        // A null withdraw amount leaves the number empty inside the label.
                        findViewById<TextView>(R.id.tv_withdraw_pending).text =
                            "提现中：%s元".format(it.withdraw ?: "")
                    }
                }

                override fun dealError(apiError: APIError) {
                    super.dealError(apiError)
                    if (showloading) {
                        UIHelper.hideLoading()
                    }
                }
            })

    }

    private fun syncWalletRecord(showloading: Boolean) {
        IncService.incServiceAPI
            .issueGetWalletRecord()
            .compose(RxSchedulers.networkRequest())
            .compose(GlobalErrorProcessor.processGlobalError<APIPageableResponseListData<WalletRecord>>(true))
            .doOnSubscribe {
                if (showloading) {
                    UIHelper.showLoading(this)
                }
            }
            .subscribeOn(AndroidSchedulers.mainThread())
            .`as`(RxLifecycleUtils.bindUntilEvent<APIPageableResponseListData<WalletRecord>>(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(object : ApiObserver<APIPageableResponseListData<WalletRecord>>() {
                override fun success(apiResponse: APIPageableResponseListData<WalletRecord>) {
                    if (showloading) {
                        UIHelper.hideLoading()
                    }
                    // Hands the response's pageableData to the adapter as the list's contents.
                    walletRecordAdapter.setData(apiResponse.pageableData)
                }

                override fun dealError(apiError: APIError) {
                    // On failure the list keeps whatever records it showed before.
                    super.dealError(apiError)
                    if (showloading) {
                        UIHelper.hideLoading()
                    }
                }
            })
    }
}
