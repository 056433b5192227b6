package com.elvedor.android.usercenter.ui.profile

import android.content.Intent
import android.view.View
import android.widget.EditText

import androidx.lifecycle.Lifecycle

import com.elvedor.android.commonres.app.AppAccount
import com.elvedor.android.commonres.entity.UserCardInfo
import com.elvedor.android.commonres.ui.BaseMVPActivity
import com.elvedor.android.commonres.util.UIHelper
import com.elvedor.android.commonsdk.api.APIError
import com.elvedor.android.commonsdk.api.APIResponse
import com.elvedor.android.commonsdk.api.ApiObserver
import com.elvedor.android.commonsdk.api.GlobalErrorProcessor
import com.elvedor.android.commonsdk.util.APIDataHelper

import io.galvafen.library.mvp.http.RxSchedulers
import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent
import io.galvafen.library.mvp.util.KeyboardUtils
import io.galvafen.library.mvp.util.RxLifecycleUtils
import io.galvafen.library.mvp.util.ToastHelper
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Base of the screens that edit one text field of the user's card (QQ, WeChat id, signature). The
 * field is prefilled from the "content" extra; the title bar's right text saves it, and the saved
 * value is returned as "result" with RESULT_OK.
 */
abstract class IncModifyCardTextActivity : BaseMVPActivity<IPresenter>() {

    /** The EditText holding the value. */
    protected abstract val editTextId: Int

    /** The toast shown when the value is empty. */
    protected abstract val emptyMessage: String

    /** Sends the value to the server. */
    protected abstract fun issueSave(value: String): Observable<APIResponse>

    /** Stores the saved value in the cached card. */
    protected abstract fun applyTo(card: UserCardInfo, value: String)

    override fun setupActivityComponent(appComponent: AppComponent) {}

    override fun initView() {
        findViewById<EditText>(editTextId).setText(APIDataHelper.getNonNullString(intent.getStringExtra("content"), ""))

        getSmartToolBar()?.let { bar ->
            bar.setRightTextVisibility(View.VISIBLE)
            bar.setRightTextClickListener {
                val value = findViewById<EditText>(editTextId).text.toString().trim()
                if (value.isEmpty()) {
                    ToastHelper.toastMessage(emptyMessage)
                    return@setRightTextClickListener
                }
                KeyboardUtils.hideSoftInput(bar)

                issueSave(value).compose(RxSchedulers.networkRequest())
                    .compose(GlobalErrorProcessor.processGlobalError<APIResponse>(true))
                    .doOnSubscribe { UIHelper.showLoading(this@IncModifyCardTextActivity) }
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
                    .subscribe(object : ApiObserver<APIResponse>() {
                        override fun success(apiResponse: APIResponse) {
                            UIHelper.hideLoading()
                            ToastHelper.toastMessage("保存成功")
                            // The cached card follows the server, so the profile shows the new
                            // value when it is opened again.
                            val incUserInfo = AppAccount.incUserInfo
                            if (incUserInfo != null) {
                                incUserInfo.userCardInfo?.let { applyTo(it, value) }
                                AppAccount.incUserInfo = incUserInfo
                            }
                            setResult(RESULT_OK, Intent().putExtra("result", value))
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
