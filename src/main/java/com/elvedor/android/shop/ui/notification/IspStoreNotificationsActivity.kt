/*
 * Shows a paginated list of shop notifications in a swipe-to-refresh list. On start, initData asks
 * the IM service, found through ARouter, to clear its pending shop notification, then loads page 1
 * with the refresh spinner shown. Pull-to-refresh resets pageNum to 1, and reaching the list end
 * increments it unless a refresh is running. Both paths call syncStoreNotifications, which fetches
 * that page, ignores replies whose page no longer matches pageNum, and replaces or appends the
 * adapter's data. The inner adapter turns each notification's type code into a title and opens the
 * commodity detail screen for its product when tapped.
 */
package com.elvedor.android.shop.ui.notification

import android.content.Context
import android.content.Intent
import android.view.View

import androidx.lifecycle.Lifecycle

import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.elvedor.android.commonres.aidl.IMServiceAIDL
import com.elvedor.android.commonres.helper.onClick
import com.elvedor.android.commonres.ui.BaseMVPActivity
import com.elvedor.android.commonsdk.api.APIError
import com.elvedor.android.commonsdk.api.APIPageableResponseListData
import com.elvedor.android.commonsdk.api.ApiObserver
import com.elvedor.android.commonsdk.api.GlobalErrorProcessor
import com.elvedor.android.commonsdk.arouter.ARouterPathConstants
import com.elvedor.android.commonsdk.helper.openActivity
import com.elvedor.android.shop.R
import com.elvedor.android.shop.api.IspService
import com.elvedor.android.shop.entity.IspCommodityNotification
import com.elvedor.android.shop.ui.IspCommodityDetailInfoActivity

import io.galvafen.library.mvp.http.RxSchedulers
import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent
import io.galvafen.library.mvp.util.RxLifecycleUtils
import io.library.android.adapter.LQRAdapterForRecyclerView
import io.library.android.adapter.LQRViewHolderForRecyclerView
import io.library.android.recyclerview.LQRRecyclerView

import kotlinx.android.synthetic.main.isp_activity_store_notifications.*

@Route(path = ARouterPathConstants.PATH_ISP_STORE_NOTIFICATION)
class IspStoreNotificationsActivity : BaseMVPActivity<IPresenter>() {

    // Page the next request targets. Refresh resets it, load-more increments it, and the success
    // handler compares against it to drop stale replies.
    private var pageNum = 1
    private lateinit var ispNotificationAdapter: IspNotificationAdapter

    override fun getLayoutResourceId(): Int = R.layout.isp_activity_store_notifications

    override fun initView() {
        ispNotificationAdapter = IspNotificationAdapter(this)
        rv_isp_notifications.initLoadingFooterView(ispNotificationAdapter)
        // The list gets the adapter's header-and-footer wrapper, which holds the loading footer
        // set up on the line before.
        rv_isp_notifications.adapter = ispNotificationAdapter.headerAndFooterAdapter
    }

    override fun initListener() {
        swipe_isp_notifications.setOnRefreshListener(object :
            androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                pageNum = 1
                syncStoreNotifications(showLoading = false, loadMore = false)
            }

        })
        rv_isp_notifications.setLoadingListener(object : LQRRecyclerView.LoadingListener {
            override fun onLoadMore() {
                // Skipping load-more during a refresh keeps pageNum at 1, so the page-1 reply
                // still matches and is not dropped as stale.
                if (swipe_isp_notifications.isRefreshing) {
                    return
                }
                // For example, after page 1 has loaded, reaching the end sets pageNum to 2 and
                // requests page 2.
                pageNum++
                syncStoreNotifications(showLoading = false, loadMore = true)
            }
        })
    }


    override fun initData() {
        // Opening this screen clears the pending shop notification in the IM service
        ARouter.getInstance()
            .build("/iIM/ServiceIMPL")
            .navigation()
            .apply {
                // navigation() returns an untyped object, so the call is made only when the route
                // resolves to an IMServiceAIDL; otherwise nothing is cleared.
                if (this is IMServiceAIDL) {
                    this.clearShopNotification()
                }
            }
        syncStoreNotifications(showLoading = true, loadMore = false)
    }


    private fun syncStoreNotifications(showLoading: Boolean, loadMore: Boolean) {
        if (showLoading) {
            swipe_isp_notifications.isRefreshing = true
        }
        if (loadMore) {
            rv_isp_notifications.loadMoreDoing()
        }
        // Load-more is re-enabled on every request, so a refresh after noMoreData lets scrolling
        // fetch further pages again.
        rv_isp_notifications.setLoadingMoreEnabled(true)

        // The page is captured when the call starts. If page 2 is in flight and a refresh sets
        // pageNum to 1, the page-2 reply has requestedPage 2, which no longer equals 1, so it is
        // ignored.
        val requestedPage = pageNum
        IspService.ispServiceAPI.issueGetIspNotifications(requestedPage)
            .compose(RxSchedulers.networkRequest())
            .compose(GlobalErrorProcessor.processGlobalError(true))
            .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(object :
                ApiObserver<APIPageableResponseListData<IspCommodityNotification>>() {
                override fun success(apiResponse: APIPageableResponseListData<IspCommodityNotification>) {
                    if (loadMore) {
                        // The footer leaves its loading state before the stale check, so this
                        // happens even for discarded replies.
                        rv_isp_notifications.loadMoreDone()
                    }
                    if (requestedPage != pageNum) return
                    // Page 1 replaces the whole list. Later pages are appended only when
                    // hasMoreData is true.
                    if (requestedPage == 1) {
                        if (apiResponse.isEmptyData) {
                            showEmptyView()
                        } else {
                            ispNotificationAdapter.setData(apiResponse.pageableData)
                        }
                    } else {
                        if (apiResponse.hasMoreData) {
                            ispNotificationAdapter.addMoreData(apiResponse.pageableData)
                        }
                    }
                    // On the last page the footer is marked as having no more data. The flag is
                    // cleared by the next request's setLoadingMoreEnabled(true).
                    if (apiResponse.isLastPage) {
                        rv_isp_notifications.noMoreData()
                    }

                    swipe_isp_notifications.isRefreshing = false
                }

                override fun dealError(apiError: APIError) {
                    super.dealError(apiError)
                    swipe_isp_notifications.isRefreshing = false
                    // This checks the current pageNum, not the page that failed.
                    if (pageNum == 1) {
                        showEmptyView()
                    }
                    if (loadMore) {
                        // Retry reuses the unchanged pageNum, so tapping the footer requests the
                        // failed page again rather than the next one.
                        rv_isp_notifications.loadMoreError(View.OnClickListener {
                            syncStoreNotifications(showLoading = false, loadMore = true)
                        })
                    }
                }
            })
    }

    private fun showEmptyView() {

    }

    override fun setupActivityComponent(appComponent: AppComponent) {

    }

    inner class IspNotificationAdapter(context: Context) :
        LQRAdapterForRecyclerView<IspCommodityNotification>(
            context,
            mutableListOf(),
            R.layout.isp_rv_item_store_notification
        ) {

        private var readTextAlpha: Float = .8f

        override fun convert(
            helper: LQRViewHolderForRecyclerView,
            item: IspCommodityNotification,
            position: Int
        ) {
            helper
                .setText(R.id.tv_time, item?.create_time ?: "")
                .setText(R.id.tv_notify_content, item?.postil)

            // Type codes 1, 2 and 3 map to fixed titles. Any other code, or a null type, gives an
            // empty title.
            val typeStr = when (item?.type) {
                1 -> "商店消费通知"
                2 -> "商店上新"
                3 -> "仓库商品到期"
                else -> ""

            }
            helper.setText(R.id.tv_notify_title, typeStr)
            helper.itemView.onClick {
                // The detail screen opens only when both product and its id are non-null. The id
                // is passed as a string extra named "id".
                item?.product?.let {
                    it.id?.let { it1 ->
                        openActivity(
                            Intent(helper.context, IspCommodityDetailInfoActivity::class.java).putExtra("id", it1.toString())
                        )
                    }

                }
            }
        }
    }

}
