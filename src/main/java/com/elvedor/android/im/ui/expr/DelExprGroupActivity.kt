/*
 * Lists the stored emoji groups and deletes the one the user picks, first on the server and then
 * in local Realm storage. The adapter reports its selection through chooseCallBack, and the
 * activity copies that selection into its own set and enables the toolbar's right button only
 * while the set is non-empty. Tapping that button opens a confirm dialog, and confirming calls
 * delExprGroup. On success, delExprGroup removes the local copies, reloads the list and posts a
 * bus event.
 */
package com.elvedor.android.im.ui.expr

import com.alibaba.android.arouter.facade.annotation.Route
import com.elvedor.android.commonsdk.arouter.ARouterPathConstants
import androidx.lifecycle.Lifecycle
import com.elvedor.android.commonres.ui.BaseMVPActivity
import com.elvedor.android.commonres.util.UIHelper
import com.elvedor.android.commonres.ui.dialog.CommonActionsDialog
import com.elvedor.android.commonsdk.api.APIError
import com.elvedor.android.commonsdk.api.APIResponse
import com.elvedor.android.commonsdk.api.ApiObserver
import com.elvedor.android.commonsdk.api.GlobalErrorProcessor
import com.elvedor.android.commonsdk.event.BusProvider
import com.elvedor.android.commonsdk.util.APIDataHelper
import com.elvedor.android.im.R
import com.elvedor.android.im.api.IMService
import com.elvedor.android.im.easeui.EaseRealmHelper
import com.elvedor.android.im.easeui.domain.EaseEmojiconGroup
import com.elvedor.android.im.event.IMBusEvent
import io.galvafen.library.mvp.http.RxSchedulers
import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent
import io.galvafen.library.mvp.util.RxLifecycleUtils
import io.galvafen.library.mvp.util.ToastHelper
import io.galvafen.library.mvp.util.UIUtils
import io.library.android.recyclerview.LQRRecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * im删除表情分组
 */
@Route(path = ARouterPathConstants.PATH_IM_DEL_EXPR_GROUP)
class DelExprGroupActivity : BaseMVPActivity<IPresenter>() {
    private lateinit var delExprGroupAdapter: DelExprGroupAdapter
    /**
     * Mirrors the adapter's selection, which holds at most one group, so first() in delExprGroup
     * is the only group sent to the server.
     */
    private var selectedFilters: MutableSet<EaseEmojiconGroup> = linkedSetOf()

    override fun setupActivityComponent(appComponent: AppComponent) {

    }

    override fun getLayoutResourceId(): Int {
        return R.layout.im_activity_del_expr_group
    }

    override fun initView() {
        // The button starts disabled because nothing is selected yet; chooseCallBack and a
        // successful delete change its state later.
        getSmartToolBar()?.tvToolbarRightBtn?.isEnabled = false
        delExprGroupAdapter = DelExprGroupAdapter(this, mutableListOf())
        findViewById<LQRRecyclerView>(R.id.rvDelExprGroup).adapter = delExprGroupAdapter
    }

    override fun initListener() {
        // The set received here is the adapter's own set, so it is copied rather than kept.
        // notifyDataSetChanged re-binds every row so that a previously checked row shows as
        // unchecked.
        delExprGroupAdapter.chooseCallBack = {
            selectedFilters.clear()
            selectedFilters.addAll(it)
            delExprGroupAdapter.notifyDataSetChanged()
            getSmartToolBar()?.tvToolbarRightBtn?.let { it.isEnabled = selectedFilters.isNotEmpty() }
        }
        getSmartToolBar()?.setRightTextClickListener {
            // 是否删除选中的分组
            val dialog = CommonActionsDialog.generate {
                setContent("确定删除选中分组吗？")
                setCancelBtnLabel(UIUtils.getString(R.string.common_cancel))
                // Only the confirm button starts the deletion; cancelling just closes the dialog.
                setConfirmBtnLabel(UIUtils.getString(R.string.common_ok)) {
                    delExprGroup()
                }
                create()
            }
            dialog.show(supportFragmentManager, "")
        }
    }

    override fun initData() {
        queryAllExistEmojiconGroups()
    }

    /**
     * 查询所有已存在的表情分组
     */
    private fun queryAllExistEmojiconGroups() {
        // The callback replaces the adapter's whole data set. The same method runs again after a
        // delete to refresh the list.
        EaseRealmHelper.queryAllEmojiconGroups {
            delExprGroupAdapter.setData(it)
        }
    }

    fun delExprGroup() {
        // first() throws if the selection is empty, so this must only run while a group is
        // selected, which the disabled right button ensures. Only that one id goes into the
        // request body.
        IMService.imServiceAPI.issueDeleteExprGroup(
                APIDataHelper.generateRequestBody(
                        mapOf(Pair("id", selectedFilters.first().id.toString()))
                ))
                .compose(RxSchedulers.networkRequest())
                .compose(GlobalErrorProcessor.processGlobalError<APIResponse>(true))
                .doOnSubscribe { UIHelper.showLoading(this) }
                .subscribeOn(AndroidSchedulers.mainThread())
                .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(object : ApiObserver<APIResponse>() {
                    // Local Realm rows are removed only after the server reports success, so a
                    // failed request leaves local data untouched.
                    override fun success(apiResponse: APIResponse) {
                        UIHelper.hideLoading()
                        ToastHelper.toastMessage(apiResponse.serverErrorMsg)
                        for (i in selectedFilters) {
                            //删除选中的表情分组
                            EaseRealmHelper.deleteEmojiconGroupByGroupId(i.id)
                        }
                        // Resets the activity's state to match the reloaded list: no selection and
                        // a disabled delete button.
                        selectedFilters.clear()
                        getSmartToolBar()?.tvToolbarRightBtn?.isEnabled = false
                        queryAllExistEmojiconGroups()
                        //发送删除表情分组事件
                        BusProvider.getInstance().post(IMBusEvent.DEL_EXPR_GROUP_ACTION())
                    }

                    // Runs ApiObserver's default error handling first, then hides the loading
                    // indicator shown in doOnSubscribe.
                    override fun dealError(apiError: APIError) {
                        super.dealError(apiError)
                        UIHelper.hideLoading()
                    }
                })
    }
}
