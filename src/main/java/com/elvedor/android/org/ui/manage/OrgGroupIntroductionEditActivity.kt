/*
 * Edits a group introduction: a text field is pre-filled from the launching intent, and the save
 * button posts the text to the server. On success, the text is returned to the caller as the
 * "result" extra and the screen closes. A loading indicator is shown when the request is
 * subscribed and hidden on both success and error.
 */
package com.elvedor.android.org.ui.manage

import android.app.Activity
import android.content.Intent
import androidx.lifecycle.Lifecycle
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
import kotlinx.android.synthetic.main.org_activity_group_introduction_edit.*

class OrgGroupIntroductionEditActivity : BaseMVPActivity<IPresenter>() {

    // Read lazily from the intent; if the extra is absent it is an empty string, which is still
    // sent in the request.
    private val hx_group_id by lazy { intent.getStringExtra("hx_group_id") ?: "" }

    override fun getLayoutResourceId(): Int = R.layout.org_activity_group_introduction_edit

    override fun initData() {
    }

    override fun initListener() {
    }

    override fun initView() {
        et_group_introduction.setText(APIDataHelper.getNonNullString(intent.getStringExtra("content"), ""))
        tvSaveNow.onClick {
            // Only zero-length text is rejected, so whitespace-only text is sent.
            if (et_group_introduction.text.isEmpty()) {
                ToastHelper.toastMessage("请输入组织介绍内容")
                return@onClick
            }
            // "type" is always sent as "1".
            OrgService.orgServiceAPI.issueModifyGroupIntroductionInfo(APIDataHelper.generateRequestBody(mapOf(
                "hx_group_id" to hx_group_id,
                "type" to "1",
                "content" to et_group_introduction.text.toString()
            )))
                .compose(RxSchedulers.networkRequest())
                .compose(GlobalErrorProcessor.processGlobalError(true))
                .doOnSubscribe { UIHelper.showLoading(this) }
                .subscribeOn(AndroidSchedulers.mainThread())
                .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(object : ApiObserver<APIResponse>() {
                    override fun success(apiResponse: APIResponse) {
                        UIHelper.hideLoading()
                        ToastHelper.toastMessage(apiResponse.serverErrorMsg)
                        // Reads the field again at this point, so the caller gets whatever it
                        // holds when the response arrives.
                        setResult(Activity.RESULT_OK, Intent().putExtra("result", et_group_introduction.text.toString()))
                        finish()
                    }

                    // Default error handling runs first; the screen stays open so the user can
                    // retry.
                    override fun dealError(apiError: APIError) {
                        super.dealError(apiError)
                        UIHelper.hideLoading()
                    }

                })
        }
    }

    override fun setupActivityComponent(appComponent: AppComponent) {
    }
}
