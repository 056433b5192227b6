/*
 * Shows organization managers a paged list of requests to join a group, loaded from OrgService,
 * with pull-to-refresh and a load-more footer. initView hands the recycler a wrapping adapter,
 * initListener routes refresh and load-more into syncOrgNotifications, and initData clears the IM
 * manager notification before loading page 1. pageNum is shared state: refresh and a successful
 * detail result reset it to 1, load-more increments it, and a response is applied only if pageNum
 * still equals the page that was requested. Tapping a row with a known status opens the detail
 * screen for a result.
 */
package com.elvedor.android.org.ui.notification

import com.alibaba.android.arouter.facade.annotation.Route
import com.elvedor.android.commonsdk.arouter.ARouterPathConstants

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.alibaba.android.arouter.launcher.ARouter
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.elvedor.android.commonres.aidl.IMServiceAIDL
import com.elvedor.android.commonres.helper.onClick
import com.elvedor.android.commonres.ui.BaseMVPActivity
import com.elvedor.android.commonsdk.api.APIError
import com.elvedor.android.commonsdk.api.APIPageableResponseListData
import com.elvedor.android.commonsdk.api.ApiObserver
import com.elvedor.android.commonsdk.api.GlobalErrorProcessor
import com.elvedor.android.commonsdk.helper.openActivityForResult
import com.elvedor.android.org.R
import com.elvedor.android.org.api.OrgService
import com.elvedor.android.org.entity.OrgGroupNotification
import io.galvafen.library.mvp.glide.transform.GlideCircleTransform
import io.galvafen.library.mvp.http.RxSchedulers
import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent
import io.galvafen.library.mvp.util.RxLifecycleUtils
import io.library.android.adapter.LQRAdapterForRecyclerView
import io.library.android.adapter.LQRViewHolderForRecyclerView
import io.library.android.recyclerview.LQRRecyclerView
import kotlinx.android.synthetic.main.org_activity_notifications.*

@Route(path = ARouterPathConstants.PATH_ORG_NOTIFICATION)
class OrgNotificationsForManagersActivity : BaseMVPActivity<IPresenter>() {

    companion object {
        /**
         * Request code for the detail screen; onActivityResult reloads only when this code comes
         * back with RESULT_OK.
         */
        const val CODE_NOTIFICATION_STATE_CHANGE = 100
    }

    // Created in initView and read by every success callback, so it must exist before the first
    // response arrives.
    private lateinit var orgNotificationAdapter: OrgNotificationAdapter

    // page
    private var pageNum: Int = 1

    override fun getLayoutResourceId(): Int = R.layout.org_activity_notifications

    override fun setupActivityComponent(appComponent: AppComponent) {

    }

    override fun initView() {
        orgNotificationAdapter = OrgNotificationAdapter(this, mutableListOf())
        // The footer is set up before the adapter is assigned, and the recycler gets
        // headerAndFooterAdapter rather than the bare adapter, so the loading footer is part of
        // the list.
        rv_org_notifications.initLoadingFooterView(orgNotificationAdapter)
        rv_org_notifications.adapter = orgNotificationAdapter.headerAndFooterAdapter
    }

    override fun initListener() {

        // SwipeRefreshLayout
        swipe_org_notifications.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {

            override fun onRefresh() {
                // Resetting to 1 makes the success handler replace the list instead of appending
                // to it.
                pageNum = 1
                syncOrgNotifications(false, false)
            }
        })

        // RecyclerView
        rv_org_notifications.setLoadingListener(object : LQRRecyclerView.LoadingListener {

            override fun onLoadMore() {
                // While a page-1 refresh is running, pageNum must stay 1, or the stale-page check
                // would drop that refresh's response.
                if (swipe_org_notifications.isRefreshing) return
                // Incremented before the request, so with page 1 shown the next call asks for page
                // 2.
                pageNum++
                syncOrgNotifications(false, true)
            }
        })

    }

    override fun initData() {
        // as? yields null when the routed object is not an IMServiceAIDL, and the clear call is
        // then skipped.
        val imService = ARouter.getInstance().build("/iIM/ServiceIMPL").navigation() as? IMServiceAIDL
        imService?.clearOrgManagerNotification()
        syncOrgNotifications(true, false)
    }

    private fun syncOrgNotifications(showLoading: Boolean, loadMore: Boolean) {
        if (showLoading) {
            swipe_org_notifications.isRefreshing = true
        }
        if (loadMore) {
            rv_org_notifications.loadMoreDoing()
        }
        // Re-enabled on every request, including page-1 reloads, so paging can resume after an
        // earlier last page.
        rv_org_notifications.setLoadingMoreEnabled(true)
        // Captures the page for this request, because pageNum may change before the response comes
        // back.
        val requestPage = pageNum
        OrgService.orgServiceAPI.issueGetGroupNotifications(pageNum).compose(RxSchedulers.networkRequest())
            .compose(GlobalErrorProcessor.processGlobalError(true))
            .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(object : ApiObserver<APIPageableResponseListData<OrgGroupNotification>>() {

                override fun success(apiResponse: APIPageableResponseListData<OrgGroupNotification>) {

                    // 加载更多
                    if (loadMore) {
                        // The footer leaves its loading state even for a response that is
                        // discarded below.
                        rv_org_notifications.loadMoreDone()
                    }
                    // Drops stale pages: if page 2 is in flight and the user refreshes (pageNum
                    // becomes 1), the page-2 response returns here and the refresh response
                    // updates the list.
                    if (requestPage != pageNum) return

                    // 刷新
                    if (pageNum == 1) {
                        // An empty first page goes to showEmptyView, and setData is not called.
                        if (apiResponse.isEmptyData) {
                            showEmptyView()
                        } else {
                            orgNotificationAdapter.setData(apiResponse.pageableData)
                        }
                    }

                    // 上拉加载更多
                    else if (apiResponse.hasMoreData) {
                        // Later pages are appended only when hasMoreData is set; otherwise nothing
                        // is added.
                        orgNotificationAdapter.addMoreData(apiResponse.pageableData)
                    }

                    // footer
                    if (apiResponse.isLastPage) {
                        // The footer switches to its no-more state whenever the server marks the
                        // last page, whatever the page number.
                        rv_org_notifications.noMoreData()
                    }
                    swipe_org_notifications.isRefreshing = false
                }

                override fun dealError(apiError: APIError) {
                    super.dealError(apiError)

                    // The spinner stops on any failure, whether from a refresh or a load-more.
                    swipe_org_notifications.isRefreshing = false

                    // 无数据页
                    if (pageNum == 1) {
                        // Only a failed first page is routed to the empty view; a failed later
                        // page keeps the rows already shown.
                        showEmptyView()
                    }

                    // footer
                    if (loadMore) {
                        // Retry calls the loader again without incrementing, so it asks for the
                        // same pageNum that failed.
                        rv_org_notifications.loadMoreError(View.OnClickListener {
                            syncOrgNotifications(false, true)
                        })
                    }
                }
            })
    }

    private fun showEmptyView() {
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both checks are needed: other request codes, or a detail screen closed without
        // RESULT_OK, leave the list as it is.
        if (resultCode == Activity.RESULT_OK && requestCode == CODE_NOTIFICATION_STATE_CHANGE) {
            pageNum = 1
            syncOrgNotifications(true, false)
        }
    }

    inner class OrgNotificationAdapter(context: Context, data: List<OrgGroupNotification>) :
        LQRAdapterForRecyclerView<OrgGroupNotification>(context, data, R.layout.org_rv_item_notification) {

        /**
         * Binds one request row: avatar, text, time and a status badge that also decides whether
         * the row can be clicked.
         */
        override fun convert(helper: LQRViewHolderForRecyclerView, item: OrgGroupNotification, position: Int) {
            // The avatar is center-cropped and then made circular, with a placeholder shown while
            // it loads.
            Glide.with(helper.context).load(item.user?.avatar).placeholder(R.drawable.common_circle_image_loading)
                .transform(CenterCrop(), GlideCircleTransform()).into(helper.getView(R.id.iv_avatar) as ImageView)
            (helper.getView(R.id.tv_content) as TextView).text = String.format(
                "%s 申请加入 %s", item.user?.nick_name ?: "", item.group?.groupname ?: ""
            )

            // A null create_time is shown as an empty string.
            helper.setText(R.id.tv_time, item.create_time ?: "")

            // state
            val state = when (item.status) {
                1 -> OrgNotificationState.pending
                2 -> OrgNotificationState.accept
                3 -> OrgNotificationState.deny
                else -> null
            }
            // Only status 1, 2 and 3 produce a state, so only those rows get a visible badge and a
            // click action.
            if (state != null) {
                helper.setViewVisibility(R.id.tv_state, View.VISIBLE)
                when (state) {
                    OrgNotificationState.pending -> {
                        helper.setText(R.id.tv_state, "待审核")
                        helper.setTextColor(R.id.tv_state, R.color.common_warning_color)
                    }
                    OrgNotificationState.accept -> {
                        helper.setText(R.id.tv_state, "已同意")
                        helper.setTextColor(R.id.tv_state, R.color.common_text_secondary)
                    }
                    OrgNotificationState.deny -> {
                        helper.setText(R.id.tv_state, "已拒绝")
                        helper.setTextColor(R.id.tv_state, R.color.common_text_secondary)
                    }
                }
                helper.itemView.onClick {
                    // Passes the state name and apply_id, and uses the request code that makes a
                    // RESULT_OK return reload from page 1.
                    openActivityForResult(
                        Intent(helper.context, OrgNotificationDetailForManagersActivity::class.java).putExtra(
                            "state",
                            state.name
                        ).putExtra("recordID", item.apply_id), CODE_NOTIFICATION_STATE_CHANGE
                    )
                }
            } else {
                helper.setViewVisibility(R.id.tv_state, View.INVISIBLE)
                // Recycled views may carry the previous row's listener, so it is cleared for rows
                // with an unknown status.
                helper.itemView.setOnClickListener(null)
            }
        }
    }
}
