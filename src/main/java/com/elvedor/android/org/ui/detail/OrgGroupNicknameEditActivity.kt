/*
 * Lets the user edit their nickname inside one group and sends it to the server. The group id, the
 * required nickname format and the current nickname all come from intent extras; the current
 * nickname is put into the input box to start with. Saving cleans the input and rejects it if
 * empty, then posts it with the group id while a loading indicator shows. On success the cleaned
 * nickname goes back to the caller and the screen closes; on error the loading indicator is hidden
 * and the screen stays open. The request is disposed when the activity is destroyed.
 */
package com.elvedor.android.org.ui.detail

import android.app.Activity
import android.content.Intent
import androidx.lifecycle.Lifecycle
import com.elvedor.android.commonres.helper.onClick
import com.elvedor.android.commonres.ui.BaseMVPActivity
import com.elvedor.android.commonres.util.ByteLimitWatcher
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
import io.galvafen.library.mvp.util.SpanUtils
import io.galvafen.library.mvp.util.ToastHelper
import io.galvafen.library.mvp.util.UIUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.org_activity_group_nickname_edit.*

class OrgGroupNicknameEditActivity : BaseMVPActivity<IPresenter>() {
    override fun setupActivityComponent(appComponent: AppComponent) {

    }

    override fun getLayoutResourceId(): Int =
            R.layout.org_activity_group_nickname_edit

    // Falls back to an empty string when the extra is missing, and that value is sent to the
    // server unchecked.
    val hx_group_id by lazy {
        intent.getStringExtra("hx_group_id") ?: ""
    }

    private val nickname_format by lazy {
        intent.getStringExtra("nickname_format") ?: ""
    }

    override fun initView() {
        // With a format, the prompt shows it inline, and the orange color is set right after the
        // format part is appended; with no format, only a plain hint is set.
        if (nickname_format.isNotEmpty()) {
            tv_nickname_format.text = SpanUtils().apply {
                append("请按照组织昵称格式 ")
                append(nickname_format)
                setForegroundColor(UIUtils.getColor(R.color.common_orange))
                append(" 输入您的昵称")
            }.create()
            // The hint repeats the prompt as plain text with no color span.
            et_group_nickname_edit.hint = "请按照组织昵称格式 $nickname_format 输入您的昵称"
        } else {
            et_group_nickname_edit.hint = "请输入组织昵称"
        }
        // A missing "nickname" extra leaves the box empty.
        et_group_nickname_edit.setText(
                APIDataHelper.getNonNullString(intent.getStringExtra("nickname"), ""))
    }


    override fun initListener() {
        // Limit the nickname length in bytes
        et_group_nickname_edit.addTextChangedListener(ByteLimitWatcher(et_group_nickname_edit, null, 41))

        tvSaveNow.onClick {
            // Trims outer whitespace, then removes every CR or LF anywhere in the text, e.g. "
            // Ann\nLee " becomes "AnnLee".
            val nickname = et_group_nickname_edit.text.toString().let {
                it.trim().toString().replace("\n|\r".toRegex(), "")
            }
            // Input made only of spaces or line breaks is empty after cleaning, so it gets a toast
            // and no request.
            if (nickname.isEmpty()) {
                ToastHelper.toastMessage("请输入组织昵称")
                return@onClick
            }
            OrgService.orgServiceAPI.issueSetGroupNickname(APIDataHelper.generateRequestBody(mapOf(
                    "hx_group_id" to hx_group_id,
                    "content" to nickname)))
                    .compose(RxSchedulers.networkRequest())
                    .compose(GlobalErrorProcessor.processGlobalError<APIResponse>(true))
                    .doOnSubscribe {
                        // subscribeOn(mainThread) below makes this subscribe-time step, which
                        // shows the loading indicator, run on the main thread.
                        UIHelper.showLoading(this)
                    }
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
                    .subscribe(object : ApiObserver<APIResponse>() {
                        override fun success(apiResponse: APIResponse) {
                            UIHelper.hideLoading()
                            // Shows whatever message the server sent, even on success.
                            ToastHelper.toastMessage(apiResponse.serverErrorMsg)
                            // The caller gets back the cleaned nickname, not the raw text in the
                            // box.
                            setResult(Activity.RESULT_OK, Intent().putExtra("result", nickname))
                            finish()
                        }

                        // The shared error handling runs first, then loading is hidden; the
                        // activity is not finished, so the user can try again.
                        override fun dealError(apiError: APIError) {
                            super.dealError(apiError)
                            UIHelper.hideLoading()
                        }
                    })
        }
    }

    override fun initData() {

    }
}
