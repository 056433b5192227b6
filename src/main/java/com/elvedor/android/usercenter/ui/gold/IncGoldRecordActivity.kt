/*
 * Shows the user's gold records as a paged list with pull-to-refresh and load-more. Both gestures
 * set the shared pageNum and call syncMineGoldRecord. That method requests the page and then
 * either replaces the list for page 1 or appends to it for later pages. An empty placeholder takes
 * the list's place when page 1 is empty or fails.
 */
package com.elvedor.android.usercenter.ui.gold

import android.view.View
import androidx.lifecycle.Lifecycle
import com.elvedor.android.commonres.ui.BaseMVPActivity
import com.elvedor.android.commonsdk.api.APIError
import com.elvedor.android.commonsdk.api.APIPageableResponseListData
import com.elvedor.android.commonsdk.api.ApiObserver
import com.elvedor.android.commonsdk.api.GlobalErrorProcessor
import com.elvedor.android.usercenter.R
import com.elvedor.android.usercenter.api.IncService
import com.elvedor.android.usercenter.entity.GoldRecord
import com.elvedor.android.usercenter.ui.adapter.GoldRecordAdapter
import io.galvafen.library.mvp.http.RxSchedulers
import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent
import io.galvafen.library.mvp.util.RxLifecycleUtils
import io.library.android.recyclerview.LQRRecyclerView
import kotlinx.android.synthetic.main.inc_activity_gold_record.*

class IncGoldRecordActivity : BaseMVPActivity<IPresenter>() {

    private lateinit var goldRecordAdapter: GoldRecordAdapter;

    // Page to request. Refresh resets it to 1, load-more increments it, and the response callbacks
    // read it again.
    private var pageNum = 1

    override fun getLayoutResourceId(): Int = R.layout.inc_activity_gold_record

    override fun initView() {
        goldRecordAdapter = GoldRecordAdapter(this, mutableListOf())
        rvGoldRecord.initLoadingFooterView(goldRecordAdapter);
        // The list gets the wrapper that carries the loading footer, not goldRecordAdapter itself.
        rvGoldRecord.adapter = goldRecordAdapter.headerAndFooterAdapter;
    }

    override fun initListener() {
        swipeGoldRecord.setOnRefreshListener {
            pageNum = 1
            syncMineGoldRecord(false, false)
        }
        rvGoldRecord.setLoadingListener(object : LQRRecyclerView.LoadingListener {
            override fun onLoadMore() {
                // Skips paging during a refresh so the two requests do not both move pageNum.
                if (swipeGoldRecord.isRefreshing) {
                    return
                }
                ++pageNum
                syncMineGoldRecord(false, true)
            }
        })
        // Sets the placeholder's message and leaves its other slots null.
        emptyGoldRecord.configure("暂时还没有任何收支记录哦~", null, null, null)
    }

    override fun initData() {
        syncMineGoldRecord(true, false)
    }

    private fun showEmptyView() {
        emptyGoldRecord.visibility = View.VISIBLE
        rvGoldRecord.visibility = View.GONE;
    }

    private fun showContentView() {
        emptyGoldRecord.visibility = View.GONE
        rvGoldRecord.visibility = View.VISIBLE;
    }

    // showLoading starts the refresh spinner, used only for the first load. loadMore puts the
    // footer into its loading state.
    private fun syncMineGoldRecord(showLoading: Boolean, loadMore: Boolean) {
        if (showLoading) {
            swipeGoldRecord.isRefreshing = true
        }
        if (loadMore) {
            rvGoldRecord.loadMoreDoing()
        }
        // Turned back on before each request, so a list that reached its last page can page again
        // after a refresh.
        rvGoldRecord.setLoadingMoreEnabled(true)
        // Captures the page this request is for. For example, if load-more for page 3 is in flight
        // and the user refreshes, pageNum becomes 1 and the page-3 response is dropped below.
        val requestPage = pageNum
        IncService.incServiceAPI.issueGetGoldRecord(pageNum)
                .compose(RxSchedulers.networkRequest())
                .compose(GlobalErrorProcessor.processGlobalError(true))
                .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(object : ApiObserver<APIPageableResponseListData<GoldRecord>>() {
                    override fun success(apiResponse: APIPageableResponseListData<GoldRecord>) {
                        if (loadMore) {
                            // Runs before the stale check, so the footer leaves its loading state
                            // even for a dropped response.
                            rvGoldRecord.loadMoreDone()
                        }
                        if (requestPage != pageNum) return
                        // Page 1 replaces the whole list or shows the placeholder when empty.
                        if (pageNum == 1) {
                            if (apiResponse.isEmptyData) {
                                showEmptyView()
                            } else {
                                showContentView()
                                goldRecordAdapter.setData(apiResponse.pageableData)
                            }
                        } else {
                            // Later pages are appended only when the response reports more data.
                            if (apiResponse.hasMoreData) {
                                goldRecordAdapter.addMoreData(apiResponse.pageableData)
                            }
                        }
                        // Marks the footer finished once the server reports the last page.
                        if (apiResponse.isLastPage) {
                            rvGoldRecord.noMoreData()
                        }
                        swipeGoldRecord.isRefreshing = false
                    }

                    override fun dealError(apiError: APIError) {
                        super.dealError(apiError)
                        swipeGoldRecord.isRefreshing = false
                        // A failed first page leaves nothing to show. A failed later page keeps
                        // the rows already loaded.
                        if (pageNum == 1) {
                            showEmptyView()
                        }
                        if (loadMore) {
                            // Retry requests the same pageNum, which was already incremented when
                            // the failed load-more began.
                            rvGoldRecord.loadMoreError(View.OnClickListener {
                                syncMineGoldRecord(false, true)
                            })
                        }
                    }
                })
    }

    override fun setupActivityComponent(appComponent: AppComponent) {
    }
}
