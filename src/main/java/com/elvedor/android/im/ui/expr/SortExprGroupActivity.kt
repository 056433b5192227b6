/*
 * Shows the locally stored emoticon groups in a list the user can reorder by long-press drag, and
 * uploads the new order once confirmed. initView fills both mSourceList and the adapter from the
 * local database. Each drag swaps the sortIds of the two rows as well as their places, then
 * checkItemsSortChanged enables the toolbar's right button only while the order differs from the
 * loaded one. Tapping that button asks for confirmation and calls sortExprGroups, which sends
 * every group's id and sortId to the server. On success it writes the list back locally and posts
 * a bus event.
 */
package com.elvedor.android.im.ui.expr

import com.alibaba.android.arouter.facade.annotation.Route
import com.elvedor.android.commonsdk.arouter.ARouterPathConstants
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elvedor.android.commonres.ui.BaseMVPActivity
import com.elvedor.android.commonres.ui.dialog.CommonActionsDialog
import com.elvedor.android.commonres.util.UIHelper
import com.elvedor.android.commonres.widget.CommonItemDecoration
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
import io.galvafen.library.klog.KLog
import io.galvafen.library.mvp.http.RxSchedulers
import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent
import io.galvafen.library.mvp.util.RxLifecycleUtils
import io.galvafen.library.mvp.util.UIUtils
import io.galvafen.library.mvp.util.ToastHelper
import io.library.android.recyclerview.touch.OnItemMoveListener
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.im_activity_sort_expr_group.*
import java.util.Collections

/**
 * the page for sorting expression groups
 */
@Route(path = ARouterPathConstants.PATH_IM_SORT_EXPR_GROUP)
class SortExprGroupActivity : BaseMVPActivity<IPresenter>() {

    /**
     * Set only by checkItemsSortChanged, which also mirrors it into the toolbar button's enabled
     * state.
     */
    private var sortChanged: Boolean = false //if the current sort order is different from the loaded one

    private lateinit var sortExprGroupAdapter: SortExprGroupAdapter

    /**
     * Baseline for checkItemsSortChanged; refilled only when the database query returns.
     */
    private val mSourceList: MutableList<EaseEmojiconGroup> = mutableListOf() //the groups as loaded from the local database


    override fun getLayoutResourceId(): Int {
        return R.layout.im_activity_sort_expr_group
    }

    override fun setupActivityComponent(appComponent: AppComponent) {

    }

    override fun initView() {
        // The button starts disabled, since nothing has been moved yet.
        getSmartToolBar()?.tvToolbarRightBtn?.isEnabled = false

        rvSortExprGroup.layoutManager = LinearLayoutManager(this@SortExprGroupActivity)
        rvSortExprGroup.addItemDecoration(CommonItemDecoration(RecyclerView.VERTICAL,
                UIUtils.dip2Px(5), UIUtils.getColor(R.color.common_bg_content), null))

        sortExprGroupAdapter = SortExprGroupAdapter(this@SortExprGroupActivity, mutableListOf())
        rvSortExprGroup.adapter = sortExprGroupAdapter

        // The adapter starts empty, and both lists are filled here from the same query result.
        EaseRealmHelper.queryAllEmojiconGroups { result ->
            mSourceList.clear()
            mSourceList.addAll(result.toList())
            sortExprGroupAdapter.setData(result)
        }
    }

    override fun initListener() {
        getSmartToolBar()?.setRightTextClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                CommonActionsDialog
                        .generate {
                            setContent("确定使用已有排序吗？")
                            setCancelBtnLabel(UIUtils.getString(R.string.common_cancel))
                            // The upload runs only from the dialog's confirm button; cancelling
                            // leaves the list and the database as they are.
                            setConfirmBtnLabel(UIUtils.getString(R.string.common_ok)) { sortExprGroups() }
                            create()
                        }
                        .show(supportFragmentManager, "")
            }

        })
        rvSortExprGroup.setItemViewSwipeEnabled(false)
        // Swipe is off and drag is on, so onItemMove is the only way the order changes, and
        // onItemDismiss has nothing to handle.
        rvSortExprGroup.setLongPressDragEnabled(true)
        rvSortExprGroup.setOnItemMoveListener(object : OnItemMoveListener {
            override fun onItemMove(srcHolder: RecyclerView.ViewHolder, targetHolder: RecyclerView.ViewHolder): Boolean {
                val fromPosition = srcHolder.adapterPosition
                val toPosition = targetHolder.adapterPosition

                // Rows trade sortIds before they trade places, so sortIds stay in position order.
                // Example: [A(1), B(2)], dragging 0 to 1, gives A sortId 2 and B sortId 1, and the
                // swap yields [B(1), A(2)].
                val fromSortId = sortExprGroupAdapter.data[fromPosition].sortId
                val targetSortId = sortExprGroupAdapter.data[toPosition].sortId
                sortExprGroupAdapter.data[fromPosition].sortId = targetSortId
                sortExprGroupAdapter.data[toPosition].sortId = fromSortId

                Collections.swap(sortExprGroupAdapter.data, fromPosition, toPosition)
                sortExprGroupAdapter.notifyItemMoved(fromPosition, toPosition)

                // Runs after every single step of a drag, so dragging a row back to its start
                // turns the button off again.
                checkItemsSortChanged()
                return true
            }

            override fun onItemDismiss(srcHolder: RecyclerView.ViewHolder) {

            }

        })
    }

    override fun initData() {

    }

    /**
     * check if the sort of the list is changed
     */
    private fun checkItemsSortChanged() {
        // Compares the comma-joined sortId sequences of the loaded list and the current adapter
        // list.
        val sourceIds = mSourceList.map { it.sortId }.joinToString()
        val targetIds = sortExprGroupAdapter.data.map { it.sortId }.joinToString()
        sortChanged = sourceIds != targetIds

        getSmartToolBar()?.tvToolbarRightBtn?.isEnabled = sortChanged
    }

    fun sortExprGroups() {
        val list = sortExprGroupAdapter.data
        KLog.d("iQmi_Log", "the new sorted list : $list")
        // Each entry is a one-pair map from the group id as a string to its sortId. The body is
        // type "2" plus this list, in the current display order.
        val arrayList = mutableListOf<Map<String, Int>>()
        for (g in list) {
            arrayList.add(mapOf(g.id.toString() to g.sortId))
        }
        val body = APIDataHelper.generateRequestBody(mapOf(
                "type" to "2",
                "sorts" to arrayList
        ))
        // Loading is shown on subscribe and hidden in both success and dealError. The subscription
        // ends at ON_DESTROY.
        IMService.imServiceAPI.issueSortExprGroup(body)
                .compose(RxSchedulers.networkRequest())
                .compose(GlobalErrorProcessor.processGlobalError<APIResponse>(true))
                .doOnSubscribe { UIHelper.showLoading(this@SortExprGroupActivity) }
                .subscribeOn(AndroidSchedulers.mainThread())
                .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(object : ApiObserver<APIResponse>() {
                    override fun success(t: APIResponse) {
                        UIHelper.hideLoading()
                        ToastHelper.toastMessage(t.serverErrorMsg)
                        // Saves the sortIds that the drags already set on these objects, and only
                        // after the server accepts them.
                        EaseRealmHelper.updateEmojiconGroup(list)
                        BusProvider.getInstance().post(IMBusEvent.SORT_EXPR_GROUP_ACION())
                    }

                    // The base class handles the error first, then the loading indicator is
                    // hidden. Local data stays unchanged.
                    override fun dealError(t: APIError) {
                        super.dealError(t)
                        UIHelper.hideLoading()
                    }
                })
    }

}
