/*
 * Lists system notifications page by page in a swipe-to-refresh RecyclerView and opens the detail
 * screen for a tapped item. The pageNum field is the shared cursor: pull-to-refresh resets it to
 * 1, and reaching the list end increments it. syncSystemNotifications then requests that page and
 * either replaces the list (page 1) or appends to it. On start the screen asks the IM service to
 * clear its system-notification state, then loads page 1 with the refresh spinner shown. Each
 * request is stopped when the activity is destroyed.
 */
package com.elvedor.android.org.ui.notification

import com.elvedor.android.commonsdk.arouter.ARouterPathConstants
import com.alibaba.android.arouter.facade.annotation.Route
import android.content.Context
import android.content.Intent
import androidx.lifecycle.Lifecycle
import com.alibaba.android.arouter.launcher.ARouter
import com.elvedor.android.commonres.aidl.IMServiceAIDL
import com.elvedor.android.commonres.helper.onClick
import com.elvedor.android.commonres.ui.BaseMVPActivity
import com.elvedor.android.commonres.widget.FixedSwipeRefreshLayout
import com.elvedor.android.commonres.widget.LoadMoreLQRRecyclerView
import com.elvedor.android.commonsdk.api.APIError
import com.elvedor.android.commonsdk.api.APIPageableResponseListData
import com.elvedor.android.commonsdk.api.ApiObserver
import com.elvedor.android.commonsdk.api.GlobalErrorProcessor
import com.elvedor.android.commonsdk.helper.openActivity
import com.elvedor.android.org.R
import com.elvedor.android.org.api.OrgService
import com.elvedor.android.org.entity.OrgSystemNotification
import io.galvafen.library.mvp.http.RxSchedulers
import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent
import io.galvafen.library.mvp.util.RxLifecycleUtils
import io.library.android.adapter.LQRAdapterForRecyclerView
import io.library.android.adapter.LQRViewHolderForRecyclerView
import io.library.android.recyclerview.LQRRecyclerView

@Route(path = ARouterPathConstants.PATH_SYSTEM_NOTIFICATION)
class OrgSystemNotificationsActivity : BaseMVPActivity<IPresenter>() {
    override fun setupActivityComponent(appComponent: AppComponent) {

    }

    private lateinit var systemNotificationAdapter: SystemNotificationAdapter

    /**
     * 1-based page of the latest request; response callbacks compare against it to drop stale
     * results.
     */
    private var pageNum = 1

    override fun getLayoutResourceId() = R.layout.org_activity_system_notifications

    override fun initView() {
        systemNotificationAdapter = SystemNotificationAdapter(this, mutableListOf())
        // The loading footer is attached to the adapter first. The RecyclerView is then given the
        // adapter's header/footer wrapper rather than the plain adapter.
        findViewById<LoadMoreLQRRecyclerView>(R.id.rv_sys_notifications).initLoadingFooterView(systemNotificationAdapter)
        findViewById<LoadMoreLQRRecyclerView>(R.id.rv_sys_notifications).adapter = systemNotificationAdapter.headerAndFooterAdapter

    }


    override fun initListener() {
        findViewById<FixedSwipeRefreshLayout>(R.id.swipe_sys_notifications).setOnRefreshListener {
            pageNum = 1
            syncSystemNotifications(false, false)
        }

        findViewById<LoadMoreLQRRecyclerView>(R.id.rv_sys_notifications).setLoadingListener(object : LQRRecyclerView.LoadingListener {
            override fun onLoadMore() {
                // A page load requested while a refresh is running is ignored, so the two requests
                // do not both move pageNum.
                if (findViewById<FixedSwipeRefreshLayout>(R.id.swipe_sys_notifications).isRefreshing) return

                pageNum++
                syncSystemNotifications(false, true)
            }
        })

    }

    override fun initData() {

        // The as? cast yields null if the routed object is not an IMServiceAIDL. In that case
        // clearing is skipped and loading still proceeds.
        val service = ARouter.getInstance().build("/iIM/ServiceIMPL").navigation()
        (service as? IMServiceAIDL)?.clearSystemNotification()

        syncSystemNotifications(true, false)
    }

    fun syncSystemNotifications(showLoading: Boolean, loadMore: Boolean) {
        if (showLoading)
            findViewById<FixedSwipeRefreshLayout>(R.id.swipe_sys_notifications).isRefreshing = true
        if (loadMore) findViewById<LoadMoreLQRRecyclerView>(R.id.rv_sys_notifications).loadMoreDoing()

        // Load-more is enabled before every request, whatever an earlier isLastPage response did
        // to this view.
        findViewById<LoadMoreLQRRecyclerView>(R.id.rv_sys_notifications).setLoadingMoreEnabled(true)

        // Captured so the callback can tell whether pageNum moved while the request was in flight.
        val requestedPage = pageNum
        OrgService.orgServiceAPI
            .issueGetSystemNotifications(requestedPage)
            .compose(RxSchedulers.networkRequest())
            .compose(GlobalErrorProcessor.processGlobalError(true))
            .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(object : ApiObserver<APIPageableResponseListData<OrgSystemNotification>>() {
                override fun success(apiResponse: APIPageableResponseListData<OrgSystemNotification>) {

                    if (loadMore) findViewById<LoadMoreLQRRecyclerView>(R.id.rv_sys_notifications).loadMoreDone()
                    // Example: page 3 is requested, then the user refreshes so pageNum becomes 1.
                    // The page-3 result finds 3 != 1 and is dropped, though the footer above is
                    // still cleared first.
                    if (requestedPage != pageNum) return

                    if (pageNum == 1) {
                        if (apiResponse.isEmptyData) {
                            showEmptyView()
                        } else {
                            systemNotificationAdapter.setData(apiResponse.pageableData)
                        }

                    } else {

                        // Later pages are appended only when the response reports more data;
                        // otherwise the list is left unchanged.
                        if (apiResponse.hasMoreData) {
                            systemNotificationAdapter.addMoreData(apiResponse.pageableData)
                        }
                    }

                    // Checked for every page, including the first, so a single-page result also
                    // shows the no-more-data footer.
                    if (apiResponse.isLastPage) {
                        findViewById<LoadMoreLQRRecyclerView>(R.id.rv_sys_notifications).noMoreData()
                    }

                    findViewById<FixedSwipeRefreshLayout>(R.id.swipe_sys_notifications).isRefreshing = false
                }

                override fun dealError(apiError: APIError) {
                    super.dealError(apiError)
                    findViewById<FixedSwipeRefreshLayout>(R.id.swipe_sys_notifications).isRefreshing = false

                    // pageNum is not rolled back on failure, so the retry offered by the footer
                    // requests the same page again. A failed first page shows the empty view.
                    if (pageNum == 1) showEmptyView()
                    if (loadMore) findViewById<LoadMoreLQRRecyclerView>(R.id.rv_sys_notifications).loadMoreError({
                        syncSystemNotifications(false, true)
                    })
                }
            })
    }


    fun showEmptyView() {


    }

    inner class SystemNotificationAdapter(context: Context, data: MutableList<OrgSystemNotification>) : LQRAdapterForRecyclerView<OrgSystemNotification>(context, data, com.elvedor.android.org.R.layout.org_rv_item_system_notification) {

        /**
         * Null fields are shown as empty strings. Tapping a row passes the item's id as the
         * office_id extra that the detail activity reads.
         */
        override fun convert(helper: LQRViewHolderForRecyclerView, item: OrgSystemNotification, position: Int) {
            helper.setText(com.elvedor.android.org.R.id.tv_time, item.create_time
                    ?: "")
                .setText(com.elvedor.android.org.R.id.tv_notify_title, item.notify_title
                    ?: "")
                .setText(com.elvedor.android.org.R.id.tv_notify_content, item.notify_content
                    ?: "")

            helper.itemView.onClick {
                openActivity(Intent(helper.context, OrgSysNotificationDetailActivity::class.java)
                    .putExtra("office_id", item.id))
            }
        }
    }
}
