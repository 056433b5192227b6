/*
 * Shows one tab of the user's organization groups, either those they created or those they joined,
 * as a paged list with pull-to-refresh and load-more. The "orgType" argument picks which endpoint
 * every load uses. initData makes the first request; the swipe listener, the load-more listener
 * and two bus events make later ones, and all of them share the pageNum counter. Each response
 * either replaces the list (page 1) or appends to it, switches between the list and an empty view,
 * and passes the received groups as JSON to an IM service found through ARouter. Tapping a row
 * asks that service to open the group's chat by hx_group_id.
 */
package com.elvedor.android.org.ui

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.alibaba.android.arouter.launcher.ARouter
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.elvedor.android.commonres.aidl.IMServiceAIDL
import com.elvedor.android.commonres.ui.BaseMVPFragment
import com.elvedor.android.commonres.widget.CommonBigEmptyView
import com.elvedor.android.commonres.widget.FixedSwipeRefreshLayout
import com.elvedor.android.commonres.widget.LoadMoreLQRRecyclerView
import com.elvedor.android.commonsdk.api.APIError
import com.elvedor.android.commonsdk.api.APIPageableResponseListData
import com.elvedor.android.commonsdk.api.ApiObserver
import com.elvedor.android.commonsdk.api.GlobalErrorProcessor
import com.elvedor.android.commonsdk.event.CommonBusEvent
import com.elvedor.android.org.R
import com.elvedor.android.org.api.OrgService
import com.elvedor.android.org.entity.OrgCreateGroup
import com.elvedor.android.org.event.OrgBusEvent
import io.galvafen.library.mvp.arouter.ARouterUtils
import io.galvafen.library.mvp.glide.transform.GlideCircleTransform
import io.galvafen.library.mvp.http.RxSchedulers
import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent
import io.galvafen.library.mvp.util.GsonUtils
import io.galvafen.library.mvp.util.RxLifecycleUtils
import io.library.android.adapter.LQRAdapterForRecyclerView
import io.library.android.adapter.LQRViewHolder
import io.library.android.adapter.LQRViewHolderForRecyclerView
import io.library.android.adapter.OnItemClickListener
import io.library.android.recyclerview.LQRRecyclerView
import org.greenrobot.eventbus.Subscribe

class OrgContactTabListFragment : BaseMVPFragment<IPresenter>() {

    /**
     * Created in initView, so initListener and any sync call must run after initView.
     */
    private lateinit var orgTabAdapter: LQRAdapterForRecyclerView<OrgCreateGroup>

    /**
     * Read once, on first access. A missing argument gives "", which matches neither "created" nor
     * "joined", so initData, refresh and load-more then request nothing.
     */
    private val orgType by lazy {
        arguments?.getString("orgType") ?: ""
    }

    /**
     * The page the next request asks for, starting at 1. Refresh and the bus events reset it to 1,
     * load-more increments it before the request, and each response compares it with the page it
     * asked for.
     */
    var pageNum = 1

    override fun getLayoutResourceId(): Int {
        return R.layout.org_fragment_contacts_tab_list
    }

    override fun initView(view: View) {

        // Starts with an empty mutable list. Rows arrive later through the data assignment or
        // addMoreData in the sync methods.
        orgTabAdapter = object : LQRAdapterForRecyclerView<OrgCreateGroup>(
            mHostContext,
            emptyList<OrgCreateGroup>().toMutableList(),
            R.layout.org_rv_item_contact
        ) {
            override fun convert(helper: LQRViewHolderForRecyclerView, item: OrgCreateGroup, position: Int) {
                // Loads the group avatar center-cropped and then made circular, showing the
                // default group avatar drawable until the image loads.
                Glide.with(helper.context)
                        .load(item.avatar_group)
                        .placeholder(R.drawable.org_default_groups_avatar)
                        .transform(CenterCrop(), GlideCircleTransform())
                        .into(helper.getView<ImageView>(R.id.iv_user_avatar))
                helper.setText(R.id.tv_org_name, item.groupname)
            }
        }

        // The footer is set up on the adapter first. The RecyclerView is then given the adapter's
        // header-and-footer wrapper rather than orgTabAdapter itself, so the loading footer is
        // part of what the list shows.
        this.requireView().findViewById<LoadMoreLQRRecyclerView>(R.id.rv_org_groups).initLoadingFooterView(this.orgTabAdapter)
        this.requireView().findViewById<LoadMoreLQRRecyclerView>(R.id.rv_org_groups).adapter = this.orgTabAdapter.headerAndFooterAdapter as RecyclerView.Adapter<RecyclerView.ViewHolder>?
    }

    override fun initListener() {

        this.orgTabAdapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(holder: LQRViewHolder?, parent: ViewGroup?, view: View?, position: Int) {
                //打开聊天界面
                this@OrgContactTabListFragment.orgTabAdapter.data[position].hx_group_id?.let {
                    val imService: IMServiceAIDL? = ARouter.getInstance().build("/iIM/ServiceIMPL").navigation() as? IMServiceAIDL
                    imService?.openEMGroup(it)
                }
            }
        })

        this.requireView().findViewById<FixedSwipeRefreshLayout>(R.id.swipe_org_groups).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // Reset before the request so that the response takes the page-1 branch and
                // replaces the list instead of appending to it.
                this@OrgContactTabListFragment.pageNum = 1
                when (this@OrgContactTabListFragment.orgType) {
                    "created" -> this@OrgContactTabListFragment.syncMineCreateGroup(showLoading = false, loadMore = false)
                    "joined" -> this@OrgContactTabListFragment.syncMineJoinedGroup(showLoading = false, loadMore = false)
                }
            }
        })

        this.requireView().findViewById<LoadMoreLQRRecyclerView>(R.id.rv_org_groups).setLoadingListener(object : LQRRecyclerView.LoadingListener {
            override fun onLoadMore() {
                // Skipped while the swipe spinner shows, so pageNum does not advance during a
                // refresh. For example, with a refresh in flight and pageNum 1, a load-more would
                // make pageNum 2, and the refresh's page-1 response would then be dropped by the
                // stale check.
                val isRefreshing = this@OrgContactTabListFragment.requireView().findViewById<FixedSwipeRefreshLayout>(R.id.swipe_org_groups).isRefreshing
                if (isRefreshing) {
                    return
                }
                this@OrgContactTabListFragment.pageNum++
                when (this@OrgContactTabListFragment.orgType) {
                    "created" -> this@OrgContactTabListFragment.syncMineCreateGroup(showLoading = false, loadMore = true)
                    "joined" -> this@OrgContactTabListFragment.syncMineJoinedGroup(showLoading = false, loadMore = true)
                }
            }
        })


        // Sets the empty view's text, icon and button for each tab: "created" links to the create
        // screen and "joined" to the search screen. Any other type leaves the empty view
        // unconfigured.
        when (this.orgType) {
            "created" -> {
                requireView().findViewById<CommonBigEmptyView>(R.id.empty_org_tab).configure(
                    "暂时还没有创建任何组织哦~",
                    R.drawable.org_ic_empty_group,
                    "创建组织",
                    {
                        ARouterUtils.navigationWithDefaultAnim("/iOrg/Create", -1, null)
                    }
                )
            }

            "joined" -> {
                requireView().findViewById<CommonBigEmptyView>(R.id.empty_org_tab).configure(
                    "暂时还没有加入任何组织哦~",
                    R.drawable.org_ic_empty_group,
                    "加入组织",
                    {
                        ARouterUtils.navigationWithDefaultAnim("/iOrg/Search", -1, null)
                    }
                )
            }
        }
    }

    /**
     * The first load shows the swipe spinner. Because showLoading is true, processGlobalError
     * receives false.
     */
    override fun initData() {
        when (this.orgType) {
            "created" -> this@OrgContactTabListFragment.syncMineCreateGroup(showLoading = true, loadMore = false)
            "joined" -> this@OrgContactTabListFragment.syncMineJoinedGroup(showLoading = true, loadMore = false)
        }
    }

    /**
     * Only the "created" tab reloads, from page 1 and without the spinner.
     */
    @Subscribe
    fun receiveRefreshCreateGroupListEvent(event: OrgBusEvent.RefreshCreateGroupListEvent) {
        if (this@OrgContactTabListFragment.orgType == "created") {
            this@OrgContactTabListFragment.pageNum = 1
            this@OrgContactTabListFragment.syncMineCreateGroup(false, false)
        }
    }

    @Subscribe
    fun receiveExitOrLeaveGroupEvent(event: CommonBusEvent.ExitOrLeaveGroupEvent) {
        // Resets pageNum for any tab. The "created" tab then reloads its created list; every other
        // type, including the "" default, reloads the joined list.
        this@OrgContactTabListFragment.pageNum = 1
        if (this@OrgContactTabListFragment.orgType == "created") {
            this@OrgContactTabListFragment.syncMineCreateGroup(false, false)
        }else{
            this@OrgContactTabListFragment.syncMineJoinedGroup(false, false)
        }
    }

    /**
     * The two views are exclusive: one is VISIBLE and the other GONE.
     */
    fun showEmptyView() {
        requireView().findViewById<CommonBigEmptyView>(R.id.empty_org_tab).visibility = View.VISIBLE
        requireView().findViewById<LoadMoreLQRRecyclerView>(R.id.rv_org_groups).visibility = View.GONE
    }

    fun showContentView() {
        requireView().findViewById<CommonBigEmptyView>(R.id.empty_org_tab).visibility = View.GONE
        requireView().findViewById<LoadMoreLQRRecyclerView>(R.id.rv_org_groups).visibility = View.VISIBLE
    }

    /**
     * Shows the spinner if asked, puts the footer into its loading state for load-more, re-enables
     * load-more, then requests the current pageNum. The subscription is tied to the fragment's
     * ON_DESTROY event.
     */
    fun syncMineCreateGroup(showLoading: Boolean, loadMore: Boolean) {
        if (showLoading) {
            requireView().findViewById<FixedSwipeRefreshLayout>(R.id.swipe_org_groups).isRefreshing = true
        }
        if (loadMore) {
            requireView().findViewById<LoadMoreLQRRecyclerView>(R.id.rv_org_groups).loadMoreDoing()
        }
        requireView().findViewById<LoadMoreLQRRecyclerView>(R.id.rv_org_groups).isLoadingMoreEnabled = true
        // Captured so that success can tell whether pageNum changed while the request was in
        // flight.
        val requestPage = this@OrgContactTabListFragment.pageNum
        (OrgService.orgServiceAPI.issueGetMineCreateGroup(this@OrgContactTabListFragment.pageNum))
                .compose(RxSchedulers.networkRequest())
                .compose(GlobalErrorProcessor.processGlobalError(!showLoading))
                .`as`(RxLifecycleUtils.bindUntilEvent(this@OrgContactTabListFragment, Lifecycle.Event.ON_DESTROY))
                .subscribe(object : ApiObserver<APIPageableResponseListData<OrgCreateGroup>>() {
                    override fun success(apiResponse: APIPageableResponseListData<OrgCreateGroup>) {
                        if (loadMore) {
                            // Runs before the stale check, so the footer leaves its loading state
                            // even when the response is then dropped.
                            requireView().findViewById<LoadMoreLQRRecyclerView>(R.id.rv_org_groups).loadMoreDone()
                        }
                        // Drops stale responses. Suppose load-more asks for page 2 and a refresh
                        // then sets pageNum to 1; when page 2 arrives, 2 != 1, so it returns and
                        // leaves the list for the page-1 response.
                        if (requestPage != this@OrgContactTabListFragment.pageNum) return
                        // The page that was requested decides the branch. Page 1 either swaps in the
                        // new list or shows the empty view when there is no data.
                        if (requestPage == 1) {
                            if (apiResponse.isEmptyData) {
                                //数据为空时
                                showEmptyView()
                            } else {
                                showContentView()
                                orgTabAdapter.data = apiResponse.pageableData
                                saveGroupToIMSide(apiResponse.pageableData)
                            }
                        } else {
                            // A later page is appended and sent to the IM service only when
                            // hasMoreData is true; otherwise its items are not added.
                            if (apiResponse.hasMoreData) {
                                orgTabAdapter.addMoreData(apiResponse.pageableData)
                                saveGroupToIMSide(apiResponse.pageableData)
                            }
                        }

                        // Checked on every page, including page 1, so a one-page result stops
                        // further load-more at once.
                        if (apiResponse.isLastPage) {
                            requireView().findViewById<LoadMoreLQRRecyclerView>(R.id.rv_org_groups).noMoreData()
                        }

                        // Clears the spinner whether or not this call showed it.
                        requireView().findViewById<FixedSwipeRefreshLayout>(R.id.swipe_org_groups).isRefreshing = false
                    }


                    override fun dealError(apiError: APIError) {
                        super.dealError(apiError)
                        requireView().findViewById<FixedSwipeRefreshLayout>(R.id.swipe_org_groups).isRefreshing = false
                        // Uses the current pageNum, so a failure while on the first page switches
                        // to the empty view.
                        if (pageNum == 1) {
                            showEmptyView()
                        }
                        if (loadMore) {
                            // The retry reuses the current pageNum without incrementing it. If
                            // page 3 failed, tapping the footer requests page 3 again.
                            requireView().findViewById<LoadMoreLQRRecyclerView>(R.id.rv_org_groups).loadMoreError(object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    syncMineCreateGroup(false, true)
                                }
                            })
                        }
                    }
                })
    }


    /**
     * Follows the same flow as syncMineCreateGroup but calls the joined-groups endpoint and
     * retries itself. Unlike the created variant, it is private.
     */
    private fun syncMineJoinedGroup(showLoading: Boolean, loadMore: Boolean) {
        if (showLoading) {
            requireView().findViewById<FixedSwipeRefreshLayout>(R.id.swipe_org_groups).isRefreshing = true
        }
        if (loadMore) {
            requireView().findViewById<LoadMoreLQRRecyclerView>(R.id.rv_org_groups).loadMoreDoing()
        }
        requireView().findViewById<LoadMoreLQRRecyclerView>(R.id.rv_org_groups).isLoadingMoreEnabled = true
        val requestPage = this@OrgContactTabListFragment.pageNum
        (OrgService.orgServiceAPI.issueGetMineJoinGroup(this@OrgContactTabListFragment.pageNum))
                .compose(RxSchedulers.networkRequest())
                .compose(GlobalErrorProcessor.processGlobalError(!showLoading))
                .`as`(RxLifecycleUtils.bindUntilEvent(this@OrgContactTabListFragment, Lifecycle.Event.ON_DESTROY))
                .subscribe(object : ApiObserver<APIPageableResponseListData<OrgCreateGroup>>() {
                    override fun success(apiResponse: APIPageableResponseListData<OrgCreateGroup>) {
                        if (loadMore) {
                            requireView().findViewById<LoadMoreLQRRecyclerView>(R.id.rv_org_groups).loadMoreDone()
                        }
                        // Same stale-response check as in the created list.
                        if (requestPage != this@OrgContactTabListFragment.pageNum) return
                        if (requestPage == 1) {
                            if (apiResponse.isEmptyData) {
                                //数据为空时
                                showEmptyView()
                            } else {
                                //有数据
                                showContentView()
                                orgTabAdapter.data = apiResponse.pageableData
                                saveGroupToIMSide(apiResponse.pageableData)
                            }
                        } else {
                            if (apiResponse.hasMoreData) {
                                orgTabAdapter.addMoreData(apiResponse.pageableData)
                                saveGroupToIMSide(apiResponse.pageableData)
                            }
                        }

                        if (apiResponse.isLastPage) {
                            requireView().findViewById<LoadMoreLQRRecyclerView>(R.id.rv_org_groups).noMoreData()
                        }

                        requireView().findViewById<FixedSwipeRefreshLayout>(R.id.swipe_org_groups).isRefreshing = false
                    }


                    override fun dealError(apiError: APIError) {
                        super.dealError(apiError)
                        requireView().findViewById<FixedSwipeRefreshLayout>(R.id.swipe_org_groups).isRefreshing = false
                        if (pageNum == 1) {
                            showEmptyView()

                        }
                        if (loadMore) {
                            requireView().findViewById<LoadMoreLQRRecyclerView>(R.id.rv_org_groups).loadMoreError(object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    syncMineJoinedGroup(false, true)
                                }
                            })
                        }
                    }
                })
    }

    /**
     * A null list does nothing. Otherwise the whole list passed in is serialized to JSON with
     * GsonUtils and handed to saveEaseGroupListInfo; a null JSON result or a missing service skips
     * the call. Each call sends only the page just received, not the full adapter list.
     */
    fun saveGroupToIMSide(orgCreateGroups: List<OrgCreateGroup>?) {
        orgCreateGroups?.apply {
            val imService: IMServiceAIDL? = ARouter.getInstance().build("/iIM/ServiceIMPL").navigation() as? IMServiceAIDL
            val saveGroupString = GsonUtils.toJson(orgCreateGroups)
            if (saveGroupString != null) {
                imService?.saveEaseGroupListInfo(saveGroupString)
            }
        }
    }

    override fun setupFragmentComponent(appComponent: AppComponent) {
    }
}
