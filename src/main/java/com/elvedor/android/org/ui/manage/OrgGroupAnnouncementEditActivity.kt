/*
 * Edits and publishes a group announcement, with the existing text taken from the "content" extra
 * and the group id from "hx_group_id". The publish button is wired in initView, so initListener
 * stays empty. A tap rejects empty text, then posts the text to OrgService with type "2" while a
 * loading dialog shows, and the dialog is hidden on success or error. On success, if the checkbox
 * is ticked, the announcement is also sent through the IM service. The server's message is then
 * shown, the text is returned as the "result" extra and the screen closes.
 */
package com.elvedor.android.org.ui.manage

import android.app.Activity
import android.content.Intent
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import com.alibaba.android.arouter.launcher.ARouter
import com.elvedor.android.commonres.aidl.IMServiceAIDL
import com.elvedor.android.commonres.helper.onClick
import com.elvedor.android.commonres.ui.BaseMVPActivity
import com.elvedor.android.commonres.util.UIHelper
import com.elvedor.android.commonsdk.api.APIError
import com.elvedor.android.commonsdk.api.APIResponse
import com.elvedor.android.commonsdk.api.ApiObserver
import com.elvedor.android.commonsdk.api.GlobalErrorProcessor
import com.elvedor.android.commonsdk.util.APIDataHelper
import com.elvedor.android.org.R
import com.elvedor.android.org.api.OrgService
import io.galvafen.library.mvp.http.RxSchedulers
import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent
import io.galvafen.library.mvp.util.RxLifecycleUtils
import io.galvafen.library.mvp.util.ToastHelper
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Description: 编辑组织公告页
 */
class OrgGroupAnnouncementEditActivity : BaseMVPActivity<IPresenter>() {

    /**
     * Read lazily, once. A missing extra gives an empty string, which is still sent to the server
     * and to the IM service.
     */
    internal val hx_group_id by lazy {
        intent.getStringExtra("hx_group_id") ?: ""
    }

    override fun getLayoutResourceId() = R.layout.org_activity_group_announcement_edit

    override fun initView() {
        findViewById<EditText>(R.id.et_group_announcement).setText(APIDataHelper.getNonNullString(
                        intent.getStringExtra("content"), ""))

        findViewById<TextView>(R.id.tvPublishNow).onClick {

            // Only the length is checked, so text made only of spaces or line breaks is published.
            if (findViewById<EditText>(R.id.et_group_announcement).text.isEmpty()) {
                ToastHelper.toastMessage("请输入组织公告内容")
                return@onClick
            }

            // 发布公告消息
            OrgService.orgServiceAPI
                    .issueModifyGroupAnnouncementInfo(APIDataHelper.generateRequestBody(mapOf(
                            "hx_group_id" to hx_group_id,
                            "type" to "2",
                            "content" to findViewById<EditText>(R.id.et_group_announcement).text.toString()
                    )))
                    .compose(RxSchedulers.networkRequest())
                    .compose(GlobalErrorProcessor.processGlobalError(true))
                    .doOnSubscribe { UIHelper.showLoading(this) }
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
                    .subscribe(object : ApiObserver<APIResponse>() {
                        override fun success(apiResponse: APIResponse) {
                            UIHelper.hideLoading()

                            this@OrgGroupAnnouncementEditActivity.apply {
                                // 要发送组织公告
                                if (findViewById<CheckBox>(R.id.cb_check).isChecked)
                                    (ARouter.getInstance().build("/iIM/ServiceIMPL").navigation() as? IMServiceAIDL)?.run {
                                        sendGroupAnnouncement(hx_group_id)
                                    }
                            }

                            ToastHelper.toastMessage(apiResponse.serverErrorMsg)
                            // This is set before finish so the caller receives the published text
                            // as "result".
                            setResult(Activity.RESULT_OK, Intent().putExtra("result", findViewById<EditText>(R.id.et_group_announcement).text.toString()))
                            finish()
                        }

                        override fun dealError(apiError: APIError) {
                            // The base handler runs first, then the dialog shown in doOnSubscribe
                            // is hidden.
                            super.dealError(apiError)
                            UIHelper.hideLoading()
                        }
                    })
        }
    }

    override fun initData() {
    }

    override fun initListener() {
    }

    override fun setupActivityComponent(appComponent: AppComponent) {
    }
}
