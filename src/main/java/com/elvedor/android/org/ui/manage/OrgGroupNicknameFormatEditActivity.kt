/*
 * Lets the user edit a group's nickname format and save it to the server. initView fills the text
 * field from the "nicknameFormat" extra. The save button either finishes at once when the field is
 * empty, or sends a modify-group-info request carrying the group id, the field text and type "6".
 * A successful save returns the text to the caller; an error hides the loading indicator and
 * leaves the screen open.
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
import kotlinx.android.synthetic.main.org_activity_group_nickname_format_edit.*

/**
 * 群昵称格式
 */
class OrgGroupNicknameFormatEditActivity : BaseMVPActivity<IPresenter>(){

    // Read lazily, so it is first looked up on save, and it falls back to an empty string when the
    // extra is absent.
    private val hx_group_id by lazy { intent.getStringExtra("hx_group_id") ?: "" }

    override fun getLayoutResourceId(): Int {
        return R.layout.org_activity_group_nickname_format_edit
    }

    override fun initView() {
        val nicknameFormat = intent.getStringExtra("nicknameFormat")
        et_group_nickname_format.setText(nicknameFormat ?: "")

    }

    override fun initListener() {

        tvSaveNow.onClick {
            // Empty input sends no request; the caller gets RESULT_OK with no "result" extra.
            if (et_group_nickname_format.text.toString().isEmpty()) {
                setResult(Activity.RESULT_OK, Intent())
                finish()
                return@onClick
            }

            OrgService.orgServiceAPI
                    .issueModifyGroupInfo(APIDataHelper.generateRequestBody(mapOf("hx_group_id" to hx_group_id,
                            "content" to et_group_nickname_format.text.toString(),
                            "type" to "6")))
                    .compose(RxSchedulers.networkRequest())
                    .compose(GlobalErrorProcessor.processGlobalError(true))
                    .doOnSubscribe {
                        // Loading is shown once the request is subscribed and is hidden in both
                        // success and dealError.
                        UIHelper.showLoading(this)
                    }
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
                    .subscribe(object : ApiObserver<APIResponse>() {
                        override fun success(apiResponse: APIResponse) {
                            UIHelper.hideLoading()
                            // Shows the response's serverErrorMsg field as the toast text even on
                            // success.
                            ToastHelper.toastMessage(apiResponse.serverErrorMsg)
                            // The text is read again from the field at success time, not from what
                            // was sent.
                            setResult(Activity.RESULT_OK, Intent().putExtra("result", et_group_nickname_format.text.toString()))
                            finish()
                        }

                        override fun dealError(apiError: APIError) {
                            // The base observer's error handling runs before the loading indicator
                            // is hidden.
                            super.dealError(apiError)
                            UIHelper.hideLoading()
                        }
                    })
        }

    }

    override fun setupActivityComponent(appComponent: AppComponent) {

    }

    override fun initData() {

    }
}
