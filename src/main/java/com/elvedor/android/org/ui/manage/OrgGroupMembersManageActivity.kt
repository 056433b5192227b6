/*
 * Shows an organization group's managers and members to an owner or admin, and sends each
 * management action to the server. Two adapters of the same type are used: the managers list lives
 * in a header view inside the paged members list, so both scroll together, and the search box
 * filters both at once. Managers are fetched in one request of 30, while members load 20 per page,
 * with swipe refresh going back to page 1 and the list footer asking for the next page. A popup
 * menu on an item offers actions chosen by the viewer's role and the item's flags. Its handler
 * objects call the internal action methods, which on success update the local item, patch the list
 * it came from and send an IM notice.
 */
package com.elvedor.android.org.ui.manage

import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.lifecycle.Lifecycle
import com.alibaba.android.arouter.launcher.ARouter
import com.elvedor.android.commonres.aidl.IMServiceAIDL
import com.elvedor.android.commonres.helper.onClick
import com.elvedor.android.commonres.ui.BaseMVPActivity
import com.elvedor.android.commonres.util.UIHelper
import com.elvedor.android.commonres.widget.popmenu.Util
import com.elvedor.android.commonres.widget.popwindow.CommonPopupWindow
import com.elvedor.android.commonsdk.api.APIError
import com.elvedor.android.commonsdk.api.APIPageableResponseListData
import com.elvedor.android.commonsdk.api.APIResponse
import com.elvedor.android.commonsdk.api.ApiObserver
import com.elvedor.android.commonsdk.api.GlobalErrorProcessor
import com.elvedor.android.commonsdk.helper.openActivityForResult
import com.elvedor.android.commonsdk.util.APIDataHelper
import com.elvedor.android.org.R
import com.elvedor.android.org.api.OrgService
import com.elvedor.android.org.entity.OrgGroupMember
import com.elvedor.android.org.entity.user_name
import com.elvedor.android.org.ui.adapter.OrgGroupMembersManageAdapter
import io.galvafen.library.mvp.http.RxSchedulers
import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent
import io.galvafen.library.mvp.util.RxLifecycleUtils
import io.galvafen.library.mvp.util.ToastHelper
import io.galvafen.library.mvp.util.UIUtils
import io.library.android.recyclerview.LQRRecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.org_activity_group_members_manage.*
import kotlinx.android.synthetic.main.org_header_group_members_manage.*
import kotlinx.android.synthetic.main.org_header_group_members_manage.view.*
import kotlinx.android.synthetic.main.org_pop_menu_group_members_manage.view.*

class OrgGroupMembersManageActivity : BaseMVPActivity<IPresenter>() {

    // IM service found through the router in initView. It stays null if the route yields no
    // IMServiceAIDL, and every use goes through ?. so the IM notices are then skipped while the
    // server call and list update still happen.
    private var imServiceIMPL: IMServiceAIDL? = null

    // Viewer's role flags are read lazily from the launching intent and default to false. With
    // both false, showContextMenu returns before building a menu, so the screen is read-only.
    private val is_owner: Boolean by lazy { intent.getBooleanExtra("is_owner", false) }
    private val is_admin: Boolean by lazy { intent.getBooleanExtra("is_admin", false) }
    // Page of the members list to request next. A refresh sets it to 1 and load-more increments it
    // before the request, so the first load-more after a refresh asks for page 2.
    internal var pageNum = 1
    // Group id sent with every request and IM notice, and passed on to the black list and mute
    // list screens. It becomes an empty string when the extra is missing.
    private val hx_group_id: String by lazy { intent.getStringExtra("hx_group_id") ?: "" }

    override fun getLayoutResourceId(): Int {
        return R.layout.org_activity_group_members_manage
    }

    override fun initView() {
        // A cast with as? gives null instead of throwing when the routed object is not an
        // IMServiceAIDL.
        imServiceIMPL = ARouter.getInstance().build("/iIM/ServiceIMPL").navigation() as? IMServiceAIDL
        // The members adapter must exist before initHeaderView, which adds the header to it. Its
        // last argument is true for an owner or an admin, while the managers adapter built in
        // initHeaderView gets it only for an owner.
        orgGroupMembersAdapter = OrgGroupMembersManageAdapter(this, hx_group_id, (is_owner || is_admin))
        initHeaderView()
        // The RecyclerView is given the wrapping adapter, not orgGroupMembersAdapter itself, so
        // the header holding the managers list shows as the first row.
        rvGroupMembers.initLoadingFooterView(orgGroupMembersAdapter)
        rvGroupMembers.adapter = orgGroupMembersAdapter.headerAndFooterAdapter
    }

    // Reads both lateinit adapters, so it must run after initView has assigned them; otherwise
    // Kotlin throws UninitializedPropertyAccessException.
    override fun initListener() {
        search_clear.onClick { etQuery.setText("") }
        etQuery.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // Each keystroke runs the same query through both adapters' filters. The clear icon
            // uses INVISIBLE rather than GONE so it keeps its space in the layout, and
            // tvSearchClear simply mirrors its state.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                orgGroupMembersAdapter.filter.filter(s)
                orgGroupManagersAdapter.filter.filter(s)
                if (s.isNotEmpty())
                    search_clear.visibility = View.VISIBLE
                else
                    search_clear.visibility = View.INVISIBLE
                tvSearchClear.visibility = search_clear.visibility
            }
        })
        blackListLayout.onClick {
            openActivityForResult(
                Intent(this, OrgGroupBlackListMembersActivity::class.java).putExtra("hx_group_id", hx_group_id),
                CODE_BLACK_LIST
            )
        }
        muteLayout.onClick {
            openActivityForResult(
                Intent(this, OrgGroupMuteListMembersActivity::class.java).putExtra("hx_group_id", hx_group_id),
                CODE_MUTE_LIST
            )
        }
        // The position passed in by the adapter is ignored. The index is looked up in the
        // adapter's data by equality instead, so it is -1 if the item is not there and the first
        // match if equal items repeat. The action methods later use this index for setItem and
        // removeItem.
        orgGroupManagersAdapter.showMenuViewCallback = { menuView, item, position ->
            showContextMenu(menuView, item, orgGroupManagersAdapter.data.indexOf(item), true)
        }
        orgGroupMembersAdapter.showMenuViewCallback = { menuView, item, position ->
            showContextMenu(menuView, item, orgGroupMembersAdapter.data.indexOf(item), false)
        }
        // The swipe already shows its spinner, so showLoading is false. refreshAll reloads the
        // managers too, and pageNum is reset so the members list starts over at page 1.
        swipe_GroupMembers.setOnRefreshListener {
            pageNum = 1
            syncOrgMembersAndManagers(false, false, true)
        }
        rvGroupMembers.setLoadingListener(object : LQRRecyclerView.LoadingListener {
            override fun onLoadMore() {
                // A load-more while a refresh is running is dropped and pageNum is left alone, so
                // the two requests cannot race on the page number.
                if (swipe_GroupMembers.isRefreshing) return
                // The increment comes before the request because syncGroupMembers reads pageNum
                // when it builds the request body.
                pageNum++
                syncOrgMembersAndManagers(false, true, false)
            }
        })
    }

    private fun initHeaderView() {
        val headerView = LayoutInflater.from(this).inflate(R.layout.org_header_group_members_manage, null)
        // A view inflated with a null parent has no layout params, so they are set here, making
        // the header as wide as the screen with wrap-content height.
        headerView.headerRoot.layoutParams = FrameLayout.LayoutParams(UIUtils.getDisplayWidth(), ViewGroup.LayoutParams.WRAP_CONTENT)
        // The managers adapter is created here rather than in initView and shown in the header's
        // own RecyclerView, so it must not be used before this runs.
        orgGroupManagersAdapter = OrgGroupMembersManageAdapter(this, hx_group_id, is_owner)
        headerView.rvGroupManagers.adapter = orgGroupManagersAdapter
        orgGroupMembersAdapter.addHeaderView(headerView)
    }

    override fun initData() {
        // The first load shows the swipe spinner and fetches both lists, with pageNum still at its
        // start value of 1.
        syncOrgMembersAndManagers(true, false, true)
    }

    // With refreshAll, two independent requests are started and nothing orders their responses.
    // Without it, only the members page is fetched, which load-more uses.
    private fun syncOrgMembersAndManagers(showLoading: Boolean, next: Boolean, refreshAll: Boolean) {
        if (refreshAll) {
            syncGroupManagers()
            syncGroupMembers(showLoading, next)
        } else
            syncGroupMembers(showLoading, next)

    }

    // Always asks for page 1 with size 30 and type "2". Managers past the first 30 are never
    // requested, and each call replaces the adapter data through setData.
    private fun syncGroupManagers() {
        OrgService.orgServiceAPI.issueGetGroupMembersOrManagers(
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

                // Only delegates to the base handling, so on failure the managers list keeps
                // whatever it showed before.
                override fun dealError(apiError: APIError) {
                    super.dealError(apiError)
                }
            })
    }


    // Set in initView. It owns the header and footer wrapper given to rvGroupMembers.
    internal lateinit var orgGroupMembersAdapter: OrgGroupMembersManageAdapter
    // Set in initHeaderView. It feeds only the header's rvGroupManagers list.
    private lateinit var orgGroupManagersAdapter: OrgGroupMembersManageAdapter
    // showLoading turns on the swipe spinner, and loadMore puts the footer into its loading state.
    // Loading more is re-enabled before every request, and the response with the loadMore flag
    // goes to SyncGroupMembersObserver. For example, a refresh sends page 1, size 20, type "1"
    // with loadMore false.
    internal fun syncGroupMembers(showLoading: Boolean, loadMore: Boolean) {

        if (showLoading)
            swipe_GroupMembers.isRefreshing = true

        if (loadMore)
            rvGroupMembers.loadMoreDoing()
        rvGroupMembers.setLoadingMoreEnabled(true)


        OrgService.orgServiceAPI.issueGetGroupMembersOrManagers(
            APIDataHelper.generateRequestBody(
                mapOf(
                    "hx_group_id" to hx_group_id,
                    "page" to pageNum,
                    "size" to 20,
                    "type" to "1"
                )
            )
        )
            .compose(RxSchedulers.networkRequest())
            .compose(GlobalErrorProcessor.processGlobalError(true))
            .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(SyncGroupMembersObserver(this, loadMore))
    }

    // isOrgManagersItem 为 true 时，item 来自管理员列表；否则来自成员列表
    private fun showContextMenu(anchorView: View, item: OrgGroupMember, adapterPosition: Int, isOrgManagersItem: Boolean) {
        // A new menu view and popup are built on each call, so button visibility always starts
        // from the layout's defaults.
        val contextMenuView = View.inflate(this, R.layout.org_pop_menu_group_members_manage, null)
        // Owner: rank can always be set. When the target is the owner, every other action is
        // hidden. For anyone else, exactly one of set manager or unset manager stays, chosen by
        // item.is_admin.
        if (is_owner) {
            contextMenuView.rankBtn.visibility = View.VISIBLE
            if (item.is_owner == 1) {
                contextMenuView.apply {
                    muteBtn.visibility = View.GONE
                    blacklistBtn.visibility = View.GONE
                    kickOutBtn.visibility = View.GONE
                    setManagerBtn.visibility = View.GONE
                    unsetManagerBtn.visibility = View.GONE
                }
            } else {
                contextMenuView.setManagerBtn.visibility = View.VISIBLE
                contextMenuView.unsetManagerBtn.visibility = View.VISIBLE
                if (item.is_admin == 1) {
                    contextMenuView.setManagerBtn.visibility = View.GONE
                } else {
                    contextMenuView.unsetManagerBtn.visibility = View.GONE
                }
            }

        } else if (is_admin) {
            contextMenuView.rankBtn.visibility = View.GONE
            contextMenuView.unsetManagerBtn.visibility = View.GONE
            contextMenuView.setManagerBtn.visibility = View.GONE
            if (item.is_owner == 1 || item.is_admin == 1) {
                contextMenuView.apply {
                    muteBtn.visibility = View.GONE
                    blacklistBtn.visibility = View.GONE
                    kickOutBtn.visibility = View.GONE
                }
            }
        } else
            return

        // These checks run for both roles after the role checks, so someone already blocked or
        // muted is not offered that action again. For example, an admin opening a plain member
        // with is_shutup 1 sees no mute button.
        if (item.is_block == 1) {
            contextMenuView.blacklistBtn.visibility = View.GONE
        }
        if (item.is_shutup == 1) {
            contextMenuView.muteBtn.visibility = View.GONE
        }

        val anchorRect = Util.calculateRectOnScreen(anchorView)
        val widthScreen = UIUtils.getDisplayWidth()
        // shr(1) halves the screen height, so on a 2000 px screen the midpoint is 1000.
        val heightMid = UIUtils.getDisplayHeight().shr(1)
        val contextMenuPopWindow = CommonPopupWindow.Builder(this)
            .setView(contextMenuView)
            .setWidthAndHeight(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .create()

        // The offsets are measured from the anchor's bottom-left corner, and -width puts the popup
        // left of the anchor. In the upper half of the screen, the popup's top lines up with the
        // anchor's center. In the lower half, its bottom does. For an anchor height of 100 and a
        // popup height of 300, yoff is -50 in the first case and -(300+100)+50 = -350 in the
        // second.
        if (anchorRect.centerY() <= heightMid) {
            contextMenuPopWindow.showAsDropDown(
                anchorView,
                -contextMenuPopWindow.width,
                -anchorView.measuredHeight / 2
            )
        } else {
            contextMenuPopWindow.showAsDropDown(
                anchorView,
                -contextMenuPopWindow.width,
                -(contextMenuPopWindow.height + anchorView.measuredHeight) + anchorView.measuredHeight / 2
            )
        }

        // Each button gets a handler built with the activity, the popup, the item, its index and
        // which list it came from, so that the chosen action method can patch the right adapter.
        contextMenuView.rankBtn.onClick(SetRankMenuItemClick(this, contextMenuPopWindow, item, adapterPosition, isOrgManagersItem))
        contextMenuView.kickOutBtn.onClick(KickOutMenuItemClick(this, contextMenuPopWindow, item, adapterPosition, isOrgManagersItem))
        contextMenuView.blacklistBtn.onClick(BlockMenuItemClick(this, contextMenuPopWindow, item, adapterPosition, isOrgManagersItem))
        contextMenuView.muteBtn.onClick(ShutUpMenuItemClick(this, contextMenuPopWindow, item, adapterPosition, isOrgManagersItem))
        contextMenuView.setManagerBtn.onClick(SetManagerMenuItemClick(this, contextMenuPopWindow, item, adapterPosition, isOrgManagersItem))
        contextMenuView.unsetManagerBtn.onClick(ShowContextMenuAction(this, contextMenuPopWindow, item, adapterPosition, isOrgManagersItem))
    }

    // Returns without a request if the item has no user, user_id or hx_user_id. Because
    // doOnSubscribe sits above subscribeOn(mainThread), the loading dialog is shown on the main
    // thread.
    internal fun setMemberRank(item: OrgGroupMember, adapterPosition: Int, inputRank: String, isOrgManagersItem: Boolean) {
        val userId = item.user?.user_id ?: return
        val hxUserId = item.user?.hx_user_id ?: return
        OrgService.orgServiceAPI.issueSetMemberRank(
            APIDataHelper.generateRequestBody(
                mapOf(
                    "hx_group_id" to hx_group_id,
                    "user_id" to userId,
                    "content" to inputRank
                )
            )
        )
            .compose(RxSchedulers.networkRequest())
            .compose(GlobalErrorProcessor.processGlobalError(true))
            .doOnSubscribe { UIHelper.showLoading(this) }
            .subscribeOn(AndroidSchedulers.mainThread())
            .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(object : ApiObserver<APIResponse>() {
                override fun success(apiResponse: APIResponse) {
                    UIHelper.hideLoading()
                    // The toast shows the response's serverErrorMsg field on success as well.
                    ToastHelper.toastMessage(apiResponse.serverErrorMsg)
                    imServiceIMPL?.sendGroupRankMessage(
                        hx_group_id,
                        item.user_name,
                        hxUserId,
                        inputRank
                    )
                    // The item is changed in place and written back at the same index, in
                    // whichever adapter the menu came from.
                    item.rank = inputRank
                    if (isOrgManagersItem)
                        orgGroupManagersAdapter.setItem(adapterPosition, item)
                    else
                        orgGroupMembersAdapter.setItem(adapterPosition, item)
                }

                override fun dealError(apiError: APIError) {
                    super.dealError(apiError)
                    // The loading dialog is hidden after the base error handling has run.
                    UIHelper.hideLoading()

                }
            })
    }

    // Same guards and loading handling as setMemberRank. On success, the IM notice carries the
    // "kick_member=true" marker and the row is removed at adapterPosition from its source list.
    internal fun kickOutSomeone(item: OrgGroupMember, adapterPosition: Int, isOrgManagersItem: Boolean) {
        val userId = item.user?.user_id ?: return
        val hxUserId = item.user?.hx_user_id ?: return
        OrgService.orgServiceAPI.issueKickoutSomeone(
            APIDataHelper.generateRequestBody(
                mapOf(
                    "hx_group_id" to hx_group_id,
                    "user_id" to userId,
                    "hx_user" to hxUserId
                )
            )
        )
            .compose(RxSchedulers.networkRequest())
            .compose(GlobalErrorProcessor.processGlobalError(true))
            .doOnSubscribe { UIHelper.showLoading(this) }
            .subscribeOn(AndroidSchedulers.mainThread())
            .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(object : ApiObserver<APIResponse>() {
                override fun success(apiResponse: APIResponse) {
                    UIHelper.hideLoading()
                    ToastHelper.toastMessage(apiResponse.serverErrorMsg)
                    imServiceIMPL?.sendGroupRoleChangeMessage(
                        hx_group_id,
                        hxUserId,
                        item.user_name,
                        "被踢出组织",
                        "kick_member=true"
                    )
                    if (isOrgManagersItem)
                        orgGroupManagersAdapter.removeItem(adapterPosition)
                    else
                        orgGroupMembersAdapter.removeItem(adapterPosition)
                }

                override fun dealError(apiError: APIError) {
                    super.dealError(apiError)
                    UIHelper.hideLoading()
                }
            })
    }

    // On success, the IM notice reports the user as kicked out and blocked. Locally, the item
    // stays in its list with is_block set to 1, which hides the blacklist button the next time its
    // menu opens.
    internal fun blockSomeone(item: OrgGroupMember, adapterPosition: Int, isOrgManagersItem: Boolean) {
        val userId = item.user?.user_id ?: return
        val hxUserId = item.user?.hx_user_id ?: return
        OrgService.orgServiceAPI.issueAddSomeoneToBlackList(
            APIDataHelper.generateRequestBody(
                mapOf(
                    "hx_group_id" to hx_group_id,
                    "user_id" to userId,
                    "hx_user" to hxUserId
                )
            )
        )
            .compose(RxSchedulers.networkRequest())
            .compose(GlobalErrorProcessor.processGlobalError(true))
            .doOnSubscribe { UIHelper.showLoading(this) }
            .subscribeOn(AndroidSchedulers.mainThread())
            .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(object : ApiObserver<APIResponse>() {
                override fun success(apiResponse: APIResponse) {
                    UIHelper.hideLoading()
                    ToastHelper.toastMessage(apiResponse.serverErrorMsg)
                    imServiceIMPL?.sendGroupRoleChangeMessage(
                        hx_group_id,
                        hxUserId,
                        item.user_name,
                        "被踢出组织并且拉黑",
                        "is_block=true"
                    )
                    item.is_block = 1
                    if (isOrgManagersItem)
                        orgGroupManagersAdapter.setItem(adapterPosition, item)
                    else
                        orgGroupMembersAdapter.setItem(adapterPosition, item)
                }

                override fun dealError(apiError: APIError) {
                    super.dealError(apiError)
                    UIHelper.hideLoading()
                }
            })
    }

    internal fun shutupSomeone(item: OrgGroupMember, shutupDay: String, adapterPosition: Int, isOrgManagersItem: Boolean) {
        // Only emptiness is checked here. Any non-empty text is sent as the day value and also
        // used in the notice and the shown expiry.
        if (shutupDay.isEmpty()) {
            ToastHelper.toastMessage("禁言时间（天）必须填写")
            return
        }
        val userId = item.user?.user_id ?: return
        val hxUserId = item.user?.hx_user_id ?: return
        OrgService.orgServiceAPI.issueAddSomeoneToMuteList(
            APIDataHelper.generateRequestBody(
                mapOf(
                    "hx_group_id" to hx_group_id,
                    "user_id" to userId,
                    "hx_user" to hxUserId,
                    "day" to shutupDay
                )
            )
        )
            .compose(RxSchedulers.networkRequest())
            .compose(GlobalErrorProcessor.processGlobalError(true))
            .doOnSubscribe { UIHelper.showLoading(this) }
            .subscribeOn(AndroidSchedulers.mainThread())
            .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(object : ApiObserver<APIResponse>() {
                override fun success(apiResponse: APIResponse) {
                    UIHelper.hideLoading()
                    ToastHelper.toastMessage(apiResponse.serverErrorMsg)
                    imServiceIMPL?.sendGroupRoleChangeMessage(
                        hx_group_id,
                        hxUserId,
                        item.user_name,
                        "被禁言" + shutupDay + "天",
                        "is_shutup=true"
                    )

                    // The expiry shown is built from the entered days, so "3" becomes "3天".
                    // is_shutup 1 hides the mute button on the next menu.
                    item.is_shutup = 1
                    item.expire_time = shutupDay + "天"

                    if (isOrgManagersItem)
                        orgGroupManagersAdapter.setItem(adapterPosition, item)
                    else
                        orgGroupMembersAdapter.setItem(adapterPosition, item)

                }

                override fun dealError(apiError: APIError) {
                    super.dealError(apiError)
                    UIHelper.hideLoading()
                }
            })
    }

    internal fun showEmptyView() {

    }

    // On success, the item is appended to the managers list and removed at adapterPosition from
    // the members list. isOrgManagersItem is not read, so adapterPosition must be an index into
    // the members data.
    internal fun setSomeoneManager(item: OrgGroupMember, adapterPosition: Int, isOrgManagersItem: Boolean) {
        val userId = item.user?.user_id ?: return
        val hxUserId = item.user?.hx_user_id ?: return
        OrgService.orgServiceAPI.issueSetSomeoneToManager(
            APIDataHelper.generateRequestBody(
                mapOf(
                    "hx_group_id" to hx_group_id,
                    "user_id" to userId,
                    "hx_user" to hxUserId
                )
            )
        )
            .compose(RxSchedulers.networkRequest())
            .compose(GlobalErrorProcessor.processGlobalError(true))
            .doOnSubscribe { UIHelper.showLoading(this) }
            .subscribeOn(AndroidSchedulers.mainThread())
            .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(object : ApiObserver<APIResponse>() {
                override fun success(apiResponse: APIResponse) {
                    UIHelper.hideLoading()
                    ToastHelper.toastMessage(apiResponse.serverErrorMsg)
                    imServiceIMPL?.sendGroupRoleChangeMessage(
                        hx_group_id,
                        hxUserId,
                        item.user_name,
                        "被设为管理员",
                        "is_admin=true"
                    )
                    // rank is set to the manager label so the moved row shows it right away.
                    item.is_admin = 1
                    item.rank = "管理员"

                    orgGroupManagersAdapter.addLastItem(item)
                    orgGroupMembersAdapter.removeItem(adapterPosition)

                }

                override fun dealError(apiError: APIError) {
                    super.dealError(apiError)
                    UIHelper.hideLoading()
                }
            })
    }

    // The reverse of setSomeoneManager: it removes at adapterPosition from the managers list, so
    // the index must come from the managers data, and inserts the item at the top of the members
    // list with is_admin 0 and an empty rank.
    internal fun unsetSomeoneManager(item: OrgGroupMember, adapterPosition: Int, isOrgManagersItem: Boolean) {
        val userId = item.user?.user_id ?: return
        val hxUserId = item.user?.hx_user_id ?: return
        OrgService.orgServiceAPI.issueUnsetSomeoneToManager(
            APIDataHelper.generateRequestBody(
                mapOf(
                    "hx_group_id" to hx_group_id,
                    "user_id" to userId,
                    "hx_user" to hxUserId
                )
            )
        )
            .compose(RxSchedulers.networkRequest())
            .compose(GlobalErrorProcessor.processGlobalError(true))
            .doOnSubscribe { UIHelper.showLoading(this) }
            .subscribeOn(AndroidSchedulers.mainThread())
            .`as`(RxLifecycleUtils.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY))
            .subscribe(object : ApiObserver<APIResponse>() {
                override fun success(apiResponse: APIResponse) {
                    UIHelper.hideLoading()
                    ToastHelper.toastMessage(apiResponse.serverErrorMsg)
                    imServiceIMPL?.sendGroupRoleChangeMessage(
                        hx_group_id,
                        hxUserId,
                        item.user_name,
                        "被取消管理员",
                        "is_admin=false"
                    )

                    item.is_admin = 0
                    item.rank = ""
                    orgGroupManagersAdapter.removeItem(adapterPosition)
                    orgGroupMembersAdapter.addFirstItem(item)

                }

                override fun dealError(apiError: APIError) {
                    super.dealError(apiError)
                    UIHelper.hideLoading()
                }
            })
    }

    // No dependencies are injected, and every network call goes straight through
    // OrgService.orgServiceAPI.
    override fun setupActivityComponent(appComponent: AppComponent) {
    }

    companion object {
        // 打开黑名单管理页的请求码
        private const val CODE_BLACK_LIST = 100
        // 打开禁言管理页的请求码
        private const val CODE_MUTE_LIST = 200
    }

}
