/*
 * Shows one system notification in full. The id passed in by the list screen is sent to
 * OrgService, and the returned title and HTML body are written into two TextViews. A loading
 * indicator covers the request from subscription until success or error, and the request is
 * dropped when the activity is destroyed.
 */
package com.elvedor.android.org.ui.notification

import android.os.Build
import android.text.Html
import android.text.method.LinkMovementMethod
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import com.elvedor.android.commonres.ui.BaseMVPActivity
import com.elvedor.android.commonres.util.UIHelper
import com.elvedor.android.commonres.widget.FullSizeImageGetter
import com.elvedor.android.commonsdk.api.APIError
import com.elvedor.android.commonsdk.api.APIResponseData
import com.elvedor.android.commonsdk.api.ApiObserver
import com.elvedor.android.commonsdk.api.GlobalErrorProcessor
import com.elvedor.android.org.R
import com.elvedor.android.org.api.OrgService
import com.elvedor.android.org.entity.OrgSysNotificationDetail
import io.galvafen.library.mvp.http.RxSchedulers
import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent
import io.galvafen.library.mvp.util.RxLifecycleUtils
import io.galvafen.library.mvp.util.UIUtils
import io.reactivex.android.schedulers.AndroidSchedulers

class OrgSysNotificationDetailActivity : BaseMVPActivity<IPresenter>() {


    /**
     * Read once on first use; a missing extra becomes an empty string, which is still sent as the
     * request id.
     */
    private val office_id: String by lazy { intent.getStringExtra("office_id") ?: "" }

    override fun initView() {
        findViewById<TextView>(R.id.n_content).movementMethod = LinkMovementMethod.getInstance()
    }

    override fun setupActivityComponent(appComponent: AppComponent) {

    }

    override fun getLayoutResourceId() = R.layout.org_activity_sys_notification_detail

    override fun initData() {
        // Because subscribeOn(mainThread) comes after doOnSubscribe, the subscribe side effect,
        // and so showLoading, runs on the main thread. The lifecycle binding ends the subscription
        // at ON_DESTROY.
        OrgService.orgServiceAPI
            .issueGetSystemNotifications(office_id)
            .compose(RxSchedulers.networkRequest())
            .compose(GlobalErrorProcessor.processGlobalError(true))
            .doOnSubscribe { UIHelper.showLoading(this) }
            .subscribeOn(AndroidSchedulers.mainThread())
            .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(object : ApiObserver<APIResponseData<OrgSysNotificationDetail>>() {
                override fun success(apiResponse: APIResponseData<OrgSysNotificationDetail>) {
                    UIHelper.hideLoading()
                    // A response without data only hides the loader and leaves both views as laid
                    // out.
                    apiResponse.data?.let {
                        findViewById<TextView>(R.id.n_title).text = it.notify_title ?: ""

                        // API 24 and up use the flags overload. Images are capped at display width
                        // minus UIUtils.dip2Px(60): if those return 1080 and 180, the getter gets
                        // 900.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            findViewById<TextView>(R.id.n_content).text = Html.fromHtml(it.notify_content, Html.FROM_HTML_MODE_COMPACT, FullSizeImageGetter(findViewById<TextView>(R.id.n_content), UIUtils.getDisplayWidth() - UIUtils.dip2Px(60)), null)
                        } else {
                            findViewById<TextView>(R.id.n_content).text = Html.fromHtml(it.notify_content, FullSizeImageGetter(findViewById<TextView>(R.id.n_content), UIUtils.getDisplayWidth() - UIUtils.dip2Px(60)), null)
                        }
                    }
                }

                // Default error handling runs first, then the loader is hidden.
                override fun dealError(apiError: APIError) {
                    super.dealError(apiError)
                    UIHelper.hideLoading()
                }
            })

    }


    override fun initListener() {

    }
}
