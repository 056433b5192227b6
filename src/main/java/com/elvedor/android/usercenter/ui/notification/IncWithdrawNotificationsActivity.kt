/*
 * Shows a paged, pull-to-refresh list of withdrawal notifications fetched from IncService.
 * initView wires the adapter into the load-more list, and initListener hooks pull-to-refresh (back
 * to page 1) and load-more (next page). initData clears pending withdraw notifications through an
 * IMServiceAIDL reached by route, then loads page 1. Every load goes through
 * syncWithdrawNotifications, which shares pageNum with the listeners and drops responses for a
 * page that is no longer current. The inner adapter turns each IncWithdrawNotification's type and
 * status codes into row text.
 */
package com.elvedor.android.usercenter.ui.notification

import android.content.Context
import android.view.View
import androidx.lifecycle.Lifecycle
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.elvedor.android.commonres.aidl.IMServiceAIDL
import com.elvedor.android.commonres.ui.BaseMVPActivity
import com.elvedor.android.commonres.widget.FixedSwipeRefreshLayout
import com.elvedor.android.commonres.widget.LoadMoreLQRRecyclerView
import com.elvedor.android.commonsdk.arouter.ARouterPathConstants
import com.elvedor.android.commonsdk.api.APIError
import com.elvedor.android.commonsdk.api.APIPageableResponseListData
import com.elvedor.android.commonsdk.api.ApiObserver
import com.elvedor.android.commonsdk.api.GlobalErrorProcessor
import com.elvedor.android.usercenter.R
import com.elvedor.android.usercenter.api.IncService
import com.elvedor.android.usercenter.entity.IncWithdrawNotification
import io.galvafen.library.mvp.http.RxSchedulers
import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent
import io.galvafen.library.mvp.util.RxLifecycleUtils
import io.library.android.adapter.LQRAdapterForRecyclerView
import io.library.android.adapter.LQRViewHolderForRecyclerView
import io.library.android.recyclerview.LQRRecyclerView

@Route(path = ARouterPathConstants.PATH_INC_WITHDRAW_NOTIFICATION)
class IncWithdrawNotificationsActivity : BaseMVPActivity<IPresenter>() {

    private lateinit var withdrawNotificationAdapter: WithdrawNotificationAdapter
    /**
     * One-based page that the list is currently on; the listeners set or advance it before each
     * request, and response handling compares against it.
     */
    private var pageNum = 1

    override fun getLayoutResourceId(): Int {
        return R.layout.inc_activity_withdraw_notifications
    }

    override fun setupActivityComponent(appComponent: AppComponent) {

    }

    override fun initView() {
        withdrawNotificationAdapter = WithdrawNotificationAdapter(this)
        findViewById<LoadMoreLQRRecyclerView>(R.id.rv_isp_notifications).run {
            initLoadingFooterView(withdrawNotificationAdapter)
            // The list is given the adapter's header-and-footer wrapper rather than the adapter
            // itself, so the loading footer set up on the line above is shown.
            setAdapter(withdrawNotificationAdapter.headerAndFooterAdapter)
        }
    }

    override fun initListener() {
        findViewById<FixedSwipeRefreshLayout>(R.id.swipe_isp_notifications).setOnRefreshListener {
            pageNum = 1
            syncWithdrawNotifications(false, false)
        }
        findViewById<LoadMoreLQRRecyclerView>(R.id.rv_isp_notifications).setLoadingListener(object : LQRRecyclerView.LoadingListener {
            override fun onLoadMore() {
                // Load-more is ignored during a refresh, so pageNum is not advanced while page 1
                // is being reloaded.
                if (findViewById<FixedSwipeRefreshLayout>(R.id.swipe_isp_notifications).isRefreshing) {
                    return
                }
                pageNum++
                syncWithdrawNotifications(false, true)
            }
        })
    }

    /**
     * If the routed object is not an IMServiceAIDL, the safe cast yields null and the clear is
     * skipped, but page 1 still loads with the refresh spinner shown.
     */
    override fun initData() {
        (ARouter.getInstance().build("/iIM/ServiceIMPL").navigation() as? IMServiceAIDL)?.clearWithdrawNotification()
        syncWithdrawNotifications(true, false)
    }

    private fun syncWithdrawNotifications(showLoading: Boolean, loadMore: Boolean) {
        if (showLoading) {
            findViewById<FixedSwipeRefreshLayout>(R.id.swipe_isp_notifications).isRefreshing = true
        }
        if (loadMore) {
            findViewById<LoadMoreLQRRecyclerView>(R.id.rv_isp_notifications).loadMoreDoing()
        }
        // Load-more is re-enabled on every request, so a list marked as having no more data can
        // page again after a refresh.
        findViewById<LoadMoreLQRRecyclerView>(R.id.rv_isp_notifications).setLoadingMoreEnabled(true)
        // The page is captured at call time so the callbacks can tell whether a refresh or another
        // load changed pageNum while this request was running.
        val requestPage = pageNum
        IncService.incServiceAPI.issueGetWithdrawNotifications(requestPage)
            .compose(RxSchedulers.networkRequest())
            .compose<APIPageableResponseListData<IncWithdrawNotification>>(GlobalErrorProcessor.processGlobalError<APIPageableResponseListData<IncWithdrawNotification>>(true))
            .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(object : ApiObserver<APIPageableResponseListData<IncWithdrawNotification>>() {
                override fun success(apiResponse: APIPageableResponseListData<IncWithdrawNotification>) {
                    if (loadMore) {
                        // The load-more footer is reset before the staleness check, so it stops
                        // spinning even when the response is then discarded.
                        findViewById<LoadMoreLQRRecyclerView>(R.id.rv_isp_notifications).loadMoreDone()
                    }
                    // Example: pages 1 and 2 are shown, load-more requests page 3, then a refresh
                    // sets pageNum to 1; the page 3 response arrives with requestPage 3 and
                    // pageNum 1 and is ignored.
                    if (requestPage != pageNum) return
                    if (requestPage == 1) {
                        if (apiResponse.isEmptyData) {
                            showEmptyView()
                        } else {
                            // Page 1 replaces the adapter's whole list instead of appending, which
                            // is what makes a refresh start over.
                            withdrawNotificationAdapter.data = apiResponse.pageableData
                        }
                    } else {
                        if (apiResponse.hasMoreData) {
                            // Later pages are appended only when the response reports hasMoreData.
                            withdrawNotificationAdapter.addMoreData(apiResponse.pageableData)
                        }
                    }
                    // The footer is switched to its no-more-data state, which holds until the next
                    // request re-enables loading.
                    if (apiResponse.isLastPage) {
                        findViewById<LoadMoreLQRRecyclerView>(R.id.rv_isp_notifications).noMoreData()
                    }
                    findViewById<FixedSwipeRefreshLayout>(R.id.swipe_isp_notifications).isRefreshing = false
                }

                override fun dealError(apiError: APIError) {
                    super.dealError(apiError)
                    findViewById<FixedSwipeRefreshLayout>(R.id.swipe_isp_notifications).isRefreshing = false
                    // This tests the shared pageNum rather than requestPage, so the empty view is
                    // only requested when the list is on page 1 at the time of the failure.
                    if (pageNum == 1) {
                        showEmptyView()
                    }
                    if (loadMore) {
                        // The retry does not advance pageNum; for example, if page 3 fails,
                        // tapping the footer requests page 3 again.
                        findViewById<LoadMoreLQRRecyclerView>(R.id.rv_isp_notifications).loadMoreError(View.OnClickListener {
                            syncWithdrawNotifications(false, loadMore = true)
                        })
                    }
                }
            })
    }

    private fun showEmptyView() {

    }

    /**
     * Declared inner, so each adapter holds a reference to its activity; it starts with an empty
     * mutable list.
     */
    inner class WithdrawNotificationAdapter(context: Context) :
        LQRAdapterForRecyclerView<IncWithdrawNotification>(context, mutableListOf(), R.layout.inc_rv_item_withdraw_notification) {

        /**
         * Type "1" and "2" map to fixed method labels and any other type maps to an empty label.
         * Status "2" and "3" fill the title, a formatted content line with the method label and
         * amount, and the time, using an empty time when create_time is null. Status "3" also
         * appends item.remark on a second line. Any other status blanks all three views, so a
         * recycled row keeps no old text.
         */
        override fun convert(helper: LQRViewHolderForRecyclerView, item: IncWithdrawNotification, position: Int) {
            val methodLabel: String = if (item.type == "1") {
                "支付宝"
            } else if (item.type == "2") {
                "微信"
            } else {
                ""
            }
            if (item.status == "2") {
                helper
                    .setText(R.id.tv_notify_title, "提现成功")
                    .setText(R.id.tv_notify_content, String.format("方式：%s，金额：%s元，状态：提现成功！", methodLabel, item.amount))
                    .setText(R.id.tv_time, item.create_time ?: "")
            } else if (item.status == "3") {
                helper
                    .setText(R.id.tv_notify_title, "提现失败")
                    .setText(R.id.tv_notify_content, String.format("方式：%s，金额：%s元，状态：提现失败！\n备注：%s", methodLabel, item.amount, item.remark))
                    .setText(R.id.tv_time, item.create_time ?: "")
            } else {
                helper
                    .setText(R.id.tv_notify_title, "")
                    .setText(R.id.tv_notify_content, "")
                    .setText(R.id.tv_time, "")
            }
        }
    }
}
