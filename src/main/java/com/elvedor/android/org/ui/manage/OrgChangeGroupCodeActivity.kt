/*
 * Lets the user replace a group's organisation code with a newly issued random one, then saves it
 * and hands it back to the caller. Tapping tvRandomNow requests a free random code. If the server
 * answers with error 50001, a dialog offers a paid request through needPayForRandomCode, which
 * asks for the pay password first. Both paths end in saveGroupCode when they return a code.
 * saveGroupCode writes the code to the group, returns it as the activity result and closes the
 * screen. All three requests use the same lazily read group id and are bound to the activity's
 * ON_DESTROY event.
 */
package com.elvedor.android.org.ui.manage

import android.app.Activity
import android.content.Intent
import androidx.lifecycle.Lifecycle
import com.alibaba.android.arouter.launcher.ARouter
import com.elvedor.android.commonres.helper.onClick
import com.elvedor.android.commonres.ui.BaseMVPActivity
import com.elvedor.android.commonres.ui.dialog.CommonActionsDialog
import com.elvedor.android.commonres.ui.dialog.InputPayPasswordDialog
import com.elvedor.android.commonres.util.UIHelper
import com.elvedor.android.commonsdk.api.APIError
import com.elvedor.android.commonsdk.api.APIResponse
import com.elvedor.android.commonsdk.api.APIResponseData
import com.elvedor.android.commonsdk.api.ApiObserver
import com.elvedor.android.commonsdk.api.GlobalErrorProcessor
import com.elvedor.android.commonsdk.util.APIDataHelper
import com.elvedor.android.org.R
import com.elvedor.android.org.api.OrgService
import com.elvedor.android.org.entity.OrgGroupCode
import io.galvafen.library.mvp.arouter.ARouterUtils
import io.galvafen.library.mvp.http.RxSchedulers
import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent
import io.galvafen.library.mvp.util.RxLifecycleUtils
import io.galvafen.library.mvp.util.ToastHelper
import io.galvafen.library.mvp.util.UIUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.org_activity_change_group_code.*

/**
 * 修改组织代码
 */
class OrgChangeGroupCodeActivity : BaseMVPActivity<IPresenter>() {
    // Read from the launching intent on first use and reused by the random-code request and the
    // save request. A missing extra becomes an empty string, never null.
    private val hx_group_id by lazy {
        intent.getStringExtra("hx_group_id") ?: ""
    }

    override fun getLayoutResourceId(): Int {
        return R.layout.org_activity_change_group_code
    }

    override fun initView() {
        // Shows the current code passed in under "orgCode". It is never refreshed here, because a
        // successful save closes the screen.
        tv_group_announcement.text = "组织代码：${intent.getStringExtra("orgCode") ?: ""}"

    }

    override fun initListener() {
        // The only entry point. Each tap starts a new request with no guard against repeats, so
        // double taps can send two requests.
        tvRandomNow.onClick {
            OrgService.orgServiceAPI
                    .issueRandomMakeGroupCode(APIDataHelper.generateRequestBody(mapOf("hx_group_id" to hx_group_id)))
                    .compose(RxSchedulers.networkRequest())
                    .compose(GlobalErrorProcessor.processGlobalError(false))
                    .doOnSubscribe { UIHelper.showLoading(this) }
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
                    .subscribe(object : ApiObserver<APIResponseData<OrgGroupCode>>() {
                        // Hides the loading indicator and toasts the server's message. It moves on
                        // to saving only when both data and data.code are non-null; otherwise the
                        // screen stays open.
                        override fun success(apiResponse: APIResponseData<OrgGroupCode>) {
                            UIHelper.hideLoading()
                            ToastHelper.toastMessage(apiResponse.serverErrorMsg)
                            apiResponse.data?.let { data ->
                                data.code?.let {
                                    saveGroupCode(it)
                                }
                            }
                        }

                        override fun dealError(apiError: APIError) {
                            // The base handling runs before the loading indicator is hidden.
                            // Non-server errors get only that base handling.
                            super.dealError(apiError)
                            UIHelper.hideLoading()
                            if (apiError is APIError.ServerError) {
                                when (apiError.errorCode) {
                                    // For this code the server's own text becomes the dialog
                                    // content, and the confirm button starts the paid flow. Any
                                    // other server error is only toasted.
                                    50001 -> {
                                        CommonActionsDialog.generate {
                                            setContent(apiError.errorMsg ?: "")
                                            setCancelBtnLabel(UIUtils.getString(R.string.common_cancel))
                                            setConfirmBtnLabel("支付"){
                                                needPayForRandomCode()
                                            }
                                            create()
                                        }.show(supportFragmentManager,"")

                                    }
                                    else -> {
                                        ToastHelper.toastMessage(apiError.errorMsg)
                                    }
                                }

                            }
                        }
                    })

        }

    }

    // The paid request sends only the pay password, not hx_group_id. A code it returns goes
    // through the same saveGroupCode path as the free one.
    private fun needPayForRandomCode(){
        InputPayPasswordDialog.generate {
            // Runs once the user finishes entering the password, and only then is the paid request
            // made.
            setCompleteCallBack {payPassword->
                OrgService.orgServiceAPI
                        .issuePayRandomGroupCode(APIDataHelper.generateRequestBody(mapOf("pay_password" to payPassword)))
                        .compose(RxSchedulers.networkRequest())
                        .compose(GlobalErrorProcessor.processGlobalError(false))
                        .doOnSubscribe { UIHelper.showLoading(this@OrgChangeGroupCodeActivity) }
                        .subscribeOn(AndroidSchedulers.mainThread())
                        .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
                        .subscribe(object : ApiObserver<APIResponseData<OrgGroupCode>>() {
                            // Mirrors the free path: hide loading, toast the message, then save
                            // only when a non-null code is present.
                            override fun success(apiResponse: APIResponseData<OrgGroupCode>) {
                                UIHelper.hideLoading()
                                ToastHelper.toastMessage(apiResponse.serverErrorMsg)
                                apiResponse.data?.let { data ->
                                    data.code?.let {
                                        saveGroupCode(it)
                                    }
                                }
                            }

                            override fun dealError(apiError: APIError) {
                                super.dealError(apiError)
                                UIHelper.hideLoading()
                                if (apiError is APIError.ServerError) {
                                    when (apiError.errorCode) {
                                        // Asks the user to set a pay password, and confirm
                                        // navigates to that setup route. After setting it, the
                                        // user must tap tvRandomNow again, since nothing retries
                                        // the purchase.
                                        50002 -> {
                                            CommonActionsDialog.generate {
                                                setContent("请先设置支付密码")
                                                setConfirmBtnLabel(UIUtils.getString(R.string.common_ok)){
                                                    //跳转到设置支付密码
                                                    ARouterUtils.navigationWithDefaultAnim("/iInc/ModifyPayPassword", -1, null)
                                                }
                                                setCancelBtnLabel(UIUtils.getString(R.string.common_cancel))
                                                create()
                                            }.show(supportFragmentManager,"")
                                        }
                                        // Opens the "/iOrg/GoldLackDialog" route from this
                                        // activity with a scale-in enter transition and no exit
                                        // animation.
                                        50004 -> {
                                            ARouter.getInstance().build("/iOrg/GoldLackDialog")
                                                    .withTransition(R.anim.common_dialog_scale_in, 0)
                                                    .navigation(this@OrgChangeGroupCodeActivity)
                                        }
                                        else -> {
                                            ToastHelper.toastMessage(apiError.errorMsg)
                                        }
                                    }

                                }
                            }
                        })
            }
            create()
        }.show(supportFragmentManager, "")

    }


    // Posts the group id, the new code as "content" and type "3". Unlike the two code requests, it
    // passes true to processGlobalError.
    private fun saveGroupCode(orgCode: String){
        OrgService.orgServiceAPI
                .issueModifyGroupInfo(APIDataHelper.generateRequestBody(mapOf("hx_group_id" to hx_group_id, "content" to orgCode, "type" to "3")))
                .compose(RxSchedulers.networkRequest())
                .compose(GlobalErrorProcessor.processGlobalError(true))
                .doOnSubscribe { UIHelper.showLoading(this) }
                .subscribeOn(AndroidSchedulers.mainThread())
                .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(object : ApiObserver<APIResponse>() {
                    override fun success(apiResponse: APIResponse) {
                        // The caller receives the code under "result". For example, a saved code
                        // "AB12" arrives as result = "AB12" with RESULT_OK, and the screen then
                        // finishes.
                        setResult(Activity.RESULT_OK, Intent().putExtra("result", orgCode))
                        finish()
                    }

                    override fun dealError(apiError: APIError) {
                        super.dealError(apiError)
                        // On failure the screen stays open with the old code shown, so the user
                        // can request again.
                        UIHelper.hideLoading()
                    }
                })
    }

    override fun initData() {

    }

    // No presenter or injection is set up. Every request is made directly from this activity
    // through OrgService.orgServiceAPI.
    override fun setupActivityComponent(appComponent: AppComponent) {

    }
}
