/*
 * Shows one upgrade notification in full: the id from the launching intent is sent to the service,
 * and the returned title and HTML body fill the two text views. A loading dialog appears when the
 * request subscribes and is hidden on both success and error. The subscription is bound to the
 * activity and ends at ON_DESTROY.
 */
package com.elvedor.android.org.ui.notification

import android.os.Build
import android.text.Html
import android.text.method.LinkMovementMethod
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
import kotlinx.android.synthetic.main.org_activity_sys_notification_detail.*

class OrgUpgradeNotificationDetailActivity : BaseMVPActivity<IPresenter>() {

    // Read once, on first use, from the "version_id" extra that the list screen's adapter puts in
    // the intent. A missing extra becomes an empty id, which is still sent.
    private val version_id: String by lazy { intent.getStringExtra("version_id") ?: "" }

    override fun initView() {
        // Makes links inside the HTML body set in success respond to taps.
        n_content.movementMethod = LinkMovementMethod.getInstance()
    }

    override fun getLayoutResourceId(): Int {
        return R.layout.org_activity_sys_notification_detail
    }

    override fun initData() {
        OrgService.orgServiceAPI
                .issueGetUpgradeNotifications(version_id)
                .compose(RxSchedulers.networkRequest())
                .compose(GlobalErrorProcessor.processGlobalError(true))
                .doOnSubscribe { UIHelper.showLoading(this) }
                .subscribeOn(AndroidSchedulers.mainThread())
                .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(object : ApiObserver<APIResponseData<OrgSysNotificationDetail>>() {
                    override fun success(apiResponse: APIResponseData<OrgSysNotificationDetail>) {
                        UIHelper.hideLoading()
                        // A response without data only hides the dialog and leaves both views
                        // empty.
                        apiResponse.data?.let { notification ->
                            n_title.text = notification.notify_title ?: ""
                            // Html.fromHtml with a flags argument exists only from API 24, so
                            // older devices use the form without flags. Images are sized by
                            // FullSizeImageGetter to the display width less 60dp. For example,
                            // 1080 px minus 180 px at 3x density gives 900 px.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                n_content.text = Html.fromHtml(notification.notify_content, Html.FROM_HTML_MODE_COMPACT, FullSizeImageGetter(n_content, UIUtils.getDisplayWidth() - UIUtils.dip2Px(60)), null)
                            } else {
                                n_content.text = Html.fromHtml(notification.notify_content, FullSizeImageGetter(n_content, UIUtils.getDisplayWidth() - UIUtils.dip2Px(60)), null)
                            }
                        }
                    }

                    override fun dealError(apiError: APIError) {
                        // Base error handling runs first, then the dialog opened in doOnSubscribe
                        // is closed.
                        super.dealError(apiError)
                        UIHelper.hideLoading()
                    }
                }
                )
    }

    override fun initListener() {

    }

    override fun setupActivityComponent(appComponent: AppComponent) {

    }

}
