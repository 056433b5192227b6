/*
 * Loads the server's help text for users who have lost their phone and shows it as HTML with
 * tappable links. initView sets link handling on the text view, and initData then makes the single
 * request, with a loading dialog shown while it runs. The subscription is released when the
 * activity is destroyed.
 */
package com.elvedor.android.usercenter.ui.setting

import android.text.Html
import android.text.method.LinkMovementMethod

import androidx.lifecycle.Lifecycle

import com.elvedor.android.commonres.ui.BaseMVPActivity
import com.elvedor.android.commonres.util.UIHelper
import com.elvedor.android.commonsdk.api.APIError
import com.elvedor.android.commonsdk.api.APIResponseData
import com.elvedor.android.commonsdk.api.ApiObserver
import com.elvedor.android.commonsdk.api.GlobalErrorProcessor
import com.elvedor.android.usercenter.R
import com.elvedor.android.usercenter.api.IncService
import com.elvedor.android.usercenter.entity.AppLoseMobileInfo

import io.galvafen.library.mvp.http.RxSchedulers
import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent
import io.galvafen.library.mvp.util.RxLifecycleUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.inc_activity_phone_lost.*

class IncPhoneLostTipsActivity : BaseMVPActivity<IPresenter>() {
    override fun getLayoutResourceId(): Int {
        return R.layout.inc_activity_phone_lost
    }

    override fun initView() {
        // Without LinkMovementMethod, links in the HTML set later would show but would not respond
        // to taps.
        tv_lost_phone_tips.movementMethod = LinkMovementMethod.getInstance()
    }

    override fun setupActivityComponent(appComponent: AppComponent) {

    }

    override fun initData() {
        // The request starts as soon as the screen initialises its data.
        IncService.incServiceAPI.issueGetLoseMobileTips()
            .compose(RxSchedulers.networkRequest())
            .compose(GlobalErrorProcessor.processGlobalError(true))
            .doOnSubscribe {
                UIHelper.showLoading(this@IncPhoneLostTipsActivity)
            }
            .subscribeOn(AndroidSchedulers.mainThread())
            .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(object : ApiObserver<APIResponseData<AppLoseMobileInfo>>() {
                override fun success(apiResponse: APIResponseData<AppLoseMobileInfo>) {
                    UIHelper.hideLoading()
                    val data = apiResponse.data
                    if (data != null) {
                        // Null data leaves the text unchanged, and a null lose field is shown as
                        // empty text.
                        tv_lost_phone_tips.text = Html.fromHtml(data.lose?:"")
                    }
                }

                override fun dealError(apiError: APIError) {
                    // The base error handling runs before the loading dialog is closed.
                    super.dealError(apiError)
                    UIHelper.hideLoading()
                }

            })
    }

    override fun initListener() {

    }
}
