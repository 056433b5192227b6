/*
 * Shows the paged list of muted members of one group and lets the user unmute them one at a time.
 * The group id comes from the launching intent. The swipe refresh and the list's load-more footer
 * both share pageNum and go through syncGroupMuteListMembers, which fills or extends the inner
 * adapter. Each row's action button opens a confirm dialog, and confirming calls
 * removeUserFromMuteList. On success that method sends a group notice through the IM service and
 * drops the row from the adapter.
 */
package com.elvedor.android.org.ui.manage

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import com.alibaba.android.arouter.launcher.ARouter
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.elvedor.android.commonres.GroupRankBgSpan
import com.elvedor.android.commonres.GroupRankColor
import com.elvedor.android.commonres.aidl.IMServiceAIDL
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
import kotlinx.android.synthetic.main.org_activity_group_mutelist_members.*

class OrgGroupMuteListMembersActivity : BaseMVPActivity<IPresenter>() {

    // Read lazily so the intent is touched only on first use, after the activity exists; a missing
    // extra becomes an empty string rather than null.
    private val hx_group_id by lazy {
        intent.getStringExtra("hx_group_id") ?: ""
    }

    // lateinit: created in initView, so initListener and every sync must run after it or Kotlin
    // throws UninitializedPropertyAccessException.
    private lateinit var orgMuteListMembersAdapter: OrgMuteListMemberAdapter

    // Left empty, so nothing is injected into this screen.
    override fun setupActivityComponent(appComponent: AppComponent) {

    }

    override fun initView() {
        orgMuteListMembersAdapter = OrgMuteListMemberAdapter(this@OrgGroupMuteListMembersActivity)
        // The RecyclerView gets the wrapping header/footer adapter, not the data adapter itself,
        // so the loading footer set up on the line before appears below the rows.
        rvGroupMembers.initLoadingFooterView(orgMuteListMembersAdapter)
        rvGroupMembers.adapter = orgMuteListMembersAdapter.headerAndFooterAdapter
    }

    override fun initListener() {
        // Refresh restarts at page 1. It passes showLoading = false because the swipe widget
        // already shows its own spinner.
        swipe_GroupMembers.setOnRefreshListener {
            pageNum = 1
            syncGroupMuteListMembers(showLoading = false, loadMore = false)
        }
        rvGroupMembers.setLoadingListener(object : LQRRecyclerView.LoadingListener {
            override fun onLoadMore() {
                // Skipped during a refresh so that a page bump cannot interleave with the refresh
                // resetting pageNum to 1.
                if (swipe_GroupMembers.isRefreshing) {
                    return
                }
                pageNum += 1
                syncGroupMuteListMembers(showLoading = false, loadMore = true)
            }
        })
        // Gets the tapped member and its bind-time position, and asks for confirmation before any
        // request is sent.
        orgMuteListMembersAdapter.restoreAction = { item: OrgGroupMember, position: Int ->
            val actionsDialog = CommonActionsDialog.generate {
                setTitle("取消禁言")
                setContent("确认取消禁言" + item.user_name + "吗？")
                setConfirmBtnLabel(UIUtils.getString(R.string.common_ok)) {
                    removeUserFromMuteList(item, position)
                }
                setCancelBtnLabel(UIUtils.getString(R.string.common_cancel)) {
                }
                create()
            }
            actionsDialog.show(supportFragmentManager, "")
        }
    }

    override fun initData() {
        syncGroupMuteListMembers(showLoading = true, loadMore = false)
    }

    override fun getLayoutResourceId(): Int {
        return R.layout.org_activity_group_mutelist_members
    }


    // Page last asked for, starting at 1. Refresh resets it and load-more advances it before the
    // request, so after a failed load-more it already points at the page to retry.
    var pageNum = 1
    private fun syncGroupMuteListMembers(showLoading: Boolean, loadMore: Boolean) {
        if (showLoading) {
            swipe_GroupMembers.isRefreshing = true
        }
        if (loadMore) {
            rvGroupMembers.loadMoreDoing()
        }
        // Load-more is re-enabled before every request, so a list that noMoreData marked as
        // finished can page again after a refresh.
        rvGroupMembers.setLoadingMoreEnabled(true)
        val requestPage = pageNum
        // The server is asked for pages of 20 members of this group.
        val params = mapOf<String, Any>(
            "hx_group_id" to hx_group_id,
            "page" to requestPage,
            "size" to 20
        )
        val requestBody = APIDataHelper.generateRequestBody(params)
        OrgService
            .orgServiceAPI
            .issueGetGroupMuteListMembers(requestBody)
            .compose(RxSchedulers.networkRequest())
            .compose(GlobalErrorProcessor.processGlobalError(true))
            .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(object : ApiObserver<APIPageableResponseListData<OrgGroupMember>>() {
                override fun success(apiResponse: APIPageableResponseListData<OrgGroupMember>) {
                    if (loadMore) {
                        // The footer is stopped before the stale check, so a dropped reply still
                        // clears the load-more spinner.
                        rvGroupMembers.loadMoreDone()
                    }
                    // A reply for a page other than the current one is stale and dropped.
                    if (requestPage != pageNum) return
                    // Uses the page number sent with the request, not pageNum when the response
                    // arrives.
                    if (requestPage == 1) {
                        // An empty first page leaves the adapter's current rows as they are and
                        // only calls showEmptyView.
                        if (apiResponse.isEmptyData) {
                            showEmptyView()
                        } else {
                            orgMuteListMembersAdapter.setData(apiResponse.pageableData)
                        }
                    } else {
                        // Later pages are appended only when hasMoreData is set, and isLastPage is
                        // checked separately below. For example, a page-3 reply with rows and
                        // isLastPage = true appends its rows and then shows the no-more-data
                        // footer.
                        if (apiResponse.hasMoreData) {
                            orgMuteListMembersAdapter.addMoreData(apiResponse.pageableData)
                        }
                    }
                    if (apiResponse.isLastPage) {
                        rvGroupMembers.noMoreData()
                    }
                    swipe_GroupMembers.isRefreshing = false
                }

                override fun dealError(apiError: APIError) {
                    super.dealError(apiError)
                    // The spinner is cleared on any failure. Only a failed load-more gets a retry
                    // hook, and it re-requests the same pageNum without incrementing it.
                    swipe_GroupMembers.isRefreshing = false
                    if (loadMore) {
                        rvGroupMembers.loadMoreError {
                            syncGroupMuteListMembers(false, true)
                        }
                    }
                }
            })
    }

    // Inner class, so convert can read the activity's hx_group_id when opening a user card.
    inner class OrgMuteListMemberAdapter : LQRAdapterForRecyclerView<OrgGroupMember> {
        /**
         * Set by the activity in initListener; while it is null, tapping the action button does
         * nothing.
         */
        var restoreAction: ((OrgGroupMember, Int) -> Unit)? = null
        constructor(context: Context) : super(
            context,
            listOf<OrgGroupMember>().toMutableList(),
            R.layout.org_rv_item_group_mutelist_members
        )

        override fun convert(
            helper: LQRViewHolderForRecyclerView,
            item: OrgGroupMember,
            position: Int
        ) {
            // A null expire_time shows as an empty string.
            helper.setText(R.id.tv_mute_duration,
                APIDataHelper.getNonNullString(item.expire_time, ""))

            //显示禁言用户用户名并显示角色
            val v = helper.getView<TextView>(R.id.tv_member_name)
            if (TextUtils.isEmpty(item.rank)) {
                v.text = item.user_name
            } else {
                // Owner wins over admin: a member with is_owner = 1 and is_admin = 1 gets the
                // Owner colour. Anyone else with a rank gets the Member colour.
                val color = when {
                    item.is_owner == 1 -> GroupRankColor.Owner
                    item.is_admin == 1 -> GroupRankColor.Manager
                    else -> GroupRankColor.Member
                }
                // The rank text is drawn as a rounded, coloured badge at font size 12, followed by
                // the user name in default styling.
                v.text = SpanUtils()
                    .append(GroupRankColor.formatRankSpace(item?.rank ?: ""))
                    .setRoundBackgroundSpan(GroupRankBgSpan(color))
                    .setFontSize(12,true)
                    .append(item.user_name)
                    .create()
            }
            // The avatar is centre-cropped and then made circular. A null user gives Glide a null
            // model.
            Glide.with(helper.context)
                .load(item.user?.avatar)
                .transform(CenterCrop(), GlideCircleTransform())
                .into(helper.getView<ImageView>(R.id.iv_user_avatar))

            val btn = helper.getView<View>(R.id.actionBtn)
            btn.onClick {
                // Passes the position captured at bind time; removal drops the row by its item.
                restoreAction?.invoke(item, position)
            }
            helper.itemView.onClick {
                // Opening the user card needs a user_id, so rows without a user or user_id ignore
                // taps.
                item.user?.user_id?.let { it1 ->
                    ARouterUtils.navigationWithDefaultAnim("/iInc/UserCard",
                        -1, BundleHelper()
                            .putString("other_user_id", it1)
                            .putString("fromChat", "")
                            .putString("hx_group_id", hx_group_id)
                            .putString("hx_user_id", item.user?.hx_user_id)
                            .build())
                }
            }
        }
    }

    fun removeUserFromMuteList(item: OrgGroupMember, itemPosition: Int) {
        // Members without a user_id or hx_user_id are skipped silently: no request, no loader, no
        // message.
        val userId = item.user?.user_id ?: return
        val hxUserId = item?.user?.hx_user_id ?: return
        val params = mapOf<String, Any>(
            "hx_group_id" to hx_group_id,
            "user_id" to userId,
            "hx_user" to hxUserId
        )
        val requestBody = APIDataHelper.generateRequestBody(params)

        OrgService
            .orgServiceAPI
            .issueRemoveFromMuteList(requestBody)
            .compose(RxSchedulers.networkRequest())
            .compose(GlobalErrorProcessor.processGlobalError(true))
            .doOnSubscribe {
                // The subscribeOn(main) below makes this subscription callback, and so the loader,
                // run on the main thread.
                UIHelper.showLoading(this)
            }
            .subscribeOn(AndroidSchedulers.mainThread())
            .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(object : ApiObserver<APIResponse>() {
                override fun success(apiResponse: APIResponse) {
                    UIHelper.hideLoading()
                    // The success toast shows the response's serverErrorMsg field.
                    ToastHelper.toastMessage(apiResponse.serverErrorMsg)
                    // If the route does not resolve to an IMServiceAIDL, the cast yields null and
                    // no group notice is sent, but the row is still removed.
                    val iIM = ARouter.getInstance().build("/iIM/ServiceIMPL")
                        .navigation() as? IMServiceAIDL
                    // Notifies the group that this member was unmuted, with the state flag
                    // is_shutup=false.
                    iIM?.sendGroupRoleChangeMessage(hx_group_id,
                        hxUserId, item.user_name,
                        "被取消禁言", "is_shutup=false")

                    //移除列表数据
                    val currentPosition = orgMuteListMembersAdapter.data.indexOf(item)
                    // The row is looked up again by item, because a refresh or an earlier removal
                    // may have shifted it. An index of -1 means the row is gone and nothing is
                    // removed.
                    if (currentPosition >= 0) {
                        orgMuteListMembersAdapter.removeItem(currentPosition)
                    }
                }

                override fun dealError(apiError: APIError) {
                    super.dealError(apiError)
                    // The loader is hidden on failure too, so it never stays up after the request
                    // ends.
                    UIHelper.hideLoading()
                }
            })
    }

    private fun showEmptyView() {

    }
}
