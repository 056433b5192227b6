/*
 * Shows a paged list of wallet records fetched from IncService. Pull-to-refresh resets to page 1,
 * and the list's load-more listener moves on to the next page. Every request goes through
 * syncMineGoldRecord, which reads the shared pageNum field. Its callbacks then replace the list
 * for page 1, append for later pages, or switch to the empty view. The subscription is bound to
 * ON_DESTROY, so no callback touches the views after the activity is destroyed.
 */
package com.elvedor.android.usercenter.ui.wallet

import androidx.lifecycle.Lifecycle
import com.elvedor.android.commonres.ui.BaseMVPActivity
import com.elvedor.android.commonsdk.api.APIError
import com.elvedor.android.commonsdk.api.APIPageableResponseListData
import com.elvedor.android.commonsdk.api.ApiObserver
import com.elvedor.android.commonsdk.api.GlobalErrorProcessor
import com.elvedor.android.usercenter.R
import com.elvedor.android.usercenter.api.IncService
import com.elvedor.android.usercenter.entity.WalletRecord
import com.elvedor.android.usercenter.ui.adapter.WalletRecordAdapter
import io.galvafen.library.mvp.http.RxSchedulers
import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent
import io.galvafen.library.mvp.util.RxLifecycleUtils
import io.library.android.recyclerview.LQRRecyclerView
import android.view.View
import kotlinx.android.synthetic.main.inc_activity_wallet_record.*

class IncWalletRecordActivity : BaseMVPActivity<IPresenter>() {

    // The page wanted next. Refresh sets it to 1 and load-more increments it, and success compares
    // it with the requested page to drop outdated responses.
    private var pageNum = 1
    private lateinit var walletRecordAdapter: WalletRecordAdapter

    override fun getLayoutResourceId(): Int = R.layout.inc_activity_wallet_record
    override fun setupActivityComponent(appComponent: AppComponent) {}

    override fun initView() {
        // Starts empty; the first successful page-1 response fills it through setData.
        walletRecordAdapter = WalletRecordAdapter(this, emptyList<WalletRecord>().toMutableList())
        rvWalletRecord.initLoadingFooterView(walletRecordAdapter)
        // The recycler gets the wrapping adapter that carries the loading footer, not
        // walletRecordAdapter itself.
        rvWalletRecord.adapter = walletRecordAdapter.headerAndFooterAdapter
    }

    override fun initListener() {
        swipeWalletRecord.setOnRefreshListener {
            pageNum = 1
            syncMineGoldRecord(false, false)
        }

        rvWalletRecord.setLoadingListener(object : LQRRecyclerView.LoadingListener {
            override fun onLoadMore() {
                // Load-more is ignored during a refresh, so pageNum is not pushed past the page-1
                // reset that is in flight.
                if (swipeWalletRecord.isRefreshing) return
                pageNum++
                syncMineGoldRecord(false, true)
            }
        })

        emptyWalletRecord.configure("\u6682\u65f6\u8fd8\u6ca1\u6709\u4efb\u4f55\u6536\u652f\u8bb0\u5f55\u54e6~", null, null, null)
    }

    override fun initData() {
        syncMineGoldRecord(true, false)
    }

    private fun showEmptyView() {
        emptyWalletRecord.visibility = View.VISIBLE
        rvWalletRecord.visibility = View.GONE
    }

    private fun showContentView() {
        emptyWalletRecord.visibility = View.GONE
        rvWalletRecord.visibility = View.VISIBLE
    }

    private fun syncMineGoldRecord(showLoading: Boolean, loadMore: Boolean) {
        if (showLoading) {
            swipeWalletRecord.isRefreshing = true
        }
        if (loadMore) {
            rvWalletRecord.loadMoreDoing()
        }
        // Re-enabled on every request so a refresh can load more again after an earlier
        // noMoreData.
        rvWalletRecord.setLoadingMoreEnabled(true)
        // Snapshot of the page at request time. For example, if a page-3 load-more answers after a
        // refresh has set pageNum back to 1, its response is discarded in success.
        val requestedPage = pageNum
        IncService.incServiceAPI
            .issueGetWalletRecord(requestedPage)
            .compose(RxSchedulers.networkRequest())
            .compose(GlobalErrorProcessor.processGlobalError(true))
            .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(object : ApiObserver<APIPageableResponseListData<WalletRecord>>() {
                override fun success(apiResponse: APIPageableResponseListData<WalletRecord>) {
                    if (loadMore) {
                        rvWalletRecord.loadMoreDone()
                    }
                    // Responses for a page that is no longer current are dropped, so an old page
                    // can't overwrite or extend a newer list.
                    if (requestedPage != pageNum) return
                    if (requestedPage == 1) {
                        if (apiResponse.isEmptyData) {
                            showEmptyView()
                        } else {
                            showContentView()
                            walletRecordAdapter.setData(apiResponse.pageableData)
                        }
                    } else {
                        if (apiResponse.hasMoreData) {
                            walletRecordAdapter.addMoreData(apiResponse.pageableData)
                        }
                    }
                    // Stops further load-more once the server marks this page as the last.
                    if (apiResponse.isLastPage) {
                        rvWalletRecord.noMoreData()
                    }
                    swipeWalletRecord.isRefreshing = false
                }

                // After the base error handling, a failure while pageNum is 1 shows the empty
                // view. A failed load-more offers a retry that requests the current pageNum again,
                // since that value was already incremented.
                override fun dealError(apiError: APIError) {
                    super.dealError(apiError)
                    swipeWalletRecord.isRefreshing = false
                    if (pageNum == 1) {
                        showEmptyView()
                    }
                    if (loadMore) {
                        rvWalletRecord.loadMoreError { syncMineGoldRecord(false, true) }
                    }
                }
            })
    }
}
