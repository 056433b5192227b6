/*
 * Shows the about screen. The base activity receives the layout id. initView fills in the version
 * label and the colored agreement links. initListener adds a hidden tap counter on the logo, but
 * only when AppEnv.DEV_MODE is set. initData requests the about info and renders its HTML text and
 * logo image. The loading indicator appears when the request subscribes and is hidden on both
 * success and error. The subscription is bound to the activity's ON_DESTROY event. The logo
 * ImageView is both the tap target and the Glide image target.
 */
package com.elvedor.android.usercenter.ui

import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.Lifecycle

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.elvedor.android.commonres.app.AppEnv
import com.elvedor.android.commonres.ui.BaseMVPActivity
import com.elvedor.android.commonres.util.AppBarUtils
import com.elvedor.android.commonres.util.NoUnderLineClickSpan
import com.elvedor.android.commonres.util.UIHelper
import com.elvedor.android.commonsdk.api.APIError
import com.elvedor.android.commonsdk.api.APIResponseData
import com.elvedor.android.commonsdk.api.ApiObserver
import com.elvedor.android.commonsdk.api.GlobalErrorProcessor
import com.elvedor.android.usercenter.R
import com.elvedor.android.usercenter.api.IncService
import com.elvedor.android.usercenter.entity.AboutUsInfo

import io.galvafen.library.mvp.glide.transform.GlideCircleTransform
import io.galvafen.library.mvp.http.RxSchedulers
import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent
import io.galvafen.library.mvp.util.AppUtils
import io.galvafen.library.mvp.util.RxLifecycleUtils
import io.galvafen.library.mvp.util.SpanUtils
import io.galvafen.library.mvp.util.ToastHelper
import io.galvafen.library.mvp.util.UIUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

class IncAboutUsActivity : BaseMVPActivity<IPresenter>() {

    override fun getLayoutResourceId(): Int {
        return R.layout.inc_activity_about_us
    }

    override fun initView() {
        getSmartToolBar()?.also {
            AppBarUtils.setAppBarShadow(this,it,true)
        }
        findViewById<TextView>(R.id.tv_app_version).text = "版本号：${AppUtils.getAppVersionName()}"
        // Lets links inside the HTML text that initData sets later respond to taps.
        findViewById<TextView>(R.id.tv_app_about).movementMethod=LinkMovementMethod.getInstance()

        // Without a movement method, the click spans built below would not react to taps.
        findViewById<TextView>(R.id.privacy_and_schema).movementMethod=LinkMovementMethod.getInstance()

        //用户协议 & 隐私政策
        findViewById<TextView>(R.id.privacy_and_schema).run {
            // Each setForegroundColor and setClickSpan call styles the text appended just before
            // it. The result reads 《用户协议》 & 《隐私政策》, with a plain separator between the two links.
            text=SpanUtils().append("《用户协议》").setForegroundColor(UIUtils.getColor(R.color.common_orange))
                .setClickSpan(NoUnderLineClickSpan("http://terms.example/index/index/index.html","用户协议"))
                .append(" & ")
                .append("《隐私政策》").setForegroundColor(UIUtils.getColor(R.color.common_orange))
                .setClickSpan(NoUnderLineClickSpan("http://terms.example/index/index/index.html","隐私政策"))
                .create()
        }
    }

    override fun setupActivityComponent(appComponent: AppComponent) {

    }
    /**
     * Time of the previous logo tap, in milliseconds from System.currentTimeMillis.
     */
    private var lastIconClickTime:Long=0L
    /**
     * Number of taps in the current fast run. It is reset once the run reaches five.
     */
    private var iconClickCount:Int=0

    override fun initListener() {
        //DEV_MODE 环境下可以进行一些其他操作，此处进入DEV_MODE 逻辑
        if (AppEnv.DEV_MODE){
            findViewById<ImageView>(R.id.tv_app_logo).setOnClickListener(object :View.OnClickListener{
                override fun onClick(v: View?) {
                    // A tap within 300 ms of the last one extends the run; a longer gap starts a
                    // new run at 1. Taps at 0, 200, 400, 600 and 800 ms give counts 1 to 5, and
                    // the fifth shows the toast.
                    if(System.currentTimeMillis() - lastIconClickTime < 300){
                        iconClickCount++
                    }else{
                        iconClickCount = 1
                    }
                    // The time is recorded after the comparison, so each tap is measured against
                    // the tap before it.
                    lastIconClickTime = System.currentTimeMillis()
                    if(iconClickCount == 5){
                        // Resetting to 0 makes the next tap start a fresh run of five.
                        iconClickCount = 0
                        ToastHelper.toastMessage("进入哆啦A梦的世界La!")
                    }
                }
            })
        }
    }

    override fun initData() {
        // The subscribeOn placed after doOnSubscribe runs the showLoading call on the main thread.
        IncService.incServiceAPI.issueGetAboutUsInfo()
            .compose(RxSchedulers.networkRequest())
            .compose(GlobalErrorProcessor.processGlobalError(true))
            .doOnSubscribe(Consumer<Disposable> { UIHelper.showLoading(this@IncAboutUsActivity) })
            .subscribeOn(AndroidSchedulers.mainThread())
            .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(object : ApiObserver<APIResponseData<AboutUsInfo>>() {

                override fun success(apiResponse: APIResponseData<AboutUsInfo>) {
                    // The indicator is hidden before the null check, so a response without data
                    // still clears it.
                    UIHelper.hideLoading()
                    val appIcon = apiResponse.data
                    appIcon?.also {
                        // Null content becomes an empty string, which leaves the text view empty.
                        findViewById<TextView>(R.id.tv_app_about).text = Html.fromHtml(it.content ?: "")
                        // The same drawable is used while loading and on failure. CenterCrop runs
                        // before the circle transform, so the image is squared before it is
                        // clipped.
                        Glide.with(this@IncAboutUsActivity).load(it.image)
                            .placeholder(R.drawable.common_circle_image_loading)
                            .error(R.drawable.common_circle_image_loading)
                            .transform(CenterCrop(), GlideCircleTransform())
                            .into(findViewById<ImageView>(R.id.tv_app_logo))
                    }
                }

                override fun dealError(apiError: APIError) {
                    // The base handling runs first; the loading indicator is then dismissed so it
                    // never stays on screen after a failure.
                    super.dealError(apiError)
                    UIHelper.hideLoading()
                }
            })

    }
}
