/*
 * Lets the user name and create a new group, first on the server and then in local storage, and
 * then closes the screen. On start, the names of the existing groups are loaded into one joined
 * string. The toolbar's right button stays disabled until the input field holds text, and the
 * input is capped at four characters. A click on that button rejects names that already exist,
 * then posts the name to the API. On success it creates a local group under the returned id, posts
 * a bus event with that group and finishes.
 */
package com.elvedor.android.im.ui.expr

import com.alibaba.android.arouter.facade.annotation.Route
import com.elvedor.android.commonsdk.arouter.ARouterPathConstants
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.widget.EditText
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import com.elvedor.android.commonres.ui.BaseMVPActivity
import com.elvedor.android.commonres.util.UIHelper
import com.elvedor.android.commonsdk.api.APIError
import com.elvedor.android.commonsdk.api.APIResponseData
import com.elvedor.android.commonsdk.api.ApiObserver
import com.elvedor.android.commonsdk.api.GlobalErrorProcessor
import com.elvedor.android.commonsdk.event.BusProvider
import com.elvedor.android.commonsdk.util.APIDataHelper
import com.elvedor.android.im.R
import com.elvedor.android.im.api.IMService
import com.elvedor.android.im.easeui.EaseRealmHelper
import com.elvedor.android.im.entity.ImExprGroup
import com.elvedor.android.im.event.IMBusEvent
import io.galvafen.library.mvp.http.RxSchedulers
import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent
import io.galvafen.library.mvp.util.RxLifecycleUtils
import io.galvafen.library.mvp.util.ToastHelper
import io.reactivex.android.schedulers.AndroidSchedulers

@Route(path = ARouterPathConstants.PATH_IM_CREATE_EXPR_GROUP)
class CreateExprGroupActivity : BaseMVPActivity<IPresenter>() {

    /**
     * Holds the existing group names joined with ", ". If the query in initData has not called
     * back yet, the split yields only an empty string, so no input is reported as a duplicate.
     */
    private var allExistExprGroupNames = ""

    override fun getLayoutResourceId() = R.layout.im_activity_create_expr_group

    override fun setupActivityComponent(appComponent: AppComponent) {
        // do nothing
    }

    override fun initView() {
        // 设置右边按钮
        getSmartToolBar()?.tvToolbarRightBtn?.setTextColor(ContextCompat.getColorStateList(this,
                R.color.textcolor_primary_to_secondary))
        // Enabled only by the text watcher below once the field holds text.
        getSmartToolBar()?.tvToolbarRightBtn?.isEnabled = false

        // 设置输入框最大输入四个字符
        val etExprGroup = findViewById<EditText>(R.id.et_expr_group)
        // Assigning the array replaces any filters the field already had, so the four-character
        // cap is the only filter left.
        etExprGroup.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(4))
    }

    override fun initListener() {
        getSmartToolBar()?.setRightTextClickListener {
            val etExprGroup = findViewById<EditText>(R.id.et_expr_group)
            // For example, with stored names "Hi, Cats", the split gives ["Hi", "Cats"]: "Cats" is
            // rejected, while "Cat" passes.
            val inputedGroupName = etExprGroup.text.toString()
            // names are joined with ", " in initData; compare whole names only
            if (allExistExprGroupNames.split(", ").contains(inputedGroupName)) {
                ToastHelper.toastMessage("您已创建同名分组（$inputedGroupName）")
                return@setRightTextClickListener
            }
            val params = mapOf("name" to inputedGroupName)

            // doOnSubscribe shows the loading indicator, and success or dealError hides it.
            // bindUntilEvent disposes the call on ON_DESTROY, so no callback runs after the screen
            // is gone.
            IMService.imServiceAPI
                    .issueCreateExprGroup(APIDataHelper.generateRequestBody(params))
                    .compose(RxSchedulers.networkRequest())
                    .compose(GlobalErrorProcessor.processGlobalError(true))
                    .doOnSubscribe { UIHelper.showLoading(this@CreateExprGroupActivity) }
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .`as`(RxLifecycleUtils.bindUntilEvent(this, (Lifecycle.Event.ON_DESTROY)))
                    .subscribe(object: ApiObserver<APIResponseData<ImExprGroup>>() {
                        override fun success(apiResponse: APIResponseData<ImExprGroup>) {
                            UIHelper.hideLoading()
                            ToastHelper.toastMessage("创建成功")
                            // If the response has no data or no id, no local group is created and
                            // the screen stays open after the toast.
                            apiResponse.data?.id?.let {
                                // The callback is wrapped in runOnUiThread so that posting the
                                // event and calling finish run on the main thread, whichever
                                // thread the helper calls back on.
                                EaseRealmHelper.createBigExpressionEmojiconGroup(inputedGroupName, it.toInt(), listOf()) { group ->
                                    runOnUiThread(object:Runnable{
                                        override fun run() {
                                            BusProvider.getInstance().post(IMBusEvent.CREATE_EXPR_GROUP_ACTION(group))
                                            finish()
                                        }
                                    })
                                }
                            }
                        }

                        // Only the loading indicator is cleared here, and the screen stays open so
                        // the user can try again.
                        override fun dealError(apiError: APIError) {
                            super.dealError(apiError)
                            UIHelper.hideLoading()
                        }
                    })

        }

        val etExprGroup = findViewById<EditText>(R.id.et_expr_group)
        etExprGroup.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

            }

            override fun afterTextChanged(editable: Editable) {
                // Spaces alone count as non-empty, so a blank-looking name can still be submitted.
                getSmartToolBar()?.tvToolbarRightBtn?.isEnabled = editable.isNotEmpty()
            }
        })
    }

    override fun initData() {
        // This query runs asynchronously. joinToString's default separator ", " matches the split
        // used in the click handler.
        EaseRealmHelper.queryAllEmojiconGroups { groups ->
            allExistExprGroupNames = groups.joinToString { it.groupName }
        }
    }
}
