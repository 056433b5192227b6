/*
 * Shows a paged list of records for one group, fetched from the org API with 20 items per page.
 * Pull-to-refresh resets the shared pageNum to 1, and load-more advances it. Both then call
 * syncRPRobRecords, which sends the request and snapshots the page it asked for. On success, page
 * 1 replaces the adapter's data and later pages are appended. Errors stop the spinner and, for
 * load-more, offer a tap-to-retry footer.
 */
package com.elvedor.android.org.ui.rpleader

import com.elvedor.android.commonsdk.arouter.ARouterPathConstants
import com.alibaba.android.arouter.facade.annotation.Route
import android.view.View

import androidx.lifecycle.Lifecycle
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.elvedor.android.commonres.ui.BaseMVPActivity
import com.elvedor.android.commonsdk.api.APIError
import com.elvedor.android.commonsdk.api.APIPageableResponseListData
import com.elvedor.android.commonsdk.api.ApiObserver
import com.elvedor.android.commonsdk.api.GlobalErrorProcessor
import com.elvedor.android.org.R
import com.elvedor.android.org.api.OrgService
import com.elvedor.android.org.entity.OrgRPRecord
import com.elvedor.android.org.ui.adapter.OrgRPLeaderRecordAdapter

import io.galvafen.library.mvp.http.RxSchedulers
import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent
import io.galvafen.library.mvp.util.RxLifecycleUtils
import io.library.android.recyclerview.LQRRecyclerView

import kotlinx.android.synthetic.main.org_activity_group_rp_leader_record.*

@Route(path = ARouterPathConstants.PATH_ORG_RP_LEADER_RECORD)
class OrgGroupRPLeaderRecordActivity : BaseMVPActivity<IPresenter>() {

    // Group id read once from the intent, falling back to an empty string when the extra is
    // absent; it is used both by the adapter and by every request.
    private val hx_group_id: String by lazy {
        intent.getStringExtra("hx_group_id") ?: ""
    }

    private lateinit var rpLeaderLeaderRecordAdapter: OrgRPLeaderRecordAdapter

    // Page counter shared by refresh, load-more and the request. Refresh resets it to 1, and
    // load-more increments it before sending.
    var pageNum = 1

    override fun getLayoutResourceId(): Int {
        return R.layout.org_activity_group_rp_leader_record
    }

    override fun setupActivityComponent(appComponent: AppComponent) {

    }


    override fun initView() {
        // The recycler view is given the adapter's headerAndFooterAdapter wrapper, so the loading
        // footer can be shown below the records.
        rpLeaderLeaderRecordAdapter = OrgRPLeaderRecordAdapter(this, hx_group_id)
        rvRPLeader.initLoadingFooterView(rpLeaderLeaderRecordAdapter)
        rvRPLeader.adapter = rpLeaderLeaderRecordAdapter.headerAndFooterAdapter


    }

    override fun initListener() {
        swipeRPLeader.run {
            setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
                override fun onRefresh() {
                    pageNum = 1
                    // The swipe layout already shows its own spinner, so showLoading is false
                    // here.
                    syncRPRobRecords(false, false)
                }

            })
        }

        rvRPLeader.run {
            setLoadingListener(object : LQRRecyclerView.LoadingListener {
                override fun onLoadMore() {
                    // Load-more is ignored while a refresh runs, so pageNum is not advanced during
                    // a page-1 reload.
                    if (swipeRPLeader.isRefreshing) {
                        return
                    }
                    pageNum++
                    syncRPRobRecords(false, true)
                }

            })
        }

    }

    override fun initData() {
        // First load passes showLoading so the swipe spinner appears before any data arrives.
        syncRPRobRecords(true, false)
    }

    fun syncRPRobRecords(showLoading: Boolean, loadMore: Boolean) {
        if (showLoading) {
            swipeRPLeader.isRefreshing = true
        }

        if (loadMore) {
            rvRPLeader.loadMoreDoing()
        }

        // Load-more is switched on for each request, including refreshes; noMoreData below may
        // switch it off again.
        rvRPLeader.setLoadingMoreEnabled(true)
        val requestPage = pageNum

        OrgService.orgServiceAPI
            .issueGetRPLeaderRecord(hx_group_id, pageNum, 20)
            .compose(RxSchedulers.networkRequest())
            .compose(GlobalErrorProcessor.processGlobalError(true))
            .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(object : ApiObserver<APIPageableResponseListData<OrgRPRecord>>() {
                override fun success(apiResponse: APIPageableResponseListData<OrgRPRecord>) {
                    if (loadMore) {
                        rvRPLeader.loadMoreDone()
                    }
                    // Drops stale responses. Example: a page-3 load-more is in flight when the
                    // user refreshes, setting pageNum to 1. The page-3 reply then has requestPage
                    // 3, which differs from 1, so it is ignored; its footer has still been
                    // finished above.
                    if (requestPage != pageNum) return

                    // The page number is taken when the request is sent, after it was already advanced.
                    if (requestPage == 1) {
                        // Page 1 replaces the whole list, and an empty response clears it.
                        if (!apiResponse.isEmptyData) {
                            rpLeaderLeaderRecordAdapter.setData(apiResponse.pageableData)
                        } else {
                            rpLeaderLeaderRecordAdapter.setData(ArrayList())
                        }
                    } else {
                        // Later pages are appended only when the response reports hasMoreData.
                        if (apiResponse.hasMoreData) {
                            rpLeaderLeaderRecordAdapter.addMoreData(apiResponse.pageableData)
                        }
                    }

                    // On the last page the footer switches to its no-more-data state.
                    if (apiResponse.isLastPage) {
                        rvRPLeader.noMoreData()
                    }

                    swipeRPLeader.isRefreshing = false
                }


                override fun dealError(apiError: APIError) {
                    super.dealError(apiError)
                    // The spinner is stopped on any error. The retry footer is only used for
                    // load-more, and tapping it re-sends the current page.
                    swipeRPLeader.isRefreshing = false

                    // pageNum is kept so that a retry requests the same page again
                    if (loadMore) {
                        rvRPLeader.loadMoreError(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                syncRPRobRecords(false, true)
                            }

                        })
                    }
                }


            })
    }


}
