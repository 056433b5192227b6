/*
 * Fetches share info for one group and shows it as a text block that the user can copy to the
 * clipboard. The group id comes from an intent extra and is sent as-is. On success the copy button
 * is enabled only when the response carries data; on error it is disabled. Copying only happens
 * when the text view is non-empty, and it is followed by a confirmation dialog with one OK button.
 * The request shows a loading indicator and is disposed on destroy.
 */
package com.elvedor.android.org.ui.detail

import androidx.lifecycle.Lifecycle
import com.elvedor.android.commonres.helper.onClick
import com.elvedor.android.commonres.ui.BaseMVPActivity
import com.elvedor.android.commonres.ui.dialog.CommonActionsDialog
import com.elvedor.android.commonres.util.UIHelper
import com.elvedor.android.commonsdk.api.APIError
import com.elvedor.android.commonsdk.api.APIResponseData
import com.elvedor.android.commonsdk.api.ApiObserver
import com.elvedor.android.commonsdk.api.GlobalErrorProcessor
import com.elvedor.android.org.R
import com.elvedor.android.org.api.OrgService
import com.elvedor.android.org.entity.OrgGroupShareInfo
import io.galvafen.library.mvp.http.RxSchedulers
import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent
import io.galvafen.library.mvp.util.ClipboardUtils
import io.galvafen.library.mvp.util.RxLifecycleUtils
import io.galvafen.library.mvp.util.UIUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.org_activity_group_share.*

class OrgGroupShareActivity : BaseMVPActivity<IPresenter>() {
    override fun setupActivityComponent(appComponent: AppComponent) {

    }

    override fun getLayoutResourceId(): Int =
            R.layout.org_activity_group_share

    override fun initView() {

    }

    // Empty when the extra is missing; the request is still made with it.
    private val hx_group_id by lazy {
        intent.getStringExtra("hx_group_id") ?: ""
    }

    override fun initListener() {
        tvCopyNow.onClick {
            // Guards against copying before any share text has been set, for example when loading
            // failed.
            if (tv_group_share.text.isNotEmpty()) {
                ClipboardUtils.copyText(tv_group_share.text)
                // The dialog only appears after the copy, never on the empty-text path.
                CommonActionsDialog.generate {
                    setContent("\n复制成功！可以愉快的发送给\u0003微博.QQ.微信好友啦！" +
                            "人越多\u0003组织就越强大！推荐群发呦~")
                    setContentTextColor(UIUtils.getColor(R.color.common_text_secondary))
                    setConfirmBtnLabel(UIUtils.getString(R.string.common_ok), null)
                    create()
                }.show(supportFragmentManager, "")
            }
        }
    }

    override fun initData() {
        OrgService.orgServiceAPI.issueGetGroupShareInfo(hx_group_id)
                .compose(RxSchedulers.networkRequest())
                .compose(GlobalErrorProcessor.processGlobalError<APIResponseData<OrgGroupShareInfo>>(true))
                .doOnSubscribe { UIHelper.showLoading(this) }
                .subscribeOn(AndroidSchedulers.mainThread())
                .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(object : ApiObserver<APIResponseData<OrgGroupShareInfo>>() {
                    override fun success(apiResponse: APIResponseData<OrgGroupShareInfo>) {
                        UIHelper.hideLoading()
                        // A success with null data disables the button and leaves the text
                        // unchanged.
                        tvCopyNow.isEnabled = apiResponse.data != null
                        apiResponse.data?.run {
                            // The share text comes first, then a blank line, then one labeled line
                            // each for name, number and intro; a null field becomes empty, e.g.
                            // share "Join", groupname "A", code "12", description null gives
                            // "Join\n\n群名：A\n群号：12\n群介绍：\n".
                            tv_group_share.text = String.format(
                                    "%s\n\n群名：%s\n群号：%s\n群介绍：%s\n",
                                    share ?: "",
                                    groupname ?: "",
                                    code ?: "",
                                    description ?: "")
                        }
                    }

                    override fun dealError(apiError: APIError) {
                        super.dealError(apiError)
                        UIHelper.hideLoading()
                        // Disabling on error keeps the user from copying a text block that was
                        // never filled.
                        tvCopyNow.isEnabled = false
                    }
                })
    }
}
