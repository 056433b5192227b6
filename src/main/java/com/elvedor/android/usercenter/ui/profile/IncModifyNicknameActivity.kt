/*
 * Lets the user edit and save their nickname. The edit field gets a byte-limit watcher and is
 * prefilled from the "content" intent extra. The toolbar's right-hand text action cleans the
 * input, rejects it if empty, and sends it as "nick_name" in a request body, with a loading dialog
 * shown from subscription until success or error. On success the cached account's card and wallet
 * info take the new name, an update event is posted on the bus, and the name goes back to the
 * caller before the activity finishes. The request is bound to ON_DESTROY.
 */
package com.elvedor.android.usercenter.ui.profile

import android.content.Intent
import android.view.View
import android.widget.EditText

import androidx.lifecycle.Lifecycle

import com.elvedor.android.commonres.app.AppAccount
import com.elvedor.android.commonres.ui.BaseMVPActivity
import com.elvedor.android.commonres.util.ByteLimitWatcher
import com.elvedor.android.commonres.util.UIHelper
import com.elvedor.android.commonsdk.api.APIError
import com.elvedor.android.commonsdk.api.APIResponse
import com.elvedor.android.commonsdk.api.ApiObserver
import com.elvedor.android.commonsdk.api.GlobalErrorProcessor
import com.elvedor.android.commonsdk.event.BusProvider
import com.elvedor.android.commonsdk.event.CommonBusEvent
import com.elvedor.android.commonsdk.util.APIDataHelper
import com.elvedor.android.usercenter.R
import com.elvedor.android.usercenter.api.IncService

import io.galvafen.library.mvp.http.RxSchedulers
import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent
import io.galvafen.library.mvp.util.KeyboardUtils
import io.galvafen.library.mvp.util.RxLifecycleUtils
import io.galvafen.library.mvp.util.ToastHelper
import io.reactivex.android.schedulers.AndroidSchedulers

class IncModifyNicknameActivity : BaseMVPActivity<IPresenter>() {

    override fun setupActivityComponent(appComponent: AppComponent) {}

    override fun getLayoutResourceId(): Int {
        return R.layout.inc_activity_modify_nickname
    }

    override fun initView() {
        val watcher = ByteLimitWatcher(findViewById<EditText>(R.id.et_nickname), null, 20 * 2 + 1)
        // The watcher is attached before setText, so the prefilled value from the intent also
        // passes through it.
        findViewById<EditText>(R.id.et_nickname).addTextChangedListener(watcher)
        // A missing "content" extra leaves the field empty.
        findViewById<EditText>(R.id.et_nickname).setText(APIDataHelper.getNonNullString(intent.getStringExtra("content"), ""))

        val titleBar = getSmartToolBar()

        // If there is no toolbar, no save action is wired up.
        titleBar?.let { bar ->
            bar.setRightTextVisibility(View.VISIBLE)
            bar.setRightTextClickListener {
                val et_nickname = findViewById<EditText>(R.id.et_nickname).text.toString()
                // Trims the ends, then removes every \n and \r, so "  Ann\nLee  " becomes
                // "AnnLee". Interior spaces are kept.
                val nickname = et_nickname.trim().replace(Regex("\n|\r"), "")
                // 非空判断
                if (nickname.isEmpty()) {
                    ToastHelper.toastMessage("昵称不能为空")
                    return@setRightTextClickListener
                }
                KeyboardUtils.hideSoftInput(bar)

                IncService.incServiceAPI.issueModifyUserInfo(
                    APIDataHelper.generateRequestBody(
                        mapOf(
                            Pair("nick_name", nickname)
                        )
                    )
                ).compose(RxSchedulers.networkRequest())
                    .compose(GlobalErrorProcessor.processGlobalError<APIResponse>(true))
                    .doOnSubscribe {
                        // The loading dialog opened here is closed in both success and dealError.
                        UIHelper.showLoading(this@IncModifyNicknameActivity)
                    }
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
                    .subscribe(object : ApiObserver<APIResponse>() {
                        override fun success(apiResponse: APIResponse) {
                            UIHelper.hideLoading()
                            ToastHelper.toastMessage("保存成功")
                            val incUserInfo = AppAccount.incUserInfo
                            // With no cached user info, only the bus event and the returned result
                            // carry the new name.
                            if (incUserInfo != null) {
                                incUserInfo.userCardInfo?.nick_name = nickname
                                incUserInfo.userWalletInfo?.nick_name = nickname
                                // The edited object is assigned back through the AppAccount
                                // property rather than only being mutated in place.
                                AppAccount.incUserInfo = incUserInfo
                            }
                            BusProvider.getInstance()
                                .post(CommonBusEvent.UpdateNicknameEvent())
                            // The caller receives RESULT_OK with the cleaned nickname under
                            // "result".
                            setResult(RESULT_OK, Intent().putExtra("result", nickname))
                            finish()
                        }

                        override fun dealError(apiError: APIError) {
                            // The base handling runs first. The activity then stays open with the
                            // typed text so the user can retry.
                            super.dealError(apiError)
                            UIHelper.hideLoading()
                        }

                    })
            }
        }
    }

    override fun initData() {}

    override fun initListener() {}

}
