/*
 * Lets the user rename an organization group, with the current name taken from the "orgName" extra
 * and the group id from "hx_group_id". Tapping save checks that the name is not empty and posts it
 * to OrgService with type "5". A loading dialog shows while the call runs and is hidden on success
 * or error. On success the IM service renames the group too, the server's message is shown, and
 * the new name goes back to the caller as the "result" extra before the screen closes.
 */
package com.elvedor.android.org.ui.manage

import android.app.Activity
import android.content.Intent
import android.text.InputFilter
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
 * Description: 修改组织名页
 */
class OrgChangeGroupNameActivity : BaseMVPActivity<IPresenter>() {

    /**
     * Read once, on first use. A missing extra becomes an empty string, which is still sent in the
     * request and passed to the IM rename.
     */
    internal val hx_group_id by lazy {
        intent.getStringExtra("hx_group_id") ?: ""
    }

    override fun getLayoutResourceId() = R.layout.org_activity_change_group_name

    override fun initView() {
        val et = findViewById<EditText>(R.id.et_group_name)
        // The filter is set before the prefill below, so an incoming name of 15 characters is cut
        // to its first 12 when it is put in the box.
        et.filters = arrayOf(InputFilter.LengthFilter(12))

        findViewById<EditText>(R.id.et_group_name).setText(intent.getStringExtra("orgName") ?: "")
    }

    override fun initListener() {
        findViewById<TextView>(R.id.tvSaveNow).onClick {

            val newName = findViewById<EditText>(R.id.et_group_name).text.toString()

            // Only a zero-length name is rejected, so a name made only of spaces passes and is
            // sent.
            if (newName.isEmpty()) {
                ToastHelper.toastMessage("请输入组织名称！")
                return@onClick
            }

            OrgService.orgServiceAPI
                    .issueModifyGroupInfo(APIDataHelper.generateRequestBody(mapOf(
                            "hx_group_id" to hx_group_id,
                            "content" to newName,
                            "type" to "5"
                    )))
                    .compose(RxSchedulers.networkRequest())
                    .compose(GlobalErrorProcessor.processGlobalError(true))
                    .doOnSubscribe { UIHelper.showLoading(this) }
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
                    .subscribe(object : ApiObserver<APIResponse>() {
                        override fun success(apiResponse: APIResponse) {
                            UIHelper.hideLoading()
                            (ARouter.getInstance().build("/iIM/ServiceIMPL").navigation() as? IMServiceAIDL)?.changeEMGroupName(hx_group_id, newName)
                            ToastHelper.toastMessage(apiResponse.serverErrorMsg)
                            // setResult must come before finish for the caller to receive the
                            // name. It reads the box again rather than using newName.
                            setResult(Activity.RESULT_OK, Intent().putExtra("result", findViewById<EditText>(R.id.et_group_name).text.toString()))
                            finish()
                        }

                        override fun dealError(apiError: APIError) {
                            super.dealError(apiError)
                            UIHelper.hideLoading()
                        }
                    })
        }

    }

    override fun initData() {

    }

    override fun setupActivityComponent(appComponent: AppComponent) {

    }
}
