package com.elvedor.android.usercenter.ui.profile

import android.content.Intent
import android.view.View
import android.widget.EditText

import androidx.lifecycle.Lifecycle

import com.elvedor.android.commonres.app.AppAccount
import com.elvedor.android.commonres.ui.BaseMVPActivity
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
import io.galvafen.library.mvp.util.KeyboardUtils
import io.galvafen.library.mvp.util.RxLifecycleUtils
import io.galvafen.library.mvp.util.ToastHelper
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Screen for editing the signature. It is prefilled from the "content" extra and returns the saved
 * value as "result" with RESULT_OK.
 */
class IncModifySignatureActivity : BaseMVPActivity<IPresenter>() {

    override fun setupActivityComponent(appComponent: AppComponent) {}

    override fun getLayoutResourceId(): Int {
        return R.layout.inc_activity_modify_signature
    }

    override fun initView() {
        findViewById<EditText>(R.id.et_signature).setText(APIDataHelper.getNonNullString(intent.getStringExtra("content"), ""))

        getSmartToolBar()?.let { bar ->
            bar.setRightTextVisibility(View.VISIBLE)
            bar.setRightTextClickListener {
                val signature = findViewById<EditText>(R.id.et_signature).text.toString().trim()
                if (signature.isEmpty()) {
                    ToastHelper.toastMessage("个性签名不能为空")
                    return@setRightTextClickListener
                }
                KeyboardUtils.hideSoftInput(bar)

                IncService.incServiceAPI.issueModifyUserSignature(
                    APIDataHelper.generateRequestBody(mapOf(Pair("signature", signature)))
                ).compose(RxSchedulers.networkRequest())
                    .compose(GlobalErrorProcessor.processGlobalError<APIResponse>(true))
                    .doOnSubscribe { UIHelper.showLoading(this@IncModifySignatureActivity) }
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
                    .subscribe(object : ApiObserver<APIResponse>() {
                        override fun success(apiResponse: APIResponse) {
                            UIHelper.hideLoading()
                            ToastHelper.toastMessage("保存成功")
                            // The cached card follows the server, so the profile shows the new
                            // signature when it is opened again.
                            val incUserInfo = AppAccount.incUserInfo
                            if (incUserInfo != null) {
                                incUserInfo.userCardInfo?.signature = signature
                                AppAccount.incUserInfo = incUserInfo
                            }
                            setResult(RESULT_OK, Intent().putExtra("result", signature))
                            finish()
                        }

                        override fun dealError(apiError: APIError) {
                            super.dealError(apiError)
                            UIHelper.hideLoading()
                        }
                    })
            }
        }
    }

    override fun initData() {}

    override fun initListener() {}

}
