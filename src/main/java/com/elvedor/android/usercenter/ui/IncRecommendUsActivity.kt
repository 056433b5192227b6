/*
 * Shows recommendation text fetched from the server and lets the user copy it. initData loads the
 * text as HTML into tv_recommend_tips, which initView makes link-clickable. The copy button reads
 * whatever that view displays at tap time. It places that text on the clipboard and then shows a
 * confirmation dialog with a single OK button.
 */
package com.elvedor.android.usercenter.ui

import android.text.Html
import android.text.method.LinkMovementMethod
import android.widget.TextView

import androidx.lifecycle.Lifecycle

import com.elvedor.android.commonres.helper.onClick
import com.elvedor.android.commonres.ui.BaseMVPActivity
import com.elvedor.android.commonres.ui.dialog.CommonActionsDialog
import com.elvedor.android.commonres.util.UIHelper
import com.elvedor.android.commonsdk.api.APIError
import com.elvedor.android.commonsdk.api.APIResponseData
import com.elvedor.android.commonsdk.api.ApiObserver
import com.elvedor.android.commonsdk.api.GlobalErrorProcessor
import com.elvedor.android.usercenter.R
import com.elvedor.android.usercenter.api.IncService
import com.elvedor.android.usercenter.entity.AppRecommendInfo

import io.galvafen.library.mvp.http.RxSchedulers
import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent
import io.galvafen.library.mvp.util.ClipboardUtils
import io.galvafen.library.mvp.util.RxLifecycleUtils
import io.galvafen.library.mvp.util.UIUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

class IncRecommendUsActivity : BaseMVPActivity<IPresenter>() {

    override fun getLayoutResourceId(): Int {
        return R.layout.inc_activity_recommend_us
    }

    override fun initView() {
        // Without this, links in the HTML set by initData would not respond to taps.
        findViewById<TextView>(R.id.tv_recommend_tips).movementMethod=LinkMovementMethod.getInstance()
    }

    override fun initListener() {
        findViewById<TextView>(R.id.tv_copy).onClick {
            val recommend = findViewById<TextView>(R.id.tv_recommend_tips)
            // Copies the text as currently displayed. Before the request returns, this is the
            // layout's initial text.
            ClipboardUtils.copyText(recommend.text)
            // The dialog only confirms the copy. Its OK button has no action attached.
            CommonActionsDialog.generate{
                setContent("复制成功！可以愉快的在微博QQ.微信等平台推荐瞄语啦！爱你~")
                setContentTextColor(UIUtils.getColor(R.color.common_text_secondary))
                setConfirmBtnLabel(UIUtils.getString(R.string.common_ok), null)
                // The dialog is shown with an empty fragment tag.
                create()
            }.show(supportFragmentManager,"")
        }
    }

    override fun setupActivityComponent(appComponent: AppComponent) {

    }

    override fun initData() {
        // The loader is shown when the request subscribes and hidden in both callbacks.
        IncService.incServiceAPI.issueGetAppRecommend()
            .compose(RxSchedulers.networkRequest())
            .compose(GlobalErrorProcessor.processGlobalError(true))
            .doOnSubscribe(Consumer<Disposable> { UIHelper.showLoading(this@IncRecommendUsActivity) })
            .subscribeOn(AndroidSchedulers.mainThread())
            .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(object : ApiObserver<APIResponseData<AppRecommendInfo>>() {

                override fun success(apiResponse: APIResponseData<AppRecommendInfo>) {
                    UIHelper.hideLoading()
                    // A null data field leaves the text view as it was.
                    val appIcon = apiResponse.data
                    appIcon?.also {
                        // Null recommend text becomes an empty string before HTML parsing.
                        findViewById<TextView>(R.id.tv_recommend_tips).text = Html.fromHtml(it.recommend ?: "")
                    }
                }

                override fun dealError(apiError: APIError) {
                    // Base error handling runs first, then the loading indicator is hidden.
                    super.dealError(apiError)
                    UIHelper.hideLoading()
                }
            })
    }
}
