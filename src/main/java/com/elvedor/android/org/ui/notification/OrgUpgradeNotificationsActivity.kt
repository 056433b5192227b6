/*
 * Lists upgrade notifications page by page on a recycler view, with pull-to-refresh and load-more.
 * Both gestures go through syncUpgradeNotifications, which requests the page held in pageNum. Page
 * 1 replaces the adapter data and later pages are appended. Opening the screen first asks the IM
 * service to clear its upgrade notification, then loads page 1 with the refresh spinner showing.
 * Tapping a row opens the detail screen with that row's id.
 */
package com.elvedor.android.org.ui.notification

import com.elvedor.android.commonsdk.arouter.ARouterPathConstants
import com.alibaba.android.arouter.facade.annotation.Route
import android.content.Context
import android.content.Intent
import android.view.View
import androidx.lifecycle.Lifecycle
import com.alibaba.android.arouter.launcher.ARouter
import com.elvedor.android.commonres.aidl.IMServiceAIDL
import com.elvedor.android.commonres.helper.onClick
import com.elvedor.android.commonres.ui.BaseMVPActivity
import com.elvedor.android.commonsdk.api.APIError
import com.elvedor.android.commonsdk.api.APIPageableResponseListData
import com.elvedor.android.commonsdk.api.ApiObserver
import com.elvedor.android.commonsdk.api.GlobalErrorProcessor
import com.elvedor.android.commonsdk.helper.openActivity
import com.elvedor.android.org.R
import com.elvedor.android.org.api.OrgService
import com.elvedor.android.org.entity.OrgUpgradeNotification
import io.galvafen.library.mvp.http.RxSchedulers
import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent
import io.galvafen.library.mvp.util.RxLifecycleUtils
import io.library.android.adapter.LQRAdapterForRecyclerView
import io.library.android.adapter.LQRViewHolderForRecyclerView
import io.library.android.recyclerview.LQRRecyclerView
import kotlinx.android.synthetic.main.org_activity_upgrade_notifications.*

@Route(path = ARouterPathConstants.PATH_UPGRADE_NOTIFICATION)
class OrgUpgradeNotificationsActivity: BaseMVPActivity<IPresenter>() {
    // Created in initView, which must run before any response reaches success.
    lateinit var upgradeNotificationAdapter: UpgradeNotificationAdapter
    // The page the next request asks for. Refresh resets it to 1, load-more increments it, and
    // each response compares its own page against it to drop stale results.
    var pageNum = 1
    override fun getLayoutResourceId(): Int {
        return R.layout.org_activity_upgrade_notifications

    }

    override fun initListener() {
        swipe_upgrade_notifications.setOnRefreshListener {
            pageNum = 1
            syncUpgradeNotifications(false, false)
        }


        rv_upgrade_notifications.setLoadingListener(object : LQRRecyclerView.LoadingListener {
            override fun onLoadMore() {
                // Load-more is ignored while a refresh is running, so pageNum is not advanced past
                // a page 1 that is still loading.
                if (swipe_upgrade_notifications.isRefreshing) {
                    return
                }

                pageNum++
                syncUpgradeNotifications(false, true)
            }
        })



    }

    override fun setupActivityComponent(appComponent: AppComponent) {

    }

    override fun initData() {
        (ARouter.getInstance().build("/iIM/ServiceIMPL").navigation() as? IMServiceAIDL)?.clearUpgradeNotification()
        syncUpgradeNotifications(true, false)
    }

    override fun initView() {
        upgradeNotificationAdapter = UpgradeNotificationAdapter(this@OrgUpgradeNotificationsActivity, mutableListOf())
        // The loading footer is attached before the wrapping headerAndFooterAdapter is set on the
        // list.
        rv_upgrade_notifications.initLoadingFooterView(upgradeNotificationAdapter)
        rv_upgrade_notifications.setAdapter(upgradeNotificationAdapter.headerAndFooterAdapter)
    }

    private fun syncUpgradeNotifications(showLoading: Boolean, loadMore: Boolean) {
        if (showLoading) {
            swipe_upgrade_notifications.isRefreshing = true
        }
        if (loadMore) {
            rv_upgrade_notifications.loadMoreDoing()
        }
        // Load-more is enabled again on every request, so a list already marked with noMoreData
        // can page further after a refresh.
        rv_upgrade_notifications.setLoadingMoreEnabled(true)
        // Captures the page this request is for. For example, load-more sets pageNum to 3 and a
        // refresh then resets it to 1; when the page-3 response arrives, 3 != 1, so it is
        // discarded.
        val requestPage = pageNum
        OrgService.orgServiceAPI
                .issueGetUpgradeNotifications(pageNum)
                .compose(RxSchedulers.networkRequest())
                .compose(GlobalErrorProcessor.processGlobalError(true))
                .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(object : ApiObserver<APIPageableResponseListData<OrgUpgradeNotification>>() {
                    override fun success(apiResponse: APIPageableResponseListData<OrgUpgradeNotification>) {
                        if (loadMore) {
                            // The footer is reset before the stale check, so a discarded load-more
                            // does not leave it spinning.
                            rv_upgrade_notifications.loadMoreDone()
                        }
                        if (requestPage != pageNum) return

                        if (pageNum == 1) {
                            if (apiResponse.isEmptyData) {
                                showEmptyView()
                            } else
                                upgradeNotificationAdapter.setData(apiResponse.pageableData)
                        } else {
                            // Later pages are appended only when the response reports more data.
                            if (apiResponse.hasMoreData) {
                                upgradeNotificationAdapter.addMoreData(apiResponse.pageableData)
                            }
                        }


                        // Marks the footer as finished until the next request re-enables
                        // load-more.
                        if (apiResponse.isLastPage) {
                            rv_upgrade_notifications.noMoreData()
                        }
                        swipe_upgrade_notifications.isRefreshing = false
                    }


                    override fun dealError(apiError: APIError) {
                        super.dealError(apiError)
                        swipe_upgrade_notifications.isRefreshing = false
                        // Checks the current pageNum, not requestPage.
                        if (pageNum == 1) {
                            showEmptyView()
                        }
                        if (loadMore) {
                            // The retry leaves pageNum unchanged, so the same page is requested
                            // again.
                            rv_upgrade_notifications.loadMoreError(View.OnClickListener { syncUpgradeNotifications(false, true) })
                        }
                    }
                }
                )
    }

    private fun showEmptyView() {

    }

    inner class UpgradeNotificationAdapter(context: Context, data: MutableList<OrgUpgradeNotification>) : LQRAdapterForRecyclerView<OrgUpgradeNotification>(context, data, R.layout.org_rv_item_upgrade_notification) {
        /**
         * Null fields show as empty text. The row click passes item.id as the "version_id" extra
         * that the detail screen reads.
         */
        override fun convert(helper: LQRViewHolderForRecyclerView, item: OrgUpgradeNotification, position: Int) {
            helper.setText(R.id.tv_time, item.create_time ?: "").setText(R.id.tv_notify_title, item.notify_title
                    ?: "").setText(R.id.tv_notify_content, item.notify_content ?: "")

            helper.itemView.onClick {
                openActivity(Intent(helper.context, OrgUpgradeNotificationDetailActivity::class.java).putExtra("version_id", item.id))
            }

        }
    }
}
