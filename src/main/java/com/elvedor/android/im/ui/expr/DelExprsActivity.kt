/*
 * Lets the user pick emoji items from one stored group and delete them on the server and locally.
 * The adapter owns the per-item selection, and changeRelatedActions copies it into
 * selectedFilters, shows or hides the toolbar's right button and updates the count label. The
 * "all" checkbox and the adapter are kept in step both ways, and chooseAllWithoutNotify stops a
 * programmatic check from looping back into the adapter. A confirmed delete sends the selected
 * ids, then removes the items from local storage, resets the selection and reloads the grid.
 */
package com.elvedor.android.im.ui.expr

import android.view.View
import android.widget.CompoundButton

import androidx.lifecycle.Lifecycle

import com.elvedor.android.commonres.ui.BaseMVPActivity
import com.elvedor.android.commonres.ui.dialog.CommonActionsDialog
import com.elvedor.android.commonres.util.CommonGridItemDecoration
import com.elvedor.android.commonres.util.UIHelper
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
import com.elvedor.android.im.easeui.domain.EaseEmojiconItem
import com.elvedor.android.im.event.IMBusEvent

import io.galvafen.library.mvp.http.RxSchedulers
import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent
import io.galvafen.library.mvp.util.RxLifecycleUtils
import io.galvafen.library.mvp.util.ToastHelper
import io.galvafen.library.mvp.util.UIUtils
import io.reactivex.android.schedulers.AndroidSchedulers

import kotlinx.android.synthetic.main.im_activity_del_exprs.*

class DelExprsActivity : BaseMVPActivity<IPresenter>() {

    private lateinit var delExprsItemsAdapter: DelExprGroupItemsAdapter
    // Defaults to -1 when the extra is absent; initData treats any value of 0 or more as a real
    // group.
    private val exprGroupId: Int by lazy { intent.getIntExtra("exprGroupId", -1) }
    // Copy of the adapter's selection, rebuilt on every change, so it only reflects the adapter
    // after changeRelatedActions has run.
    private var selectedFilters: MutableList<EaseEmojiconItem> = mutableListOf()
    // Holds the groups returned by the most recent query, replaced on each reload.
    private val currentEmojiGroups: MutableList<EaseEmojiconGroup> = mutableListOf()

    override fun getLayoutResourceId(): Int {
        return R.layout.im_activity_del_exprs
    }

    override fun initView() {
        delExprsItemsAdapter = DelExprGroupItemsAdapter(this, mutableListOf())
        rvDelExprItems.adapter = delExprsItemsAdapter
        rvDelExprItems.addItemDecoration(CommonGridItemDecoration(UIUtils.dip2Px(5), UIUtils.getColor(R.color.common_bg_content)))
    }

    override fun initListener() {
        // After any per-item toggle the checkbox follows the selection, e.g. 3 of 3 items selected
        // gives 3 == itemCount and checks it, while 2 of 3 unchecks it.
        delExprsItemsAdapter.chooseCallBack = {
            changeRelatedActions()

            if (selectedFilters.size == delExprsItemsAdapter.itemCount) {
                chooseAllWithoutNotify(true)
            } else {
                chooseAllWithoutNotify(false)
            }
        }

        // The right toolbar button only shows while something is selected, so tapping it clears
        // the whole selection.
        getSmartToolBar()?.setRightTextClickListener {
            delExprsItemsAdapter.clearChooseAll()

            changeRelatedActions()

            if (selectedFilters.size == delExprsItemsAdapter.itemCount) {
                chooseAllWithoutNotify(true)
            } else {
                chooseAllWithoutNotify(false)
            }
        }

        // The delete request is only sent after the dialog's confirm button is pressed.
        tvDelBtn.setOnClickListener {
            CommonActionsDialog.generate {
                setContent("确定删除选中的表情吗？")

                setConfirmBtnLabel(UIUtils.getString(R.string.common_ok)) {
                    delExprs()
                }

                create()
            }.show(supportFragmentManager, "")
        }

        cb_all.setOnCheckedChangeListener(cbAllListener)
    }

    // Removes the listener before setting the state; otherwise cbAllListener would fire and select
    // or clear every item in the adapter.
    private fun chooseAllWithoutNotify(isChecked: Boolean) {
        cb_all.setOnCheckedChangeListener(null)
        cb_all.isChecked = isChecked
        cb_all.setOnCheckedChangeListener(cbAllListener)
    }

    // Reacts only to real toggles of the checkbox, by selecting or clearing every item and then
    // refreshing the toolbar and the count.
    private val cbAllListener = object : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
            if (isChecked) {
                delExprsItemsAdapter.setChooseAll()
            } else {
                delExprsItemsAdapter.clearChooseAll()
            }

            changeRelatedActions()
        }
    }

    // Must run after every selection change because delExprs reads selectedFilters, not the
    // adapter.
    private fun changeRelatedActions() {
        selectedFilters.clear()
        selectedFilters.addAll(delExprsItemsAdapter.selectedFilters)

        if (!selectedFilters.isEmpty()) {
            getSmartToolBar()?.setRightTextVisibility(View.VISIBLE)
            getSmartToolBar()?.tvToolbarRightBtn?.setText(R.string.common_cancel)
            tv_select_count.text = "选中表情（${selectedFilters.size}）"
        } else {
            // An empty selection hides the cancel button but still shows a count of 0.
            getSmartToolBar()?.setRightTextVisibility(View.GONE)
            tv_select_count.text = "选中表情（${selectedFilters.size}）"
        }
    }

    override fun initData() {
        if (exprGroupId > -1) {
            querySomeEmojiconItems()
        }
    }

    private fun querySomeEmojiconItems() {
        // Flattens the items of all returned groups into one list for the grid.
        EaseRealmHelper.queryAllEmojiconItemsForSomeGroup(exprGroupId) { easeEmojiconGroups ->
            currentEmojiGroups.clear()
            currentEmojiGroups.addAll(easeEmojiconGroups)

            val itemsList: MutableList<EaseEmojiconItem> = mutableListOf()

            easeEmojiconGroups.forEach {
                itemsList.addAll(it.getEmojiconList())
            }

            delExprsItemsAdapter.setData(itemsList)

            // With nothing to show, the checkbox and the delete button are disabled.
            if (delExprsItemsAdapter.getData().isEmpty()) {
                cb_all.isEnabled = false
                tvDelBtn.isEnabled = false
            }
        }
    }

    fun delExprs() {
        val ids = mutableListOf<String>()
        selectedFilters.forEach {
            ids.add("${it.getId()}")
        }

        // Ids are sent as one comma-joined string, e.g. items 4 and 9 give "4,9".
        val params = mapOf("ids" to ids.joinToString(","))

        IMService.imServiceAPI
                .issueDeleteExprs(APIDataHelper.generateRequestBody(params))
                .compose(RxSchedulers.networkRequest())
                .compose(GlobalErrorProcessor.processGlobalError(true))
                .doOnSubscribe {
                    UIHelper.showLoading(this@DelExprsActivity)
                }
                .subscribeOn(AndroidSchedulers.mainThread())
                .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(object : ApiObserver<APIResponse>() {
                    override fun success(apiResponse: APIResponse) {
                        UIHelper.hideLoading()

                        // Shows the server's message text even though the call succeeded.
                        ToastHelper.toastMessage(apiResponse.serverErrorMsg)

                        // Local items are removed by their big icon path within the current group.
                        selectedFilters.forEach {
                            EaseRealmHelper.deleteEmojiconItemFromGroup(exprGroupId, it.bigIconPath)
                        }

                        selectedFilters.clear()
                        // Both lists are cleared so that the following changeRelatedActions sees
                        // an empty adapter selection.
                        delExprsItemsAdapter.selectedFilters.clear()

                        changeRelatedActions()

                        // Unchecks "all" without the listener, since the selection is already
                        // empty.
                        chooseAllWithoutNotify(false)

                        querySomeEmojiconItems()

                        // Tells other listeners on the bus that emoji items were deleted.
                        BusProvider.getInstance().post(IMBusEvent.DEL_EXPRS_ACTION())
                    }

                    override fun dealError(apiError: APIError) {
                        // The base handler runs first, then the loading indicator shown in
                        // doOnSubscribe is hidden.
                        super.dealError(apiError)
                        UIHelper.hideLoading()
                    }
                })
    }

    override fun setupActivityComponent(appComponent: AppComponent) {

    }
}
