/*
 * Shows a paged list of members for one red packet, loaded 20 at a time from IMService into an
 * adapter inside a pull-to-refresh layout. initView builds the adapter and its loading footer, and
 * initListener ties the two gestures to the shared pageNum: pull-to-refresh resets it to 1, and
 * load-more increments it. initData starts the first load. Every load goes through
 * syncRPRobRecords. It records the page it asked for and drops any reply whose page no longer
 * matches pageNum. Requests are bound to the activity and disposed at ON_DESTROY.
 */
package com.elvedor.android.im.ui.redpacket

import android.view.View

import androidx.lifecycle.Lifecycle

import com.elvedor.android.commonres.entity.CoreUserInfo
import com.elvedor.android.commonres.ui.BaseMVPActivity
import com.elvedor.android.commonsdk.api.APIError
import com.elvedor.android.commonsdk.api.APIPageableResponseListData
import com.elvedor.android.commonsdk.api.ApiObserver
import com.elvedor.android.commonsdk.api.GlobalErrorProcessor
import com.elvedor.android.im.R
import com.elvedor.android.im.api.IMService
import com.elvedor.android.im.ui.adapter.IMSpecialMembersAdapter

import io.galvafen.library.mvp.http.RxSchedulers
import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent
import io.galvafen.library.mvp.util.RxLifecycleUtils
import io.library.android.recyclerview.LQRRecyclerView

import kotlinx.android.synthetic.main.im_activity_rp_detail_special_members.*

class IMRPDetailSpecialMembersActivity : BaseMVPActivity<IPresenter>() {
    // Read from the "hx_group_id" extra, or empty when the extra is absent, and handed only to the
    // adapter.
    private val hx_group_id: String by lazy {
        intent.getStringExtra("hx_group_id") ?: ""
    }
    // Sent with every page request; empty when the "ID" extra is missing.
    private val redPacketId: String by lazy {
        intent.getStringExtra("ID") ?: ""
    }
    private lateinit var membersAdapter: IMSpecialMembersAdapter
    // A 1-based page counter shared by refresh, load-more and the reply handler; from a fresh
    // start, two load-mores request pages 2 and then 3.
    private var pageNum = 1

    override fun getLayoutResourceId(): Int = R.layout.im_activity_rp_detail_special_members

    override fun initView() {
        membersAdapter = IMSpecialMembersAdapter(this, hx_group_id)
        rvRPLeader.initLoadingFooterView(membersAdapter)
        // The list shows the header/footer wrapper adapter, not membersAdapter itself, so the
        // loading footer appears below the rows.
        rvRPLeader.adapter = membersAdapter.headerAndFooterAdapter
    }

    override fun initListener() {
        swipeRPLeader.setOnRefreshListener {
            pageNum = 1
            syncRPRobRecords(false, false)
        }

        rvRPLeader.setLoadingListener(object : LQRRecyclerView.LoadingListener {
            override fun onLoadMore() {
                // While a refresh is running, load-more is ignored, so pageNum is not advanced
                // past a page-1 reload that is still in flight.
                if (swipeRPLeader.isRefreshing) return
                pageNum++
                syncRPRobRecords(false, true)
            }
        })
    }

    override fun initData() {
        syncRPRobRecords(true, false)
    }

    private fun syncRPRobRecords(showLoading: Boolean, loadMore: Boolean) {
        if (showLoading) {
            swipeRPLeader.isRefreshing = true
        }
        if (loadMore) {
            rvRPLeader.loadMoreDoing()
        }
        // Re-enabled on every request, so a list stopped by noMoreData can load more again after a
        // refresh.
        rvRPLeader.setLoadingMoreEnabled(true)
        val requestPage = pageNum
        val issueSpecialMemberObserver = object : ApiObserver<APIPageableResponseListData<CoreUserInfo>>() {
            override fun success(apiResponse: APIPageableResponseListData<CoreUserInfo>) {
                if (loadMore) {
                    rvRPLeader.loadMoreDone()
                }
                // For example, load-more asks for page 3 and the user then refreshes, so pageNum
                // is 1; the page-3 reply arrives with 3 != 1 and is dropped, although the footer
                // was already marked done.
                if (requestPage != pageNum) return
                // Page 1 replaces the rows, but an empty page 1 leaves the earlier rows in place;
                // later pages are appended only when hasMoreData is set.
                if (requestPage == 1) {
                    if (!apiResponse.isEmptyData) {
                        membersAdapter.setData(apiResponse.pageableData)
                    }
                } else {
                    if (apiResponse.hasMoreData) {
                        membersAdapter.addMoreData(apiResponse.pageableData)
                    }
                }
                if (apiResponse.isLastPage) {
                    rvRPLeader.noMoreData()
                }
                swipeRPLeader.isRefreshing = false
            }

            // pageNum is not rolled back here, so the footer's retry click asks for the same
            // failed page again.
            override fun dealError(apiError: APIError) {
                super.dealError(apiError)
                val prePageNum = pageNum
                swipeRPLeader.isRefreshing = false
                if (loadMore) {
                    rvRPLeader.loadMoreError(View.OnClickListener { syncRPRobRecords(false, true) })
                }
            }
        }
        // Replies arrive via RxSchedulers.networkRequest, pass through global error handling and
        // are disposed when the activity reaches ON_DESTROY.
        IMService.imServiceAPI.issueGetRPSpecialMembers(redPacketId, pageNum, 20)
                .compose(RxSchedulers.networkRequest())
                .compose(GlobalErrorProcessor.processGlobalError<APIPageableResponseListData<CoreUserInfo>>(true))
                .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(issueSpecialMemberObserver)
    }

    override fun setupActivityComponent(appComponent: AppComponent) {

    }
}
