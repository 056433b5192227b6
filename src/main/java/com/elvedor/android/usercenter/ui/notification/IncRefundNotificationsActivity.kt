/*
 * Shows a paged list of refund notifications, pulling pages from IncService as the user refreshes
 * or scrolls to the end. On start, initData asks a service found through ARouter to clear refund
 * notifications, then loads page 1 with the spinner shown. Pull-to-refresh resets pageNum to 1,
 * and load-more increments it. Both paths go through syncRefundNotifications, which records the
 * page it asked for and ignores any response whose page no longer matches pageNum.
 */
package com.elvedor.android.usercenter.ui.notification

import android.content.Context
import androidx.lifecycle.Lifecycle
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.elvedor.android.commonres.aidl.IMServiceAIDL
import com.elvedor.android.commonres.ui.BaseMVPActivity
import com.elvedor.android.commonres.widget.LoadMoreLQRRecyclerView
import com.elvedor.android.commonsdk.arouter.ARouterPathConstants
import com.elvedor.android.commonsdk.api.APIError
import com.elvedor.android.commonsdk.api.APIPageableResponseListData
import com.elvedor.android.commonsdk.api.ApiObserver
import com.elvedor.android.commonsdk.api.GlobalErrorProcessor
import com.elvedor.android.usercenter.R
import com.elvedor.android.usercenter.api.IncService
import com.elvedor.android.usercenter.entity.IncRefundNotification
import io.galvafen.library.mvp.http.RxSchedulers
import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent
import io.galvafen.library.mvp.util.RxLifecycleUtils
import io.library.android.adapter.LQRAdapterForRecyclerView
import io.library.android.adapter.LQRViewHolderForRecyclerView
import io.library.android.recyclerview.LQRRecyclerView
import kotlinx.android.synthetic.main.inc_activity_refund_notifications.*

/**
 * 红包退款通知列表
 */
@Route(path = ARouterPathConstants.PATH_INC_REFUND_NOTIFICATION)
class IncRefundNotificationsActivity : BaseMVPActivity<IPresenter>() {

    // Next page to request, starting at 1. Each request copies it, so a later change marks the
    // earlier response as stale.
    private var pageNum = 1
    private lateinit var refundNotificationAdapter: RefundNotificationAdapter

    // Starts with an empty mutable list. Rows come only from setData on page 1 and addMoreData on
    // later pages.
    inner class RefundNotificationAdapter(
        context: Context
    ) : LQRAdapterForRecyclerView<IncRefundNotification>(
        context,
        emptyList<IncRefundNotification>().toMutableList(),
        R.layout.inc_rv_item_refund_notification
    ) {

        override fun convert(
            helper: LQRViewHolderForRecyclerView,
            item: IncRefundNotification,
            position: Int
        ) {
            // The title is fixed text for every row. A null remark or create_time shows as an
            // empty string.
            helper.setText(R.id.tv_notify_title, "红包退款通知")
                .setText(R.id.tv_notify_content, item.remark ?: "")
                .setText(R.id.tv_time, item.create_time ?: "")
        }
    }

    override fun getLayoutResourceId(): Int = R.layout.inc_activity_refund_notifications

    override fun initView() {
        // Must be assigned before initListener or any sync runs, because the field is lateinit and
        // the listeners and callbacks read it.
        refundNotificationAdapter = RefundNotificationAdapter(
            context = this@IncRefundNotificationsActivity
        )
        findViewById<LoadMoreLQRRecyclerView>(R.id.rv_isp_notifications).apply {
            // The loading footer is bound to this adapter, and the recycler is given the
            // header-and-footer wrapper rather than the raw adapter.
            initLoadingFooterView(refundNotificationAdapter)
            adapter = refundNotificationAdapter.headerAndFooterAdapter
        }
    }

    override fun initListener() {
        swipe_isp_notifications.setOnRefreshListener {
            pageNum = 1
            syncRefundNotifications(showLoading = false, loadMore = false)
        }

        rv_isp_notifications.setLoadingListener(object : LQRRecyclerView.LoadingListener {
            override fun onLoadMore() {
                // Skips load-more while page 1 is reloading, so pageNum is not bumped and then
                // overwritten by the refresh.
                if (swipe_isp_notifications.isRefreshing) {
                    return
                }
                pageNum++
                syncRefundNotifications(showLoading = false, loadMore = true)
            }
        })
    }

    override fun initData() {
        // The service is looked up by route path and used only if it implements IMServiceAIDL.
        // Otherwise the clear step is skipped.
        val service = ARouter.getInstance().build("/iIM/ServiceIMPL").navigation()
        (service as? IMServiceAIDL)?.clearRefundNotification()
        syncRefundNotifications(showLoading = true, loadMore = false)
    }

    private fun syncRefundNotifications(showLoading: Boolean, loadMore: Boolean) {
        if (showLoading) {
            swipe_isp_notifications.isRefreshing = true
        }
        if (loadMore) {
            rv_isp_notifications.loadMoreDoing()
        }

        // Re-enabled on every request, so a noMoreData set by an earlier last page is lifted after
        // a refresh.
        rv_isp_notifications.setLoadingMoreEnabled(true)

        // Example: load-more asks for page 2, then a refresh sets pageNum to 1. The page-2 reply
        // has requestPage 2 ≠ 1 and is dropped.
        val requestPage = pageNum
        IncService.incServiceAPI.issueGetRefundNotifications(requestPage)
            .compose(RxSchedulers.networkRequest())
            .compose(GlobalErrorProcessor.processGlobalError(true))
            .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(object : ApiObserver<APIPageableResponseListData<IncRefundNotification>>() {
                override fun success(apiResponse: APIPageableResponseListData<IncRefundNotification>) {
                    // Ends the footer's loading state before the staleness check, so even a
                    // dropped reply clears it.
                    if (loadMore) {
                        rv_isp_notifications.loadMoreDone()
                    }
                    if (requestPage != pageNum) return

                    // Page 1 replaces the whole list. Later pages are appended only when
                    // hasMoreData is true.
                    if (requestPage == 1) {
                        if (apiResponse.isEmptyData) {
                            showEmptyView()
                        } else {
                            refundNotificationAdapter.setData(apiResponse.pageableData)
                        }
                    } else if (apiResponse.hasMoreData) {
                        refundNotificationAdapter.addMoreData(apiResponse.pageableData)
                    }

                    // Marks the footer as finished. It stays that way until the next request
                    // re-enables load-more.
                    if (apiResponse.isLastPage) {
                        rv_isp_notifications.noMoreData()
                    }

                    swipe_isp_notifications.isRefreshing = false
                }

                override fun dealError(apiError: APIError) {
                    super.dealError(apiError)
                    swipe_isp_notifications.isRefreshing = false

                    // Checks the current pageNum, not the page that failed.
                    if (pageNum == 1) {
                        showEmptyView()
                    }

                    if (loadMore) {
                        // The retry asks for the current pageNum again, which was not rolled back.
                        // Example: if page 3 fails, the retry asks for page 3.
                        rv_isp_notifications.loadMoreError {
                            syncRefundNotifications(showLoading = false, loadMore = true)
                        }
                    }
                }
            })
    }

    private fun showEmptyView() {
    }

    override fun setupActivityComponent(appComponent: AppComponent) {}
}
