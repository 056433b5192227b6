/*
 * Shows a searchable, paged list of a chat group's members and returns the user's picks to the
 * caller as a JSON string under the "result" extra. Refresh and the first load fetch the first
 * page of managers and the current page of members in parallel, then merge them. Load-more fetches
 * only further member pages. A shared page counter decides whether a response replaces the list,
 * is appended, or is dropped as stale. The adapter reports selection changes back, and those
 * changes drive the toolbar button's enabled state and count.
 */
package com.elvedor.android.im.ui.redpacket

import android.app.Activity
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.lifecycle.Lifecycle
import com.elvedor.android.commonres.helper.onClick
import com.elvedor.android.commonres.ui.BaseMVPActivity
import com.elvedor.android.commonsdk.api.APIError
import com.elvedor.android.commonsdk.api.APIPageableResponseListData
import com.elvedor.android.commonsdk.api.ApiObserver
import com.elvedor.android.commonsdk.api.GlobalErrorProcessor
import com.elvedor.android.commonsdk.api.PageableListData
import com.elvedor.android.commonsdk.util.APIDataHelper
import com.elvedor.android.im.R
import com.elvedor.android.im.api.IMService
import com.elvedor.android.im.entity.IMGroupMember
import com.elvedor.android.im.ui.adapter.IMRedPacketChooseMemberAdapter
import io.galvafen.library.mvp.http.RxSchedulers
import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent
import io.galvafen.library.mvp.util.GsonUtils
import io.galvafen.library.mvp.util.KeyboardUtils
import io.galvafen.library.mvp.util.RxLifecycleUtils
import io.library.android.recyclerview.LQRRecyclerView
import io.reactivex.Observable
import io.reactivex.functions.BiFunction
import kotlinx.android.synthetic.main.im_rp_activity_choose_members.*

class IMRPChooseMemberActivity : BaseMVPActivity<IPresenter>() {

    // Read once from the launching intent, with an empty string when the extra is absent; every
    // request sends it unchanged.
    private val hx_group_id: String by lazy { intent.getStringExtra("hx_group_id") ?: "" }
    // Comma-separated ids of members already chosen; the adapter receives them, and the button
    // count splits on commas, so "a,b,c" shows 3.
    private val chooseMemberUserIds: String by lazy { intent.getStringExtra("chooseMemberUserIds") ?: "" }


    private lateinit var chooseMemberAdapter: IMRedPacketChooseMemberAdapter


    // Replaced wholesale whenever the adapter's chooseCallBack fires; this set is what gets
    // serialized into the result.
    private var selectedFilters = mutableSetOf<IMGroupMember>()

    // Shared by refresh, load-more and the stale-response check: refresh resets it to 1 and
    // load-more increments it before requesting.
    private var pageNum = 1

    override fun getLayoutResourceId(): Int {
        return R.layout.im_rp_activity_choose_members
    }

    override fun setupActivityComponent(appComponent: AppComponent) {
    }

    override fun initView() {
        chooseMemberAdapter = IMRedPacketChooseMemberAdapter(this, chooseMemberUserIds)
        // The loading footer is attached to the adapter first, and the recycler view then receives
        // the adapter's header/footer wrapper rather than the adapter itself.
        rvChooseMembers.initLoadingFooterView(chooseMemberAdapter)
        rvChooseMembers.adapter = chooseMemberAdapter.headerAndFooterAdapter

        empty_org_members.configure("暂时还没有任何成员哦~", null, null, null)
        // Without preselected ids nothing can be confirmed yet, so the button starts disabled;
        // otherwise it starts enabled and shows the preselected count.
        if (chooseMemberUserIds.isEmpty()) {
            //初始化成员选择框状态
            getSmartToolBar()?.tvToolbarRightBtn?.isEnabled = false
            getSmartToolBar()?.tvToolbarRightBtn?.text = "确定"
        } else {
            getSmartToolBar()?.tvToolbarRightBtn?.isEnabled = true
            getSmartToolBar()?.tvToolbarRightBtn?.text = String.format("确定(%s)", chooseMemberUserIds.split(",").size)
        }
    }

    override fun initListener() {
        getSmartToolBar()?.setRightTextClickListener(View.OnClickListener {
            //转成json直接返回list
            setResult(Activity.RESULT_OK, Intent().putExtra("result", GsonUtils.toJson(selectedFilters)))
            finish()
        })

        search_clear.onClick {
            etQuery.setText("")
            KeyboardUtils.hideSoftInput(this@IMRPChooseMemberActivity)
        }
        etQuery.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Every keystroke re-runs the adapter's filter with the full current text.
                chooseMemberAdapter.filter.filter(s)
                if (s.isNotEmpty()) {
                    search_clear.visibility = View.VISIBLE
                } else {
                    search_clear.visibility = View.INVISIBLE
                }
                // The second clear control always mirrors the visibility of the first.
                tvSearchClear.visibility = search_clear.visibility
            }

            override fun afterTextChanged(editable: Editable) {
            }
        })

        // The adapter passes its whole current selection, so the set is cleared and refilled, not
        // merged; an empty selection disables the button and drops the count.
        chooseMemberAdapter.chooseCallBack = {
            selectedFilters.clear()
            selectedFilters.addAll(it)
            getSmartToolBar()?.tvToolbarRightBtn?.isEnabled = selectedFilters.isNotEmpty()
            if (selectedFilters.isEmpty())
                getSmartToolBar()?.tvToolbarRightBtn?.text = "确定"
            else
                getSmartToolBar()?.tvToolbarRightBtn?.text = String.format("确定(%s)", selectedFilters.size)
        }
        swipeChooseMembers.setOnTouchListener(View.OnTouchListener { v, event ->
            KeyboardUtils.hideSoftInput(this)
            // Returning false leaves the touch unconsumed, so the swipe layout still scrolls and
            // refreshes after the keyboard is hidden.
            return@OnTouchListener false

        })
        swipeChooseMembers.setOnRefreshListener {
            pageNum = 1
            // Refresh goes back to page 1 and reloads managers too; showLoading is false because
            // the swipe layout already shows its own spinner.
            syncOrgMembersAndManagers(false, false, true)
        }
        rvChooseMembers.setLoadingListener(object : LQRRecyclerView.LoadingListener {
            override fun onLoadMore() {
                // Skipped during a refresh so pageNum is not advanced while page 1 is being
                // reloaded.
                if (swipeChooseMembers.isRefreshing) return
                pageNum++
                syncOrgMembersAndManagers(false, true, false)
            }
        })
    }

    override fun initData() {
        syncOrgMembersAndManagers(true, false, true)
    }

    // showLoading starts the swipe spinner, loadMore drives the footer state, and syncManagers
    // merges a managers page in front of the members page.
    private fun syncOrgMembersAndManagers(showLoading: Boolean, loadMore: Boolean, syncManagers: Boolean) {
        if (showLoading)
            swipeChooseMembers.isRefreshing = true
        if (loadMore) rvChooseMembers.loadMoreDoing()
        rvChooseMembers.setLoadingMoreEnabled(true)
        // Captured so a late response, such as page 3 arriving after a refresh reset pageNum to 1,
        // can be recognised and ignored in success.
        val requestPage = pageNum
        var observable: Observable<APIPageableResponseListData<IMGroupMember>>
        // Managers are requested as type "2", always page 1 with size 30; members are requested as
        // type "1" at the current page with size 20.
        if (syncManagers) {
            val issueManagers: Observable<APIPageableResponseListData<IMGroupMember>> = IMService.imServiceAPI.issueGetGroupMembersOrManagers(APIDataHelper.generateRequestBody(mapOf(
                    Pair("hx_group_id", hx_group_id),
                    Pair("page", 1),
                    Pair("size", 30),
                    Pair("type", "2")
            )))
            val issueMembers: Observable<APIPageableResponseListData<IMGroupMember>> = IMService.imServiceAPI.issueGetGroupMembersOrManagers(APIDataHelper.generateRequestBody(mapOf(
                    Pair("hx_group_id", hx_group_id),
                    Pair("page", pageNum),
                    Pair("size", 20),
                    Pair("type", "1")
            )))
            // zip emits once both calls finish; managers come first in the merged list, and paging
            // fields come only from the members response, so a failed managers call simply leaves
            // managers out.
            observable = Observable.zip(issueManagers, issueMembers, BiFunction { managersResponse, membersResponse ->
                val dataList = ArrayList<IMGroupMember>()
                val pageableListData = PageableListData<IMGroupMember>()
                val combinedResponse = APIPageableResponseListData<IMGroupMember>()
                if (managersResponse.isSuccessful) {
                    dataList.addAll(managersResponse.pageableData ?: emptyList())
                }
                if (membersResponse.isSuccessful) {
                    dataList.addAll(membersResponse.pageableData ?: emptyList())
                    pageableListData.current_page = membersResponse.data?.current_page
                    pageableListData.last_page = membersResponse.data?.last_page
                }

                pageableListData.data = ArrayList(dataList)
                combinedResponse.data = pageableListData
                // The combined response always gets this fixed code and an empty message, whatever
                // the two underlying responses returned.
                combinedResponse.errorCode = 10000
                combinedResponse.errorMsg = ""
                combinedResponse
            })
        } else observable = IMService.imServiceAPI.issueGetGroupMembersOrManagers(APIDataHelper.generateRequestBody(mapOf(
                Pair("hx_group_id", hx_group_id),
                Pair("page", pageNum),
                Pair("size", 20),
                Pair("type", "1")
        )))
        observable.compose(RxSchedulers.networkRequest())
                .compose(GlobalErrorProcessor.processGlobalError(true))
                .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(object : ApiObserver<APIPageableResponseListData<IMGroupMember>>() {
                    override fun success(apiResponse: APIPageableResponseListData<IMGroupMember>) {
                        // The footer is released before the stale check so it cannot stay stuck in
                        // the loading state when a response is dropped.
                        if (loadMore) rvChooseMembers.loadMoreDone()
                        if (requestPage != pageNum) return
                        // Page 1 replaces the adapter data or switches to the empty view; later
                        // pages are appended only when hasMoreData.
                        if (pageNum == 1) {
                            if (apiResponse.isEmptyData) {
                                showEmptyView()
                            } else {
                                showContentView()
                                chooseMemberAdapter.setData(apiResponse.pageableData)
                            }
                        } else {
                            if (apiResponse.hasMoreData) chooseMemberAdapter.addMoreData(apiResponse.pageableData)
                        }
                        // Marks the footer as finished so no further load-more requests start.
                        if (apiResponse.isLastPage) rvChooseMembers.noMoreData()
                        swipeChooseMembers.isRefreshing = false
                    }

                    // A page-1 failure shows the empty view; a load-more failure installs a retry
                    // that reloads the already incremented pageNum without managers.
                    override fun dealError(apiError: APIError) {
                        super.dealError(apiError)
                        swipeChooseMembers.isRefreshing = false
                        //首页加载失败时显示空白页
                        if (pageNum == 1) showEmptyView()
                        if (loadMore) rvChooseMembers.loadMoreError { syncOrgMembersAndManagers(false, true, false) }
                    }
                })
    }

    // The empty view and the swipe list are mutually exclusive, and showContentView reverses this
    // pair.
    private fun showEmptyView() {
        empty_org_members.visibility = View.VISIBLE
        swipeChooseMembers.visibility = View.GONE
    }

    private fun showContentView() {
        empty_org_members.visibility = View.GONE
        swipeChooseMembers.visibility = View.VISIBLE
    }


}
