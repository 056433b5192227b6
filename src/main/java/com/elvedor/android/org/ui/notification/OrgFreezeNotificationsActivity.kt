/*
 * Shows a paged list of organization warning and freeze notifications in a swipe-to-refresh
 * RecyclerView with a load-more footer. On start it calls clearOrgFreezeNotification on the IM
 * service if one is found, then loads page 1. Pull-to-refresh resets pageNum to 1 and load-more
 * increments it; both go through syncOrgFreeNotifications, which replaces or appends adapter data.
 * Requests are disposed at ON_DESTROY. Tapping a freeze row opens a fine-payment dialog, and any
 * activity result reloads page 1.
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
import com.elvedor.android.commonsdk.helper.BundleHelper
import com.elvedor.android.org.R
import com.elvedor.android.org.api.OrgService
import com.elvedor.android.org.entity.OrgFreezeNotification

import io.galvafen.library.mvp.http.RxSchedulers
import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent
import io.galvafen.library.mvp.util.RxLifecycleUtils
import io.library.android.adapter.LQRAdapterForRecyclerView
import io.library.android.adapter.LQRViewHolderForRecyclerView

import kotlinx.android.synthetic.main.org_activity_freeze_notifications.*

@Route(path = ARouterPathConstants.PATH_ORG_FREEZE_NOTIFICATION)
class OrgFreezeNotificationsActivity : BaseMVPActivity<IPresenter>() {
    // One-based number of the page most recently requested; load-more increments it before sending
    // the request, and refresh resets it to 1.
    var pageNum = 1

    override fun getLayoutResourceId(): Int = R.layout.org_activity_freeze_notifications

    override fun initView() {
        orgFreezeNotificationAdapter = OrgFreezeNotificationAdapter(this, mutableListOf())
        rv_org_notifications.initLoadingFooterView(orgFreezeNotificationAdapter)
        rv_org_notifications.adapter = orgFreezeNotificationAdapter.headerAndFooterAdapter
    }

    override fun initListener() {
        swipe_org_notifications.setOnRefreshListener {
            pageNum = 1
            syncOrgFreeNotifications(showLoading = false, loadMore = false)
        }
        rv_org_notifications.setLoadingListener {
            // A load-more is ignored during a refresh, so pageNum is not bumped while page 1 is
            // reloading.
            if (swipe_org_notifications.isRefreshing) return@setLoadingListener
            pageNum++
            syncOrgFreeNotifications(showLoading = false, loadMore = true)
        }
    }

    override fun initData() {
        // The router returns whatever object is registered at this path; the type check skips the
        // call when nothing is registered or the type differs.
        val serviceIMPL = ARouter.getInstance().build("/iIM/ServiceIMPL").navigation()
        if (serviceIMPL is IMServiceAIDL) {
            serviceIMPL.clearOrgFreezeNotification()
        }

        syncOrgFreeNotifications(showLoading = true, loadMore = false)
    }

    // showLoading shows the refresh spinner for loads not started by the user's own swipe;
    // loadMore drives the footer's loading, done and error states.
    fun syncOrgFreeNotifications(showLoading: Boolean, loadMore: Boolean) {
        if (showLoading) {
            swipe_org_notifications.isRefreshing = true
        }

        if (loadMore) rv_org_notifications.loadMoreDoing()
        // Load-more is switched on before every request, including a refresh after an earlier
        // response marked the last page.
        rv_org_notifications.setLoadingMoreEnabled(true)
        // Captures the page this request is for, so success can drop a response that pageNum has
        // since moved past.
        val requestPage = pageNum
        OrgService.orgServiceAPI.issueGetFreezeNotifications(pageNum)
            .compose(RxSchedulers.networkRequest())
            .compose(GlobalErrorProcessor.processGlobalError(true))
            .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(object : ApiObserver<APIPageableResponseListData<OrgFreezeNotification>>() {
                override fun success(apiResponse: APIPageableResponseListData<OrgFreezeNotification>) {
                    if (loadMore) rv_org_notifications.loadMoreDone()
                    // Example: while page 3 is loading, a swipe resets pageNum to 1; the late
                    // page-3 response sees 3 != 1 and is ignored. The footer is settled first so
                    // it never stays spinning.
                    if (requestPage != pageNum) return
                    if (pageNum == 1) {
                        if (apiResponse.isEmptyData) {
                            showEmptyView()
                        } else {
                            orgFreezeNotificationAdapter.setData(apiResponse.pageableData)
                        }
                    } else {
                        // Page 2 and later only append when hasMoreData is set; page 1 always
                        // replaces the list.
                        if (apiResponse.hasMoreData) {
                            orgFreezeNotificationAdapter.addMoreData(apiResponse.pageableData)
                        }
                    }

                    if (apiResponse.isLastPage) {
                        rv_org_notifications.noMoreData()
                    }

                    swipe_org_notifications.isRefreshing = false
                }

                override fun dealError(apiError: APIError) {
                    super.dealError(apiError)
                    swipe_org_notifications.isRefreshing = false

                    // Any failure while pageNum is 1 falls back to the empty view, even if older
                    // rows are still shown.
                    if (pageNum == 1) {
                        showEmptyView()
                    }

                    // The retry reuses the current pageNum instead of incrementing it again, so
                    // the failed page is fetched once more.
                    if (loadMore) rv_org_notifications.loadMoreError {  syncOrgFreeNotifications(showLoading = false, loadMore = true) }
                }
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Reloads from page 1 for every request and result code, with the spinner shown.
        pageNum = 1
        syncOrgFreeNotifications(showLoading = true, loadMore = false)
    }

    fun showEmptyView() {

    }

    override fun setupActivityComponent(appComponent: AppComponent) {
    }

    // Assigned in initView; the list callbacks and response handlers read it afterwards.
    private lateinit var orgFreezeNotificationAdapter: OrgFreezeNotificationAdapter
    // Binds one notification per row; status decides the title texts, the content field and
    // whether the action label shows.
    inner class OrgFreezeNotificationAdapter(context: Context, data: MutableList<OrgFreezeNotification>) : LQRAdapterForRecyclerView<OrgFreezeNotification>(context, data, R.layout.org_rv_item_freeze_notification) {
        override fun convert(helper: LQRViewHolderForRecyclerView, item: OrgFreezeNotification, position: Int) {
            // status 1 is a warning, status 2 a freeze that can be lifted by paying a fine
            helper.setText(R.id.tv_time, item.create_time ?: "")
                    .setText(R.id.tv_notify_title, when (item.status) {
                        1 -> "警告通知"
                        2 -> "冻结通知"
                        else -> ""
                    })
            // Each branch sets every view, including the title set just above, so a recycled row
            // keeps none of its previous item's text or visibility.
            when (item.status) {
                1 -> {
                    helper.setViewVisibility(R.id.tvLookNow, View.GONE).setText(R.id.tvLookNow, "立即查看")
                            .setText(R.id.tv_notify_title, "警告通知")
                            .setText(R.id.tv_title, "组织警告")
                            .setText(R.id.tv_notify_content, item.postil ?: "")
                }
                2 -> {
                    // Only freeze rows show the action label, and they read postil_freeze instead
                    // of postil.
                    helper.setViewVisibility(R.id.tvLookNow, View.VISIBLE).setText(R.id.tvLookNow, "缴纳罚金")
                            .setText(R.id.tv_notify_title, "冻结通知")
                            .setText(R.id.tv_title, "组织冻结")
                            .setText(R.id.tv_notify_content, item.postil_freeze ?: "")
                }
                else -> {
                    helper.setViewVisibility(R.id.tvLookNow, View.GONE).setText(R.id.tvLookNow, "立即查看")
                            .setText(R.id.tv_notify_title, "")
                            .setText(R.id.tv_title, "")
                            .setText(R.id.tv_notify_content, "")
                }
            }

            // Taps do nothing unless the row is a freeze notice with a non-null id.
            helper.itemView.onClick {
                if (item.status == 2) {
                    val reportID = item.id
                    if (reportID != null) {
                        // A missing or unparseable fine_cash becomes 0.0; for example "12.5"
                        // passes 12.5, while "abc" or null passes 0.0.
                        val payMoney = item.fine_cash?.toDoubleOrNull() ?: 0.0
                        ARouter.getInstance()
                                .build("/iOrg/PayFineDialog")
                                .withTransition(R.anim.common_dialog_scale_in, 0)
                                .with(BundleHelper()
                                        .putString("report_id", reportID)
                                        .putDouble("app_pay_money", payMoney)
                                        .build())
                                .navigation(helper.context)
                    }
                }
            }
        }
    }

}
