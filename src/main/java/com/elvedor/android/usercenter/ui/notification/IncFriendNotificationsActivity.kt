/*
 * Shows a paged list of friend notifications in a pull-to-refresh list with a load-more footer.
 * initData first clears friend notifications through an IM service looked up with ARouter, then
 * loads page 1. A swipe refresh resets pageNum to 1, and scrolling to the end advances it; both go
 * through syncFriendNotifications. That method checks each response against the page it asked for
 * before passing it to the adapter, which binds avatar, text and time and opens a user card on
 * click.
 */
package com.elvedor.android.usercenter.ui.notification

import android.content.Context
import android.widget.ImageView

import androidx.lifecycle.Lifecycle

import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.elvedor.android.commonres.aidl.IMServiceAIDL
import com.elvedor.android.commonres.helper.onClick
import com.elvedor.android.commonres.ui.BaseMVPActivity
import com.elvedor.android.commonsdk.arouter.ARouterPathConstants
import com.elvedor.android.commonsdk.api.APIError
import com.elvedor.android.commonsdk.api.APIPageableResponseListData
import com.elvedor.android.commonsdk.api.ApiObserver
import com.elvedor.android.commonsdk.api.GlobalErrorProcessor
import com.elvedor.android.commonsdk.util.APIDataHelper
import com.elvedor.android.usercenter.R
import com.elvedor.android.usercenter.api.IncService
import com.elvedor.android.usercenter.entity.IncFriendNotification

import io.galvafen.library.mvp.arouter.ARouterUtils
import io.galvafen.library.mvp.arouter.BundleHelper
import io.galvafen.library.mvp.glide.transform.GlideCircleTransform
import io.galvafen.library.mvp.http.RxSchedulers
import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent
import io.galvafen.library.mvp.util.RxLifecycleUtils
import io.library.android.adapter.LQRAdapterForRecyclerView
import io.library.android.adapter.LQRViewHolderForRecyclerView
import io.library.android.recyclerview.LQRRecyclerView

import kotlinx.android.synthetic.main.inc_activity_friend_notifications.*

/**
 * @description: 好友通知消息列表
 */
@Route(path = ARouterPathConstants.PATH_INC_FRIEND_NOTIFICATION)
class IncFriendNotificationsActivity : BaseMVPActivity<IPresenter>() {

    // The 1-based page to request, shared by refresh, load-more and the response handlers; refresh
    // sets it back to 1 and load-more adds 1.
    private var pageNum = 1

    // Created in initView, so initView must run before the listeners or initData can use it.
    private lateinit var ispNotificationAdapter: IspNotificationAdapter

    override fun getLayoutResourceId() = R.layout.inc_activity_friend_notifications

    override fun setupActivityComponent(appComponent: AppComponent) {
    }

    override fun initView() {
        ispNotificationAdapter = IspNotificationAdapter(this)
        // The footer is set up on the adapter first, and the list then gets the header/footer
        // wrapper rather than the raw adapter.
        rv_isp_notifications.initLoadingFooterView(ispNotificationAdapter)
        rv_isp_notifications.adapter = ispNotificationAdapter.getHeaderAndFooterAdapter()
    }

    override fun initListener() {
        swipe_isp_notifications.setOnRefreshListener {
            pageNum = 1
            syncFriendNotifications(false, false)
        }
        rv_isp_notifications.setLoadingListener(object : LQRRecyclerView.LoadingListener {
            override fun onLoadMore() {
                // While a refresh is running, load-more returns without touching pageNum, so a
                // page-1 reload and a later page are not requested together.
                if (swipe_isp_notifications.isRefreshing) {
                    return
                }
                pageNum += 1
                syncFriendNotifications(false, true)
            }
        })
    }

    // If the navigation result is not an IMServiceAIDL, the as? cast gives null and nothing is
    // cleared.
    override fun initData() {
        (ARouter.getInstance().build("/iIM/ServiceIMPL")
            .navigation() as? IMServiceAIDL)?.clearFriendNotification()
        syncFriendNotifications(true, false)
    }

    // showLoading shows the swipe spinner and is only true for the first load; loadMore puts the
    // footer into its loading state.
    private fun syncFriendNotifications(showLoading: Boolean, loadMore: Boolean) {
        if (showLoading) {
            swipe_isp_notifications.isRefreshing = true
        }
        if (loadMore) {
            rv_isp_notifications.loadMoreDoing()
        }
        rv_isp_notifications.isLoadingMoreEnabled = true
        // Keeps the page this request is for. For example, with page 3 in flight, a refresh sets
        // pageNum to 1; when page 3 returns, 3 != 1 and the response is ignored.
        val requestPage = pageNum
        IncService.incServiceAPI.issueGetFriendNotifications(pageNum)
            .compose(RxSchedulers.networkRequest())
            .compose(GlobalErrorProcessor.processGlobalError(true))
            .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(object : ApiObserver<APIPageableResponseListData<IncFriendNotification>>() {
                override fun success(apiResponse: APIPageableResponseListData<IncFriendNotification>) {
                    // 加载更多取消loading
                    if (loadMore) {
                        rv_isp_notifications.loadMoreDone()
                    }
                    // The footer is stopped before this check, but a stale response returns early
                    // and leaves the refresh spinner to the newer request.
                    if (requestPage != pageNum) return
                    // Page 1 replaces the whole list, even on refresh; a later page is appended
                    // only when the response reports more data.
                    if (pageNum == 1) {
                        if (apiResponse.isEmptyData) {
                            showEmptyView()
                        } else {
                            ispNotificationAdapter.setData(apiResponse.pageableData)
                        }
                    } else if (apiResponse.hasMoreData) {
                        ispNotificationAdapter.addMoreData(apiResponse.pageableData)
                    }
                    // On the last page the footer switches to its no-more-data state.
                    if (apiResponse.isLastPage) {
                        rv_isp_notifications.noMoreData()
                    }
                    swipe_isp_notifications.isRefreshing = false
                }

                // On any failure the spinner stops. A failed page 1 shows the empty view. A failed
                // load-more gets a retry on the footer that reuses the current pageNum, so the
                // same page is requested again, not the next one.
                override fun dealError(apiError: APIError) {
                    super.dealError(apiError)
                    swipe_isp_notifications.isRefreshing = false
                    if (pageNum == 1) {
                        showEmptyView()
                    }
                    // 加载更多失败回调
                    if (loadMore) {
                        rv_isp_notifications.loadMoreError { syncFriendNotifications(false, true) }
                    }
                }
            })
    }

    private fun showEmptyView() {

    }

    // The list starts empty and is filled by setData and addMoreData.
    inner class IspNotificationAdapter constructor(context: Context) :
        LQRAdapterForRecyclerView<IncFriendNotification>(context, emptyList<IncFriendNotification>().toMutableList(), R.layout.inc_rv_item_friend_notification) {
        override fun convert(
            helper: LQRViewHolderForRecyclerView,
            item: IncFriendNotification,
            position: Int
        ) {
            Glide.with(helper.context)
                .load(item.user?.avatar)
                .transform(CenterCrop(), GlideCircleTransform())
                .into(helper.getView<ImageView>(R.id.iv_avatar))
            // A missing nickname falls back to the given default and a missing create_time is
            // shown as blank, so a row is never bound to null text.
            helper.setText(R.id.tv_content, String.format("%s 点击喜欢了你", APIDataHelper.getNonNullString(item.user?.nick_name, "")))
                .setText(R.id.tv_time, item.create_time ?: "")
            // The click opens the user card only when both user and user_id are present; the id is
            // passed as other_user_id together with fromChat set to true.
            helper.itemView.onClick {
                item.user?.user_id?.let { it1 ->
                    ARouterUtils.navigationWithDefaultAnim("/iInc/UserCard", -1,
                        BundleHelper().putString("other_user_id", it1)
                            .putBoolean("fromChat", true).build())
                }
            }
        }
    }


}
