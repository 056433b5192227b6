/*
 * Shows the applicant's paged list of group-join notifications in a swipe-refresh container over a
 * RecyclerView with a loading footer. initView wires the inner adapter, initListener maps
 * pull-to-refresh to page 1 and scroll-end to the next page, and initData clears the applier
 * notification marker through a service found with ARouter before the first load. Every load goes
 * through syncOrgApplierNotifications, which shares the pageNum field with those listeners and
 * drops replies whose page no longer matches it. Tapping a row with a known status opens the
 * detail screen for a result, and a RESULT_OK return reloads from page 1.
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

/**
 * @Description:
 * 申请人的通知列表
 *
 */
@Route(path = ARouterPathConstants.PATH_ORG_APPLIER_NOTIFICATION)
class OrgNotificationsForApplierActivity : BaseMVPActivity<IPresenter>() {

    companion object {
        /**
         * Request code for the detail screen; onActivityResult reloads only when this code comes
         * back with RESULT_OK.
         */
        const val CODE_NOTIFICATION_STATE_CHANGE = 100
    }

    // Declared lateinit, so touching it before initView assigns it throws.
    private lateinit var orgNotificationAdapter: OrgNotificationApplierAdapter

    override fun getLayoutResourceId(): Int = R.layout.org_activity_notifications

    override fun setupActivityComponent(appComponent: AppComponent) {

    }

    override fun initView() {
        orgNotificationAdapter =
                OrgNotificationApplierAdapter(this, mutableListOf())
        // The footer is set up from the adapter, and the RecyclerView then gets the wrapped
        // headerAndFooterAdapter rather than the plain adapter.
        rv_org_notifications.initLoadingFooterView(orgNotificationAdapter)
        rv_org_notifications.adapter = orgNotificationAdapter.headerAndFooterAdapter
    }

    override fun initListener() {
        swipe_org_notifications.setOnRefreshListener {
            pageNum = 1
            syncOrgApplierNotifications(showLoading = false, loadMore = false)
        }

        rv_org_notifications.setLoadingListener(object : LQRRecyclerView.LoadingListener {
            override fun onLoadMore() {
                // Paging is skipped while a refresh is running, so a page-1 reload and a next-page
                // request do not both move pageNum.
                if (swipe_org_notifications.isRefreshing) {
                    return
                }
                // pageNum is bumped before the request is sent; after page 1 has loaded, the next
                // scroll-end asks for page 2.
                pageNum++
                syncOrgApplierNotifications(showLoading = false, loadMore = true)
            }
        })
    }

    override fun initData() {
        // Resolves the IM service by route path and clears its applier notification marker only if
        // the result is an IMServiceAIDL; a null or other result is ignored.
        ARouter.getInstance()
                .build("/iIM/ServiceIMPL").navigation()
                ?.let { (it as? IMServiceAIDL)?.clearOrgApplierNotification() }
        syncOrgApplierNotifications(showLoading = true, loadMore = false)
    }

    /**
     * 刷新申请加组通知数据
     */
    internal var pageNum = 1
    // showLoading turns on the refresh spinner and loadMore puts the footer into its loading
    // state; the callbacks below undo both.
    internal fun syncOrgApplierNotifications(showLoading: Boolean, loadMore: Boolean) {
        if (showLoading) {
            swipe_org_notifications.isRefreshing = true
        }
        if (loadMore) {
            rv_org_notifications.loadMoreDoing()
        }
        // Paging is re-enabled on every request, so a list marked noMoreData by a last page can
        // page again after a refresh.
        rv_org_notifications.setLoadingMoreEnabled(true)
        // Snapshot of the page this request asked for; the callback compares it with pageNum to
        // drop stale replies.
        val requestPage = pageNum

        OrgService.orgServiceAPI
                .issueGetApplierNotifications(pageNum)
                .compose(RxSchedulers.networkRequest())
                .compose(GlobalErrorProcessor.processGlobalError(true))
                .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(object : ApiObserver<APIPageableResponseListData<OrgGroupNotification>>() {
                    override fun success(apiResponse: APIPageableResponseListData<OrgGroupNotification>) {
                        if (loadMore) {
                            rv_org_notifications.loadMoreDone()
                        }
                        // A newer request changed pageNum since this one started, e.g. a refresh
                        // reset it to 1 while page 3 was in flight, so this reply is dropped after
                        // the footer is cleared; the spinner stays as the newer request left it.
                        if (requestPage != pageNum) return
                        // Page 1 replaces the whole list, or shows the empty view when nothing
                        // came back; later pages append.
                        if (pageNum == 1) {
                            if (apiResponse.isEmptyData) {
                                showEmptyView()
                            } else {
                                orgNotificationAdapter.setData(apiResponse.pageableData)
                            }
                        } else {
                            // Later pages are appended only when the response reports hasMoreData.
                            if (apiResponse.hasMoreData) {
                                orgNotificationAdapter.addMoreData(apiResponse.pageableData)
                            }
                        }
                        // The last page stops further load-more calls until the next request
                        // re-enables paging.
                        if (apiResponse.isLastPage) {
                            rv_org_notifications.noMoreData()
                        }
                        swipe_org_notifications.isRefreshing = false
                    }

                    // On failure the spinner stops, page 1 falls back to the empty view, and a
                    // failed load-more leaves a retry on the footer that reloads with the current
                    // pageNum.
                    override fun dealError(apiError: APIError) {
                        super.dealError(apiError)

                        swipe_org_notifications.isRefreshing = false
                        if (pageNum == 1) {
                            showEmptyView()
                        }
                        if (loadMore) {
                            rv_org_notifications.loadMoreError { syncOrgApplierNotifications(false, true) }
                        }
                    }
                })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a result from the detail screen reloads, restarting at page 1 with the spinner
        // shown.
        if (resultCode == Activity.RESULT_OK && requestCode == CODE_NOTIFICATION_STATE_CHANGE) {
            pageNum = 1
            syncOrgApplierNotifications(showLoading = true, loadMore = false)
        }
    }

    // Empty body, so empty or failed page-1 loads change nothing visible.
    internal fun showEmptyView() {
    }

    // Inner class, so rows can open the detail screen for a result on the enclosing activity.
    inner class OrgNotificationApplierAdapter(context: Context, data: MutableList<OrgGroupNotification>) :
            LQRAdapterForRecyclerView<OrgGroupNotification>(
                    context, data,
                    R.layout.org_rv_item_notification
            ) {

        /**
         * Binds one row: circular group avatar with a placeholder, creation time, then content
         * text and state label chosen by status.
         */
        override fun convert(helper: LQRViewHolderForRecyclerView, item: OrgGroupNotification, position: Int) {
            Glide.with(helper.context)
                    .load(item.group?.avatar_group)
                    .placeholder(R.drawable.org_default_groups_avatar)
                    .transform(CenterCrop(), GlideCircleTransform())
                    .into(helper.getView<ImageView>(R.id.iv_avatar))
            // A null creation time shows as blank.
            helper.setText(R.id.tv_time, item.create_time ?: "")

            // Status codes 1, 2 and 3 map to pending, accept and deny; any other value leaves
            // state null and makes the row unclickable.
            val state: OrgNotificationState? = when (item.status) {
                1 -> {
                    OrgNotificationState.pending
                }
                2 -> {
                    OrgNotificationState.accept
                }
                3 -> {
                    OrgNotificationState.deny
                }
                else -> null
            }
            val tvContent = helper.getView<TextView>(R.id.tv_content)
            // Cleared first because rows are recycled and pending rows set no content text, so an
            // old accept or deny line cannot linger.
            tvContent.setText("")

            if (state != null) {
                helper.setViewVisibility(R.id.tv_state, View.VISIBLE)
                when (state) {
                    OrgNotificationState.pending -> {
                        helper.setText(R.id.tv_state, "待审核")
                        helper.setTextColor(R.id.tv_state, R.color.common_warning_color)
                    }
                    OrgNotificationState.accept -> {
                        tvContent.setText(
                                String.format(
                                        "%s 已同意 您的申请",
                                        item.group?.groupname ?: ""
                                )
                        )
                        helper.setText(R.id.tv_state, "已同意")
                        helper.setTextColor(R.id.tv_state, R.color.common_text_secondary)
                    }
                    OrgNotificationState.deny -> {
                        tvContent.setText(
                                String.format(
                                        "%s 已拒绝 您的申请",
                                        item.group?.groupname ?: ""
                                )
                        )
                        helper.setText(R.id.tv_state, "已拒绝")
                        helper.setTextColor(R.id.tv_state, R.color.common_text_secondary)
                    }
                }

                // The click passes the state name and apply_id to the detail screen under
                // CODE_NOTIFICATION_STATE_CHANGE, so a change made there triggers the reload in
                // onActivityResult.
                helper.itemView.onClick {
                    this@OrgNotificationsForApplierActivity.openActivityForResult(
                            Intent(helper.context, OrgNotificationDetailForApplierActivity::class.java)
                                    .putExtra("state", state.name)
                                    .putExtra("recordID", item.apply_id),
                            CODE_NOTIFICATION_STATE_CHANGE
                    )
                }
            } else {
                // INVISIBLE keeps the label's space in the layout, and the listener is removed so
                // a recycled row keeps no old click handler.
                helper.setViewVisibility(R.id.tv_state, View.INVISIBLE)
                helper.itemView.setOnClickListener(null)
            }
        }
    }
}
