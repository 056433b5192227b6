/*
 * Shows a paged list of the users on a group's blacklist, with pull-to-refresh, load-more paging,
 * and a confirmed action that takes a user off the blacklist. initView builds the adapter and
 * attaches it to the recycler view. initListener then wires the refresh, load-more and restore
 * callbacks onto that adapter, so it needs initView to have run first. initData requests page 1.
 * syncGroupBlackListMembers and the listeners share pageNum, and a response is dropped when
 * pageNum has moved on since its request was sent.
 */
package com.elvedor.android.org.ui.manage

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.elvedor.android.commonres.GroupRankBgSpan
import com.elvedor.android.commonres.GroupRankColor
import com.elvedor.android.commonres.helper.onClick
import com.elvedor.android.commonres.ui.BaseMVPActivity
import com.elvedor.android.commonres.ui.dialog.CommonActionsDialog
import com.elvedor.android.commonres.util.UIHelper
import com.elvedor.android.commonsdk.api.APIError
import com.elvedor.android.commonsdk.api.APIPageableResponseListData
import com.elvedor.android.commonsdk.api.APIResponse
import com.elvedor.android.commonsdk.api.ApiObserver
import com.elvedor.android.commonsdk.api.GlobalErrorProcessor
import com.elvedor.android.commonsdk.util.APIDataHelper
import com.elvedor.android.org.R
import com.elvedor.android.org.api.OrgService
import com.elvedor.android.org.entity.OrgGroupMember
import com.elvedor.android.org.entity.user_name
import io.galvafen.library.mvp.arouter.ARouterUtils
import io.galvafen.library.mvp.arouter.BundleHelper
import io.galvafen.library.mvp.glide.transform.GlideCircleTransform
import io.galvafen.library.mvp.http.RxSchedulers
import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent
import io.galvafen.library.mvp.util.RxLifecycleUtils
import io.galvafen.library.mvp.util.SpanUtils
import io.galvafen.library.mvp.util.ToastHelper
import io.galvafen.library.mvp.util.UIUtils
import io.library.android.adapter.LQRAdapterForRecyclerView
import io.library.android.adapter.LQRViewHolderForRecyclerView
import io.library.android.recyclerview.LQRRecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.org_activity_group_blacklist_members.*

class OrgGroupBlackListMembersActivity : BaseMVPActivity<IPresenter>() {

    // Read from the intent on first access and cached; an absent extra becomes an empty string,
    // and the same value is sent with both requests and passed to the user card.
    private val hx_group_id by lazy {
        intent.getStringExtra("hx_group_id") ?: ""
    }

    override fun getLayoutResourceId(): Int = R.layout.org_activity_group_blacklist_members

    override fun setupActivityComponent(appComponent: AppComponent) {
    }

    // Assigned in initView; any access before that throws because the property is lateinit.
    private lateinit var orgBlacklistMembersAdapter: OrgBlackListMemberAdapter

    //分页参数
    private var pageNum = 1

    override fun initView() {
        orgBlacklistMembersAdapter = OrgBlackListMemberAdapter(this)
        rvGroupMembers.initLoadingFooterView(orgBlacklistMembersAdapter)
        rvGroupMembers.adapter = orgBlacklistMembersAdapter.headerAndFooterAdapter
    }

    override fun initListener() {
        swipe_GroupMembers.setOnRefreshListener {
            // Resetting to page 1 makes the success handler replace the adapter data with setData
            // instead of appending to it.
            pageNum = 1
            syncGroupBlackListMembers(isShowLoading = false, isLoadMore = false)
        }

        rvGroupMembers.setLoadingListener(object : LQRRecyclerView.LoadingListener {
            override fun onLoadMore() {

                // Load-more is ignored during a refresh. Otherwise pageNum would advance to 2
                // while the page-1 request is in flight, and its response would fail the
                // requestPage check and be discarded.
                if (swipe_GroupMembers.isRefreshing) {
                    return
                }
                // pageNum is advanced before the request and not rolled back on failure, so the
                // loadMoreError retry asks for the same page again.
                pageNum++
                syncGroupBlackListMembers(isShowLoading = false, isLoadMore = true)
            }
        })

        // The dialog receives the member and its bind-time position; the actual removal finds the
        // member's position again after the server confirms.
        orgBlacklistMembersAdapter.restoreAction = { membersItem, position ->
            CommonActionsDialog.generate {
                setTitle("取消黑名单")
                setContent("确认取消拉黑${membersItem.user_name}吗？取消后对方可以重新申请加入您的组织！")
                // Only the confirm button starts the removal request; the cancel handler does
                // nothing further.
                setConfirmBtnLabel(UIUtils.getString(R.string.common_ok)) {
                    removeUserFromBlacklist(membersItem, position)
                }
                setCancelBtnLabel(UIUtils.getString(R.string.common_cancel)) {

                }
                create()
            }.show(supportFragmentManager, "")
        }
    }

    override fun initData() {
        syncGroupBlackListMembers()
    }

    // The defaults (spinner shown, not load-more) match the first load from initData; refresh and
    // paging pass false because their own widgets already show progress.
    private fun syncGroupBlackListMembers(isShowLoading: Boolean = true, isLoadMore: Boolean = false) {

        if (isShowLoading) {
            swipe_GroupMembers.isRefreshing = true
        }
        if (isLoadMore) {
            rvGroupMembers.loadMoreDoing()
        }

        // Load-more is switched on for every request, including a refresh that follows an earlier
        // noMoreData.
        rvGroupMembers.setLoadingMoreEnabled(true)
        // Captures the page this request asks for, so success can tell whether pageNum changed
        // while the call was in flight.
        val requestPage = pageNum
        OrgService.orgServiceAPI
            .issueGetGroupBlackListMembers(
                APIDataHelper.generateRequestBody(
                    mapOf(
                        "hx_group_id" to hx_group_id,
                        "page" to pageNum,
                        "size" to 20
                    )
                )
            )
            .compose(RxSchedulers.networkRequest())
            .compose(GlobalErrorProcessor.processGlobalError(true))
            .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(object : ApiObserver<APIPageableResponseListData<OrgGroupMember>>() {
                override fun success(apiResponse: APIPageableResponseListData<OrgGroupMember>) {

                    // The load-more footer is reset before the staleness check, so it leaves its
                    // loading state even when the response is discarded.
                    if (isLoadMore) {
                        rvGroupMembers.loadMoreDone()
                    }
                    // Example: page 2 is requested, then a refresh sets pageNum to 1; when the
                    // page-2 response arrives, 2 != 1, so its rows are not appended to the
                    // refreshed list.
                    if (requestPage != pageNum) return


                    // Page 1 replaces the whole list. Later pages are appended, but only when the
                    // response reports more data.
                    if (pageNum == 1) {
                        if (apiResponse.isEmptyData) {
                            showEmptyView()
                        } else {
                            orgBlacklistMembersAdapter.setData(apiResponse.pageableData)
                        }
                    } else {
                        if (apiResponse.hasMoreData) {
                            orgBlacklistMembersAdapter.addMoreData(apiResponse.pageableData)
                        }
                    }

                    // On the last page the footer switches to its no-more-data state, so further
                    // scrolling does not request another page.
                    if (apiResponse.isLastPage) {
                        rvGroupMembers.noMoreData()
                    }
                    swipe_GroupMembers.isRefreshing = false
                }

                override fun dealError(apiError: APIError) {
                    super.dealError(apiError)

                    // The refresh spinner is cleared on any failure. Only load-more failures get a
                    // retry footer, which re-runs the request for the unchanged pageNum.
                    swipe_GroupMembers.isRefreshing = false
                    if (isLoadMore) {
                        rvGroupMembers.loadMoreError {
                            syncGroupBlackListMembers(isShowLoading = false, isLoadMore = true)
                        }
                    }
                }
            })
    }

    // If the member's user, user_id or hx_user_id is null, the elvis returns inside mapOf, so the
    // function exits before any request or loading dialog.
    private fun removeUserFromBlacklist(item: OrgGroupMember, adapterPosition: Int) {
        OrgService.orgServiceAPI
            .issueRemoveFromBlackList(
                APIDataHelper.generateRequestBody(
                    mapOf(
                        "hx_group_id" to hx_group_id,
                        "user_id" to (item.user?.user_id ?: return),
                        "hx_user" to (item.user?.hx_user_id ?: return)
                    )
                )
            )
            .compose(RxSchedulers.networkRequest())
            .compose(GlobalErrorProcessor.processGlobalError(true))
            .doOnSubscribe { UIHelper.showLoading(this) }
            .subscribeOn(AndroidSchedulers.mainThread())
            .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(object : ApiObserver<APIResponse>() {
                // Closes the loading dialog opened in doOnSubscribe and toasts the server's
                // message.
                override fun success(apiResponse: APIResponse) {
                    UIHelper.hideLoading()
                    ToastHelper.toastMessage(apiResponse.serverErrorMsg)
                    // The row is removed by looking up the member's current position in the
                    // adapter data, not by the position captured when the item was bound.
                    val currentPosition = orgBlacklistMembersAdapter.data.indexOf(item)
                    // indexOf gives -1 when a refresh has since dropped the member, so nothing is
                    // removed. Example: if the row at 1 was removed earlier, a member bound at
                    // position 3 is now found at 2.
                    if (currentPosition >= 0) {
                        orgBlacklistMembersAdapter.removeItem(currentPosition)
                    }
                }

                // The shared global error handling runs first, then the loading dialog from
                // doOnSubscribe is closed.
                override fun dealError(apiError: APIError) {
                    super.dealError(apiError)
                    UIHelper.hideLoading()

                }
            })
    }

    private fun showEmptyView() {

    }

    // An inner class, so row taps can read the activity's hx_group_id.
    inner class OrgBlackListMemberAdapter(context: Context) :
        LQRAdapterForRecyclerView<OrgGroupMember>(
            context,
            mutableListOf(),
            R.layout.org_rv_item_group_blacklist_members
        ) {

        /**
         * Set by initListener; while it is null, tapping the action button does nothing.
         */
        var restoreAction: ((OrgGroupMember, Int) -> Unit)? = null

        @SuppressLint("CheckResult")
        override fun convert(
            helper: LQRViewHolderForRecyclerView,
            item: OrgGroupMember,
            position: Int
        ) {

            helper.getView<TextView>(R.id.tv_member_name).apply {

                // Without a rank only the name is shown; otherwise a colored rank badge is placed
                // in front of the name.
                if (TextUtils.isEmpty(item.rank)) {
                    text = item.user_name
                } else {
                    // Owner is checked before admin, so a member flagged as both gets the Owner
                    // color.
                    val rankStatusColor = when {
                        item.is_owner == 1 -> GroupRankColor.Owner
                        item.is_admin == 1 -> GroupRankColor.Manager
                        else -> GroupRankColor.Member
                    }

                    // The rounded background and 12-size font are set right after the rank segment
                    // is appended, and the name is appended after it as a separate segment.
                    text = SpanUtils()
                        .append(GroupRankColor.formatRankSpace(item.rank ?: ""))
                        .setRoundBackgroundSpan(GroupRankBgSpan(rankStatusColor))
                        .setFontSize(12, true)
                        .append(item.user_name)
                        .create()
                }

            }



            // The avatar is center-cropped first and then made circular, in that order.
            Glide.with(helper.context)
                .load(item.user?.avatar)
                .transform(CenterCrop(), GlideCircleTransform())
                .into(helper.getView<ImageView>(R.id.iv_user_avatar))


            helper.getView<TextView>(R.id.actionBtn).onClick {
                // Passes the position from bind time; removeUserFromBlacklist does not use it to
                // pick the row.
                restoreAction?.invoke(item, position)
            }

            helper.itemView.onClick {

                // The user card only opens when the member has a user_id; the group id and the
                // member's hx_user_id go with it.
                item.user?.user_id?.let {
                    ARouterUtils.navigationWithDefaultAnim(
                        "/iInc/UserCard",
                        -1,
                        BundleHelper()
                            .putString("other_user_id", it)
                            .putString("fromChat", "")
                            .putString("hx_group_id", hx_group_id)
                            .putString("hx_user_id", item.user?.hx_user_id)
                            .build()
                    )
                }
            }
        }
    }
}
