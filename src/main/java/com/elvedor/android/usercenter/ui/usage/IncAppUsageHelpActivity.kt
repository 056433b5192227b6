/*
 * Shows a list of usage-help topics fetched from the service, and on a tap fetches that topic's
 * detail and opens IncUsageHelperDetailActivity with its content. initView creates the adapter
 * that initData fills and initListener reads. Each request shows a loading indicator when
 * subscribed. Both success and dealError hide it. Each subscription is bound to the activity until
 * ON_DESTROY.
 */
package com.elvedor.android.usercenter.ui.usage

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import com.elvedor.android.commonres.ui.BaseMVPActivity
import com.elvedor.android.commonres.util.UIHelper
import com.elvedor.android.commonsdk.api.APIError
import com.elvedor.android.commonsdk.api.APIResponseData
import com.elvedor.android.commonsdk.api.APIResponseListData
import com.elvedor.android.commonsdk.api.ApiObserver
import com.elvedor.android.commonsdk.api.GlobalErrorProcessor
import com.elvedor.android.commonsdk.helper.openActivity
import com.elvedor.android.commonsdk.util.APIDataHelper
import com.elvedor.android.usercenter.R
import com.elvedor.android.usercenter.api.IncService
import com.elvedor.android.usercenter.entity.UsageHelperList
import com.elvedor.android.usercenter.entity.UsageHelperListItem
import io.galvafen.library.mvp.http.RxSchedulers
import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent
import io.galvafen.library.mvp.util.RxLifecycleUtils
import io.library.android.adapter.LQRAdapterForRecyclerView
import io.library.android.adapter.LQRViewHolder
import io.library.android.adapter.LQRViewHolderForRecyclerView
import io.library.android.adapter.OnItemClickListener
import io.library.android.recyclerview.LQRRecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers

class IncAppUsageHelpActivity : BaseMVPActivity<IPresenter>() {
    override fun getLayoutResourceId(): Int {
        return R.layout.inc_activity_usage_help
    }

    override fun setupActivityComponent(appComponent: AppComponent) {

    }

    override fun initView() {
        // Starts with an empty mutable list so the RecyclerView has an adapter before the list
        // request returns.
        usageHelperAdapter = UsageHelperAdapter(this, mutableListOf())
        findViewById<LQRRecyclerView>(R.id.rvUsageHelper).adapter = usageHelperAdapter
    }

    override fun initData() {
        // The list request carries no parameters. The whole result replaces the adapter data in
        // success.
        IncService.incServiceAPI.issueGetUsageHelperList()
            .compose(RxSchedulers.networkRequest())
            .compose(GlobalErrorProcessor.processGlobalError(true))
            .doOnSubscribe { UIHelper.showLoading(this) }
            .subscribeOn(AndroidSchedulers.mainThread())
            .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(object : ApiObserver<APIResponseListData<UsageHelperList>>() {
                override fun success(apiResponse: APIResponseListData<UsageHelperList>) {
                    UIHelper.hideLoading()
                    // Assigning data replaces the entire list rather than appending, so reloading
                    // never duplicates topics.
                    usageHelperAdapter.data = apiResponse.data
                }

                override fun dealError(apiError: APIError) {
                    // The base error handling runs first, then the loader is closed so a failed
                    // request does not leave it showing.
                    super.dealError(apiError)
                    UIHelper.hideLoading()
                }
            })
    }

    override fun initListener() {
        usageHelperAdapter.onItemClickListener = object: OnItemClickListener{
            override fun onItemClick(lqrViewHolder: LQRViewHolder?, viewGroup: ViewGroup?, view: View?, pos: Int) {
                // pos indexes the adapter's current data. A topic with a null id returns early, so
                // the tap sends no request and opens nothing.
                val id = usageHelperAdapter.data[pos].id ?: return
                IncService.incServiceAPI
                    .issueGetUsageHelperListItem(APIDataHelper.generateRequestBody(mapOf(Pair("id", id))))
                    .compose(RxSchedulers.networkRequest())
                    .compose(GlobalErrorProcessor.processGlobalError(true))
                    .doOnSubscribe { UIHelper.showLoading(this@IncAppUsageHelpActivity) }
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .`as`(RxLifecycleUtils.bindUntilEvent(this@IncAppUsageHelpActivity, Lifecycle.Event.ON_DESTROY))
                    .subscribe(object : ApiObserver<APIResponseData<UsageHelperListItem>>() {
                        override fun success(apiResponse: APIResponseData<UsageHelperListItem>) {
                            UIHelper.hideLoading()
                            // A null response body or null content becomes an empty string, so the
                            // detail screen always receives a string under "content".
                            this@IncAppUsageHelpActivity.openActivity(Intent(this@IncAppUsageHelpActivity, IncUsageHelperDetailActivity::class.java).putExtra("content", apiResponse.data?.content?:""))
                        }

                        override fun dealError(apiError: APIError) {
                            super.dealError(apiError)
                            UIHelper.hideLoading()
                        }
                    })
            }

        }
    }

    /**
     * Declared lateinit, so any access before initView assigns it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var usageHelperAdapter: UsageHelperAdapter

    inner class UsageHelperAdapter(context: Context, data: MutableList<UsageHelperList>) :
        LQRAdapterForRecyclerView<UsageHelperList>(context, data, R.layout.inc_rv_item_usage_helper) {
        override fun convert(helper: LQRViewHolderForRecyclerView, item: UsageHelperList, position: Int) {
            // Each row shows only the topic name, and a null name becomes empty text.
            helper.setText(R.id.tv_left, item.name?:"")
        }
    }
}
