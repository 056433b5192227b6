/*
 * Shows a group's members in a paged list, with the group's managers in a separate list placed as
 * a header above them, for the group id passed in the launching Intent. initView builds both
 * adapters and attaches the managers list as a header of the members recycler view. initListener
 * wires search filtering, item taps, pull-to-refresh and load-more, and initData starts the first
 * fetch. Both lists come from the same endpoint and differ by the "type" field: managers arrive as
 * one page of 30, members in pages of 20 tracked by the shared pageNum field.
 */
package com.elvedor.android.org.ui.detail

import com.elvedor.android.commonsdk.arouter.ARouterPathConstants
import com.alibaba.android.arouter.facade.annotation.Route
import android.app.Activity
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout

import androidx.lifecycle.Lifecycle

import com.elvedor.android.commonres.helper.onClick
import com.elvedor.android.commonres.ui.BaseMVPActivity
import com.elvedor.android.commonsdk.api.APIError
import com.elvedor.android.commonsdk.api.APIPageableResponseListData
import com.elvedor.android.commonsdk.api.ApiObserver
import com.elvedor.android.commonsdk.api.GlobalErrorProcessor
import com.elvedor.android.commonsdk.util.APIDataHelper
import com.elvedor.android.org.R
import com.elvedor.android.org.api.OrgService
import com.elvedor.android.org.entity.OrgGroupMember
import com.elvedor.android.org.entity.hx_user_id
import com.elvedor.android.org.ui.adapter.OrgGroupMembersAdapter

import io.galvafen.library.mvp.arouter.ARouterUtils
import io.galvafen.library.mvp.arouter.BundleHelper
import io.galvafen.library.mvp.http.RxSchedulers
import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent
import io.galvafen.library.mvp.util.RxLifecycleUtils
import io.galvafen.library.mvp.util.UIUtils
import io.library.android.recyclerview.LQRRecyclerView

import kotlinx.android.synthetic.main.org_activity_group_members.*
import kotlinx.android.synthetic.main.org_header_group_members_manage.view.*

@Route(path = ARouterPathConstants.PATH_ORG_MEMBERS)
class OrgGroupMembersActivity : BaseMVPActivity<IPresenter>() {

    // Falls back to an empty string when the extra is absent, so every request still sends a
    // non-null hx_group_id; being lazy, it is read on first use in initView.
    private val hx_group_id by lazy {
        intent.getStringExtra("hx_group_id") ?: ""
    }
    // When true, tapping a member or manager returns that entry's hx_user_id with RESULT_OK and
    // closes the screen; otherwise the tap opens the user card route.
    private val pickAtUser by lazy { intent.getBooleanExtra("pickAtUser", false) }

    // Both adapters share one type; the managers one is created inside initHeaderView, and both
    // must exist before initListener assigns click handlers and filters to them.
    private lateinit var orgGroupMembersAdapter: OrgGroupMembersAdapter
    private lateinit var orgGroupManagersAdapter: OrgGroupMembersAdapter

    // Page of members last requested: reset to 1 on refresh, incremented on load-more, and
    // compared against each response to drop stale ones.
    var pageNum: Int = 1

    override fun getLayoutResourceId(): Int = R.layout.org_activity_group_members

    override fun initView() {
        // Created before initHeaderView runs, because initHeaderView adds the managers header to
        // this adapter.
        orgGroupMembersAdapter = OrgGroupMembersAdapter(this, hx_group_id)
        initHeaderView()
        rvGroupMembers.initLoadingFooterView(orgGroupMembersAdapter)
        // The header-and-footer wrapper is installed instead of the plain adapter, so the managers
        // header and the loading footer render around the member rows.
        rvGroupMembers.adapter =
                orgGroupMembersAdapter.headerAndFooterAdapter
    }

    private fun initHeaderView() {
        // Inflated with a null parent, so no layout params come from the layout root; they are set
        // explicitly below.
        val headerGroupMembersMng: View = LayoutInflater.from(this).inflate(
                R.layout.org_header_group_members_manage,
                null
        )
        // Display width makes the header span the whole row of the list.
        headerGroupMembersMng.headerRoot.layoutParams =
                FrameLayout.LayoutParams(UIUtils.getDisplayWidth(), FrameLayout.LayoutParams.WRAP_CONTENT)
        orgGroupManagersAdapter = OrgGroupMembersAdapter(this, hx_group_id)
        headerGroupMembersMng.rvGroupManagers.adapter = orgGroupManagersAdapter
        orgGroupMembersAdapter.addHeaderView(headerGroupMembersMng)
    }

    override fun initListener() {
       // Clearing the text fires onTextChanged with an empty query, which re-filters both lists
       // and hides the clear controls.
       search_clear.onClick { etQuery.setText("") }
        etQuery.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(editable: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // The same query is applied to both adapters, so a search narrows the managers
                // header and the members below it together.
                orgGroupMembersAdapter.filter.filter(s)
                orgGroupManagersAdapter.filter.filter(s)
                if(s.isNotEmpty()){
                    search_clear.visibility = View.VISIBLE
                }else{
                    search_clear.visibility = View.INVISIBLE
                }
                // tvSearchClear mirrors search_clear, shown only while the query is non-empty.
                tvSearchClear.visibility = search_clear.visibility
            }
        })

        // In pick mode the result uses the entry's own hx_user_id; the card route instead passes
        // the nested user's user_id and hx_user_id, either of which may be null.
        orgGroupManagersAdapter.itemClick = { item ->
            if (pickAtUser) {
                setResult(Activity.RESULT_OK, Intent().putExtra("hx_user_id", item.hx_user_id))
                finish()
            } else {
                ARouterUtils.navigationWithDefaultAnim(
                        "/iInc/UserCard",
                        -1,
                        BundleHelper()
                                .putString("other_user_id", item.user?.user_id)
                                .putString("fromChat", "")
                                .putString("hx_group_id", hx_group_id)
                                .putString("hx_user_id", item.user?.hx_user_id)
                                .build()
                )

            }
        }
        // Same tap behaviour as for managers, applied to member rows.
        orgGroupMembersAdapter.itemClick = { item ->
            if (pickAtUser) {

                setResult(Activity.RESULT_OK, Intent().putExtra("hx_user_id", item.hx_user_id))
                finish()
            } else {
                ARouterUtils.navigationWithDefaultAnim(
                        "/iInc/UserCard",
                        -1,
                        BundleHelper()
                                .putString("other_user_id", item.user?.user_id)
                                .putString("fromChat", "")
                                .putString("hx_group_id", hx_group_id)
                                .putString("hx_user_id", item.user?.hx_user_id)
                                .build()
                )

            }

        }


        // A refresh restarts from page 1 and reloads managers too; showLoading is false because
        // the refresh gesture is already under way.
        swipe_GroupMembers.setOnRefreshListener {
            pageNum = 1
            syncOrgMembersAndManagers(false, false, true)
        }
        rvGroupMembers.setLoadingListener(object : LQRRecyclerView.LoadingListener {
            override fun onLoadMore() {
                // Load-more is ignored during a refresh, so pageNum cannot be advanced while page
                // 1 is being reloaded.
                if (swipe_GroupMembers.isRefreshing) {
                    return
                }
                // For example pageNum 2 becomes 3, requesting members 41 to 60 at 20 per page.
                pageNum++
                syncOrgMembersAndManagers(false, true, false)
            }
        })
    }

    // The first load sets the refresh indicator and fetches both managers and page 1 of members.
    override fun initData() {
        // Load members and managers
        syncOrgMembersAndManagers(true, false, true)
    }

    // Managers are re-fetched only when syncManagers is true, that is on the first load and on
    // refresh; load-more fetches members alone. The two requests run independently and may
    // complete in either order.
    private fun syncOrgMembersAndManagers(showLoading: Boolean, loadMore: Boolean, syncManagers: Boolean) {
        // Load members and managers
        if (syncManagers) {
            syncGroupManagers()
            syncGroupMembers(showLoading, loadMore)
        } else {
            syncGroupMembers(showLoading, loadMore)
        }
    }

    // Asks for type "2" with page 1 and size 30 only, so this request returns at most one page; on
    // success it replaces the header adapter's data.
    private fun syncGroupManagers() {
        OrgService.orgServiceAPI
                .issueGetGroupMembersOrManagers(
                        APIDataHelper.generateRequestBody(
                                mapOf(
                                        "hx_group_id" to hx_group_id,
                                        "page" to 1,
                                        "size" to 30,
                                        "type" to "2"
                                )
                        )
                )
                .compose(RxSchedulers.networkRequest())
                .compose(GlobalErrorProcessor.processGlobalError(true))
                .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(object : ApiObserver<APIPageableResponseListData<OrgGroupMember>>() {
                    override fun success(apiResponse: APIPageableResponseListData<OrgGroupMember>) {
                        orgGroupManagersAdapter.setData(apiResponse.pageableData)
                    }

                    override fun dealError(apiError: APIError) {
                        super.dealError(apiError)
                    }
                })
    }

    // Public so the retry listener in dealError can call it again for the same page.
    fun syncGroupMembers(showLoading: Boolean, loadMore: Boolean) {
        if (showLoading) {
            swipe_GroupMembers.isRefreshing = true
        }
        if (loadMore) {
            rvGroupMembers.loadMoreDoing()
        }
        // Re-enabled on every call, which undoes a previous noMoreData once a refresh or retry
        // starts.
        rvGroupMembers.setLoadingMoreEnabled(true)
        // Captures the page at send time: if a refresh resets pageNum to 1 while page 3 is in
        // flight, the page 3 response no longer matches and is dropped.
        val requestPage = pageNum
        OrgService.orgServiceAPI
                .issueGetGroupMembersOrManagers(
                    APIDataHelper.generateRequestBody(
                        mapOf(
                            "hx_group_id" to hx_group_id,
                            "page" to requestPage,
                            "size" to 20,
                            "type" to "1"
                        )
                    )
                )
                .compose(RxSchedulers.networkRequest())
                .compose(GlobalErrorProcessor.processGlobalError(true))
                .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(object : ApiObserver<APIPageableResponseListData<OrgGroupMember>>() {
                    override fun success(apiResponse: APIPageableResponseListData<OrgGroupMember>) {
                        if (loadMore) {
                            // Runs before the stale check, so the footer leaves its loading state
                            // even when the response is discarded.
                            rvGroupMembers.loadMoreDone()
                        }
                        // A response for a page other than the current one is stale and dropped.
                        if (requestPage != pageNum) {
                            return
                        }
                        // Page 1 replaces the list or shows the empty view; later pages are
                        // appended, but only when hasMoreData is set.
                        if (pageNum == 1) {
                            if (apiResponse.isEmptyData) {
                                showEmptyView()
                            } else {
                                orgGroupMembersAdapter.setData(apiResponse.pageableData)
                                saveGroupMemberToLocal(apiResponse.pageableData)
                            }
                        } else {
                            if (apiResponse.hasMoreData) {
                                orgGroupMembersAdapter.addMoreData(apiResponse.pageableData)
                                saveGroupMemberToLocal(apiResponse.pageableData)
                            }
                        }
                        // Marks the footer as finished; setLoadingMoreEnabled(true) on the next
                        // request turns loading back on.
                        if (apiResponse.isLastPage) {
                            rvGroupMembers.noMoreData()
                        }
                        // Cleared for every accepted page, whether it was a refresh or a
                        // load-more.
                        swipe_GroupMembers.isRefreshing = false
                    }

                    override fun dealError(apiError: APIError) {
                        // The base observer handles the error first, after which the refresh
                        // indicator is cleared.
                        super.dealError(apiError)
                        swipe_GroupMembers.isRefreshing = false
                        if (pageNum > 1) {
                        }
                        if (loadMore) {
                            // The retry reuses the current pageNum without incrementing it, since
                            // onLoadMore already advanced it before the failed request.
                            rvGroupMembers.loadMoreError(View.OnClickListener {
                                syncGroupMembers(false, true)
                            })
                        }
                    }
                })

    }

    fun saveGroupMemberToLocal(groupMembers: List<OrgGroupMember>?) {
        if (groupMembers == null || groupMembers.isEmpty()) {
            return
        }
    }

    fun showEmptyView() {
    }

    override fun setupActivityComponent(appComponent: AppComponent) {
    }
}
