/*
 * Collects an Alipay account and real name, asks for confirmation in a dialog, then posts both to
 * the bind endpoint and closes, returning the account to the caller. The click listener checks the
 * two fields in order and stops at the first empty one with a toast. Only the dialog's confirm
 * button calls bindAliAccount. That request shows a loading indicator when it is subscribed and
 * hides it on both success and error, and only success sets RESULT_OK and finishes.
 */
package com.elvedor.android.usercenter.ui.wallet

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import com.elvedor.android.commonres.helper.onClick
import com.elvedor.android.commonres.ui.BaseMVPActivity
import com.elvedor.android.commonres.ui.dialog.CommonActionsDialog
import com.elvedor.android.commonres.util.UIHelper
import com.elvedor.android.commonsdk.api.APIError
import com.elvedor.android.commonsdk.api.APIResponse
import com.elvedor.android.commonsdk.api.ApiObserver
import com.elvedor.android.commonsdk.api.GlobalErrorProcessor
import com.elvedor.android.commonsdk.util.APIDataHelper
import com.elvedor.android.usercenter.R
import com.elvedor.android.usercenter.api.IncService
import io.galvafen.library.mvp.http.RxSchedulers
import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent
import io.galvafen.library.mvp.util.RxLifecycleUtils
import io.galvafen.library.mvp.util.ToastHelper
import io.galvafen.library.mvp.util.UIUtils
import io.reactivex.android.schedulers.AndroidSchedulers

class IncBindAliPayActivity : BaseMVPActivity<IPresenter>() {
    override fun getLayoutResourceId() = R.layout.inc_activity_bind_alipay

    override fun setupActivityComponent(appComponent: AppComponent) {
    }

    override fun initListener() {
        findViewById<TextView>(R.id.bindAliPayNow).onClick {
            val aliAccount = findViewById<EditText>(R.id.etAliPayValue).text.toString()
            // Only a length of zero is rejected, so text made of spaces passes this check and is
            // sent as typed.
            if (aliAccount.isEmpty()) {
                ToastHelper.toastMessage("请输入您的支付宝账号")
                return@onClick
            }
            val aliPayRealName = findViewById<EditText>(R.id.etRealNameValue).text.toString()
            if (aliPayRealName.isEmpty()) {
                ToastHelper.toastMessage("请输入您的真实姓名")
                return@onClick
            }
            // Both values are captured before the dialog opens, so edits made while it is showing
            // are not sent.
            val dialog = CommonActionsDialog.generate {
                setTitle("绑定确认")
                setContent("提现账号绑定后暂不支持修改，建议通过复制粘贴的方式进行绑定操作，谨防出错！提现账号不会被他人看到，请放心绑定！")
                setCancelBtnLabel(UIUtils.getString(R.string.common_cancel))
                setConfirmBtnLabel(UIUtils.getString(R.string.common_ok)) {
                    bindAliAccount(aliAccount, aliPayRealName)
                }
                create()
            }
            dialog.show(supportFragmentManager, "")
        }
    }

    private fun bindAliAccount(aliAccount: String, aliPayRealName: String) {
        // The two values go into the request body under the keys account and real_ali_name.
        IncService.incServiceAPI
                .issueBindAliAccountInfo(APIDataHelper.generateRequestBody(mapOf(
                        "account" to aliAccount,
                        "real_ali_name" to aliPayRealName
                )))
                .compose(RxSchedulers.networkRequest())
                .compose(GlobalErrorProcessor.processGlobalError(true))
                .doOnSubscribe {
                    UIHelper.showLoading(this@IncBindAliPayActivity)
                }
                .subscribeOn(AndroidSchedulers.mainThread())
                .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(object : ApiObserver<APIResponse>() {
                    override fun success(apiResponse: APIResponse) {
                        UIHelper.hideLoading()
                        ToastHelper.toastMessage(apiResponse.serverErrorMsg)
                        // The caller reads only the bound account from the result extra, and the
                        // real name is not returned.
                        setResult(Activity.RESULT_OK, Intent().putExtra("result", aliAccount))
                        finish()
                    }

                    override fun dealError(apiError: APIError) {
                        // Base error handling runs first; the loading indicator is hidden here
                        // because success is the only other place that hides it.
                        super.dealError(apiError)
                        UIHelper.hideLoading()
                    }
                })
    }

    override fun initView() {
    }

    override fun initData() {

    }

}
