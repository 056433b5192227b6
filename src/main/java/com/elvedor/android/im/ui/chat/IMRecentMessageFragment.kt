package com.elvedor.android.im.ui.chat

import android.content.Intent
import android.graphics.Color
import android.graphics.RectF
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager

import com.alibaba.android.arouter.facade.annotation.Route

import com.elvedor.android.commonres.helper.AppNoviceGuideHelper
import com.elvedor.android.commonres.ui.BaseMVPFragment
import com.elvedor.android.commonres.widget.CommonItemDecoration
import com.elvedor.android.commonres.widget.pop.PopMenuController
import com.elvedor.android.commonsdk.arouter.ARouterPathConstants
import com.elvedor.android.commonsdk.event.BusProvider
import com.elvedor.android.commonsdk.event.CommonBusEvent
import com.elvedor.android.im.IMInitialHelper
import com.elvedor.android.im.R
import com.elvedor.android.im.domain.IMNotificationType
import com.elvedor.android.im.easeui.EaseConstant
import com.elvedor.android.im.easeui.model.EaseAtMessageHelper
import com.elvedor.android.im.easeui.model.EaseDingMessageHelper
import com.elvedor.android.im.easeui.utils.EaseCommonUtils
import com.elvedor.android.im.event.IMBusEvent
import com.elvedor.android.im.ui.adapter.IMRecentConversationAdapter
import com.hyphenate.EMConnectionListener
import com.hyphenate.chat.EMClient
import com.hyphenate.chat.EMConversation
import com.hyphenate.chat.EMMessage
import com.hyphenate.util.NetUtils

import io.galvafen.library.mvp.arouter.ARouterUtils
import io.galvafen.library.mvp.arouter.BundleHelper
import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent
import io.galvafen.library.mvp.util.AppUtils
import io.galvafen.library.mvp.util.KeyboardUtils
import io.galvafen.library.mvp.util.SpanUtils
import io.galvafen.library.mvp.util.StatusBarUtils
import io.galvafen.library.mvp.util.UIUtils
import io.library.android.recyclerview.LQRRecyclerView
import io.library.android.recyclerview.swipemenu.SwipeMenu
import io.library.android.recyclerview.swipemenu.SwipeMenuBridge
import io.library.android.recyclerview.swipemenu.SwipeMenuCreator
import io.library.android.recyclerview.swipemenu.SwipeMenuItem

import java.util.Collections

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import zhy.com.highlight.HighLight
import zhy.com.highlight.interfaces.HighLightInterface
import zhy.com.highlight.position.OnBaseCallback
import zhy.com.highlight.shape.OvalLightShape

/**
 * The home screen's IM tab: the group conversations and system notices, newest first with the
 * pinned ones on top, each with its unread count.
 */
@Route(path = ARouterPathConstants.PATH_IM_RECENT_MESSAGE)
class IMRecentMessageFragment : BaseMVPFragment<IPresenter>() {
    private lateinit var conversationListView: LQRRecyclerView
    private lateinit var tutorial_container: View

    private var search_area_container: View? = null

    private var isConflict = false
    private var fragmentVisible = false
    private var hidden = false
    private var errorItemContainer: FrameLayout? = null
    private lateinit var conversationAdapter: IMRecentConversationAdapter
    private var errorText: TextView? = null

    private var connectionListener = object : EMConnectionListener {
        override fun onDisconnected(error: Int) {
            // for these codes only mark the conflict, without showing the error bar
            if (error == 206 || error == 207 || error == 216 || error == 217 || error == 305) {
                // isConflict also blocks the refresh in onHiddenChanged and is written into the
                // saved state.
                isConflict = true
            } else {
                handler.sendEmptyMessage(0)
            }
        }

        override fun onConnected() {
            handler.sendEmptyMessage(1)
        }
    }

    /**
     * Handler() binds to the looper of the thread that builds the fragment, so connection
     * callbacks, which may arrive on another thread, reach the views only through these messages.
     */
    private var handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            // Codes 0 and 1 come from connectionListener, and MSG_REFRESH must stay distinct from
            // both.
            when (msg.what) {
                0 -> onConnectionDisconnected()
                1 -> onConnectionConnected()
                // Reloads from the SDK, posts the unread total, then replaces the adapter data,
                // all on the handler's thread.
                MSG_REFRESH -> {
                    val loadConversationList = loadConversationList()
                    countNewMsgs(loadConversationList)
                    conversationAdapter.setData(loadConversationList)
                }
            }
        }
    }

    override fun getLayoutResourceId() = R.layout.im_fragment_recent_message

    override fun initView(view: View) {
        tutorial_container = view.findViewById(R.id.tutorial_container)
        conversationListView = view.findViewById(R.id.rvRecentMessage)
        errorItemContainer = view.findViewById<View>(R.id.fl_error_item) as FrameLayout
        search_area_container = view.findViewById(R.id.search_area_container)
        val errorView = LayoutInflater.from(mHostContext).inflate(R.layout.em_chat_neterror_item, null)
        errorItemContainer?.addView(errorView)
        errorText = errorView.findViewById<View>(R.id.tv_connect_errormsg) as TextView

        getSmartToolBar()?.setRightImageVisibility(View.VISIBLE)
        getSmartToolBar()?.setRightImageResource(R.drawable.common_pop_menu_add)

        getSmartToolBar()?.setRightImageClickListener {
            val contentView = View.inflate(mHostContext, R.layout.im_pop_menu_create_search_org, null)
            val menuController = PopMenuController.Builder(mHostContext)
                    .setView(contentView)
                    .setAnchorView(it)
                    .setOrientation(0)
                    .setCornerRadius(10.toFloat())
                    .setOutsideTouchable(true)
                    .build()
            // The x offset of minus the popup width plus 35dp puts the popup's right part under
            // the anchor. For example, a 300px popup at 3x density gives -300 + 105 = -195px.
            menuController.show(-menuController.width + UIUtils.dip2Px(35), 0)
            contentView.findViewById<View>(R.id.tvCreateGroup).setOnClickListener {
                menuController.dismiss()
                ARouterUtils.navigationWithDefaultAnim("/iOrg/Create", -1, null)
            }
            contentView.findViewById<View>(R.id.tvAddGroup).setOnClickListener {
                menuController.dismiss()
                ARouterUtils.navigationWithDefaultAnim("/iOrg/Search", -1, null)
            }
        }

        // 更新自定义push的昵称
        IMInitialHelper.updateEasePushNickNameForIOS()

        // register connection listener
        EMClient.getInstance().addConnectionListener(connectionListener)
    }

    override fun initListener() {
        search_area_container!!.setOnClickListener {
            ARouterUtils.navigationWithDefaultAnim("/iOrg/Search", -1, null)
        }
        conversationAdapter = IMRecentConversationAdapter(mHostContext)
        conversationAdapter.setOnItemClickListener { holder, group, view, position ->
            val conversation = this.conversationAdapter.getItem(position)
            // Group chats open the chat screen with chatType 2. Every other conversation is
            // treated as a notification feed and routed by the type of its last message.
            if (conversation.type == EMConversation.EMConversationType.GroupChat) {
                startActivity(Intent(mHostContext, IMChatActivity::class.java).putExtra("userId", conversation.conversationId()).putExtra("chatType", EaseConstant.CHATTYPE_GROUP))
            } else {
                val lastMessage = conversation.lastMessage
                // Any exception here, such as one from a conversation with no last message, is
                // swallowed, so the click does nothing.
                try {
                    when (IMNotificationType.parseValueToNotificationType(lastMessage)) {

                        IMNotificationType.ORG -> {
                            ARouterUtils.navigationWithDefaultAnim("/iOrg/Notification", -1, BundleHelper().build())
                            conversation.markAllMessagesAsRead()
                        }

                        IMNotificationType.SHOP -> {
                            ARouterUtils.navigationWithDefaultAnim("/iIsp/StoreNotification", -1, BundleHelper().build())
                            conversation.markAllMessagesAsRead()
                        }

                        IMNotificationType.FRIEND -> {
                            ARouterUtils.navigationWithDefaultAnim("/iInc/FriendNotification", -1, BundleHelper().build())
                            conversation.markAllMessagesAsRead()
                        }

                        IMNotificationType.FREEZE -> {
                            ARouterUtils.navigationWithDefaultAnim("/iOrg/FreezeNotification", -1, BundleHelper().build())
                            conversation.markAllMessagesAsRead()
                        }

                        IMNotificationType.Withdraw -> {
                            ARouterUtils.navigationWithDefaultAnim("/iInc/WithdrawNotification", -1, BundleHelper().build())
                            conversation.markAllMessagesAsRead()
                        }

                        IMNotificationType.Refund -> {
                            ARouterUtils.navigationWithDefaultAnim("/iInc/RefundNotification", -1, BundleHelper().build())
                            conversation.markAllMessagesAsRead()
                        }

                        IMNotificationType.ORG_APPLIER -> {
                            ARouterUtils.navigationWithDefaultAnim("/iOrg/ApplierNotification", -1, BundleHelper().build())
                            conversation.markAllMessagesAsRead()
                        }

                        IMNotificationType.SYS -> {
                            ARouterUtils.navigationWithDefaultAnim("/iOrg/SystemNotification", -1, BundleHelper().build())
                            conversation.markAllMessagesAsRead()
                        }

                        IMNotificationType.Upgrade -> {
                            ARouterUtils.navigationWithDefaultAnim("/iOrg/UpgradeNotification", -1, BundleHelper().build())
                            conversation.markAllMessagesAsRead()
                        }

                        else -> {
                        }
                    }
                } catch (e: Exception) {

                }
            }
        }

        // 设置item构造者
        conversationAdapter.setConversationListHelper(object : IMRecentConversationAdapter.EaseConversationListHelper {
            // Returns null when there is no message or none of the flags below is set.
            override fun onSetItemSecondaryText(lastMessage: EMMessage?): CharSequence? {
                lastMessage?.let {
                    //抢红包消息
                    if (lastMessage.getBooleanAttribute("is_open_money_msg", false)) {
                        val senderNickname = lastMessage.getStringAttribute("money_sender", "")
                        val receiverNickname = lastMessage.getStringAttribute("money_receiver", "")
                        // For a received red-packet message the receiver is named. For an outgoing
                        // one, identical sender and receiver nicknames select the text without a
                        // name.
                        if (lastMessage.direct() == EMMessage.Direct.RECEIVE) {
                            return String.format(resources.getString(R.string.imq_msg_someone_take_red_packet), receiverNickname)
                        } else {
                            if (senderNickname == receiverNickname) {
                                return resources.getString(R.string.imq_msg_take_red_packet)
                            } else {
                                return String.format(resources.getString(R.string.imq_msg_take_someone_red_packet), senderNickname)
                            }
                        }
                    }

                    // 授予头衔
                    if (lastMessage.getBooleanAttribute("is_group_rank_msg", false)) {
                        val senderNickname = lastMessage.getStringAttribute("message_extra_user_group_nickname", "")
                        val rankName = lastMessage.getStringAttribute("extra_rank_content", "")
                        return SpanUtils().append("恭喜").append(senderNickname).setForegroundColor(UIUtils.getColor(R.color.common_orange))
                                .append("获得首领授予的").append(rankName).setForegroundColor(UIUtils.getColor(R.color.common_orange))
                                .append("头衔").create()
                    }

                    //全体禁言
                    if (lastMessage.getBooleanAttribute("is_mute_conversation_msg", false)) {
                        val isMute = lastMessage.getBooleanAttribute("message_extra_mute_conversation", false)
                        return if (isMute) "已开启全体禁言" else "已取消全体禁言"
                    }

                    //身份变更
                    if (lastMessage.getBooleanAttribute("is_role_change_msg", false)) {
                        val senderNickname = lastMessage.getStringAttribute("message_extra_user_group_nickname", "")
                        val value = lastMessage.getStringAttribute("message_extra_role_change_content", "")
                        return SpanUtils().append(senderNickname).setForegroundColor(UIUtils.getColor(R.color.common_orange)).append(value).setForegroundColor(UIUtils.getColor(R.color.common_text_primary)).create()
                    }
                }
                return null
            }
        })

        // Returns false so the list still scrolls after the keyboard is hidden.
        conversationListView.setOnTouchListener { v, event ->
            KeyboardUtils.hideSoftInput(activity)
            false
        }

        conversationListView.layoutManager = LinearLayoutManager(mHostContext)
        conversationListView.addItemDecoration(CommonItemDecoration(1, 1, UIUtils.getColor(R.color.common_list_item_divider), null))
        // The row position is used as the item index, and the bound check keeps getItem in
        // range when the position is past the last item.
        val swipeMenuCreator = SwipeMenuCreator(fun(_: SwipeMenu, rightMenu: SwipeMenu, position: Int) {
            if (position < conversationAdapter.itemCount) {
                val item = this@IMRecentMessageFragment.conversationAdapter.getItem(position)
                //置顶
                val topItem = SwipeMenuItem(mHostContext)
                if (EaseCommonUtils.isTopConversation(item)) {
                    topItem.setText("取消置顶")
                    // "取消置顶" is longer than "置顶", so it gets double the width.
                    topItem.width = UIUtils.dip2Px(110)
                } else {
                    topItem.setText("置顶")
                    topItem.width = UIUtils.dip2Px(55)
                }
                topItem.setTextSize(15)
                topItem.textColor = UIUtils.getColor(R.color.common_white_full)
                topItem.setBackgroundColor(Color.parseColor("#C5C3C3"))
                topItem.height = UIUtils.dip2Px(70)
                rightMenu.addMenuItem(topItem)
                //删除
                if (item.type == EMConversation.EMConversationType.GroupChat) {
                    val deleteItem = SwipeMenuItem(mHostContext)
                    deleteItem.setText("删除")
                    deleteItem.setTextSize(15)
                    deleteItem.setBackgroundColor(Color.parseColor("#EB4827"))
                    deleteItem.textColor = UIUtils.getColor(R.color.common_white_full)
                    deleteItem.height = UIUtils.dip2Px(70)
                    deleteItem.width = UIUtils.dip2Px(55)
                    rightMenu.addMenuItem(deleteItem)// 添加一个菜单到右侧
                }
            }
        })
        conversationAdapter.setSwipeMenuCreator(swipeMenuCreator)
        // The menu is closed before acting, because the refresh that follows replaces the rows.
        conversationAdapter.setOnItemMenuClickListener(fun(menuBridge: SwipeMenuBridge, adapterPosition: Int) {
            menuBridge.closeMenu()
            val direction = menuBridge.direction // 左侧还是右侧菜单。
            val menuPosition = menuBridge.position // 菜单在RecyclerView的Item中的Position。
            if (adapterPosition < conversationAdapter.itemCount) {
                val item = conversationAdapter.getItem(adapterPosition)
                // Positions follow the order of addMenuItem in swipeMenuCreator: 0 is pin or
                // unpin, 1 is delete.
                when (menuPosition) {
                    0 -> setTopOrNotForSelectConversation(item)
                    1 -> deleteSelectConversation(item)
                    else -> {
                    }
                }
            }
        })
        conversationListView.adapter = conversationAdapter
    }

    override fun initData() {
        // Fills the list once at startup. Later updates go through refresh().
        this.conversationAdapter.setData(loadConversationList())
    }

    override fun onFragmentVisibleChange(isVisible: Boolean) {
        super.onFragmentVisibleChange(isVisible)
        // The bus handlers below refresh only while this is true. Becoming visible refreshes
        // anyway and picks up anything that was skipped.
        this.fragmentVisible = isVisible
        if(isVisible) {
            StatusBarUtils.changeStatusBarColor(activity, UIUtils.getColor(R.color.common_white_full))
            showTutorialView()
            refresh()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAppComeForegroundEvent(event: CommonBusEvent.AppComeForegroundEvent) {
        // The event alone is not trusted. The reload happens only if the app really is in the
        // foreground.
        if (AppUtils.isAppForeground()) {
            refresh()
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        this.hidden = hidden
        if (!hidden && !isConflict) {
            this.refresh()
        }
    }

    override fun onResume() {
        super.onResume()
        refresh()
        // Any swipe menu left open when the screen was left is closed on return.
        conversationListView.smoothCloseMenu()
    }

    /**
     * 展示新手引导
     */
    private fun showTutorialView() {
        val appNoviceGuideConfig = AppNoviceGuideHelper.appNoviceGuideConfig
        // The guide is shown once. The flag is saved right after show(), so later visits return
        // here.
        if (appNoviceGuideConfig.show_msg_create) {
            return
        }
        val customCallback = object : OnBaseCallback() {
            override fun getPosition(rectFWidth: Float, rectFHeight: Float, rectF: RectF, marginInfo: HighLight.MarginInfo) {
                marginInfo.rightMargin = 0F
                // Puts the guide layout just below the highlighted toolbar button.
                marginInfo.topMargin = rectF.top + rectF.height() + offset
            }
        }
        val light = HighLight(mHostContext)
        light.anchor(tutorial_container)
                .autoRemove(false)
                .setOnLayoutCallback(object : HighLightInterface.OnLayoutCallback {
                    override fun onLayouted() {
                        light.addHighLight(R.id.ivToolbarRightBtn, R.layout.im_view_tutorial_how_create_groups, customCallback, OvalLightShape(0F, 0F))
                        light.show()
                        appNoviceGuideConfig.show_msg_create = true
                        AppNoviceGuideHelper.updateAppNoviceGuideConfig(appNoviceGuideConfig)
                    }
                })
        // autoRemove(false) keeps the overlay until this click removes it.
        light.setClickCallback(object : HighLightInterface.OnClickCallback {
            override fun onClick() {
                light.remove()
            }
        })
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (savedInstanceState != null && savedInstanceState.getBoolean("isConflict", false))
            return
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun RECEIVE_REFRESH_MUTE_CONVERSATION_ACTION(event: IMBusEvent.RECEIVE_NEW_CMD_MSG_ACTION) {
        if (fragmentVisible) {
            this.refresh()
        }
    }

    @Subscribe
    fun receiveUpdateNicknameEvent(event: CommonBusEvent.UpdateNicknameEvent) {
        IMInitialHelper.updateEasePushNickNameForIOS()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun RECEIVE_NEW_MSG_ACTION(action: IMBusEvent.RECEIVE_NEW_MSG_ACTION) {
        if (fragmentVisible) {
            this.refresh()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun RECEIVE_ACTION_GROUP_CHANAGED(action: IMBusEvent.ACTION_GROUP_CHANAGED) {
        if (fragmentVisible) {
            this.refresh()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun RECEIVE_ACTION_ROBOT_MESSAGE(event: IMBusEvent.ACTION_ROBOT_MESSAGE) {
        if (fragmentVisible) {
            this.refresh()
        }
    }

    /**
     * Runs on the posting thread because no threadMode is given. The reload still reaches the UI
     * through the handler.
     */
    @Subscribe
    fun receiveClearAllChatWindowEvent(event: CommonBusEvent.ClearAllChatWindowEvent) {
        for (conversation in this.conversationAdapter.data) {
            // One-to-one conversations are never cleared in bulk. escapeConversation selects them.
            if (this.escapeConversation(conversation))
                continue

            if (conversation.type == EMConversation.EMConversationType.GroupChat) {
                EaseAtMessageHelper.get().removeAtMeGroup(conversation.conversationId())
            }
            // Each deletion has its own try, so one failure does not stop the loop.
            try {
                // delete conversation
                EMClient.getInstance().chatManager().deleteConversation(conversation.conversationId(), false)
                EaseDingMessageHelper.get().delete(conversation)

            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        this.refresh()
    }

    @Subscribe
    fun receiveClearAllChatLocalDataEvent(event: CommonBusEvent.ClearAllChatLocalDataEvent) {
        // Only messages are cleared here. The conversations stay in the list.
        for (conversation in this.conversationAdapter.data) {
            if (this.escapeConversation(conversation))
                continue
            conversation.clearAllMessages()
        }
        this.refresh()
    }

    /**
     * True for one-to-one chats. The bulk clear handlers skip these.
     */
    private fun escapeConversation(emConversation: EMConversation) = emConversation.type == EMConversation.EMConversationType.Chat

    private fun deleteSelectConversation(conversation: EMConversation) {
        if (conversation.type == EMConversation.EMConversationType.GroupChat) {
            EaseAtMessageHelper.get().removeAtMeGroup(conversation.conversationId())
        }
        try {
            // delete conversation
            EMClient.getInstance().chatManager().deleteConversation(conversation.conversationId(), true)
            EaseDingMessageHelper.get().delete(conversation)

        } catch (e: Exception) {
            e.printStackTrace()
        }
        this.refresh()
    }

    private fun setTopOrNotForSelectConversation(conversation: EMConversation) {

        if (EaseCommonUtils.isTopConversation(conversation))
            EaseCommonUtils.unsetConversationToTop(conversation)
        else
            EaseCommonUtils.setConversationToTop(conversation)
        this.refresh()
    }

    /**
     * connected to server
     */
    protected fun onConnectionConnected() {
        errorItemContainer?.visibility = View.GONE
    }

    /**
     * disconnected with server
     */
    protected fun onConnectionDisconnected() {
        errorItemContainer?.visibility = View.VISIBLE
        // The error text depends on the device's network: with a network the chat server is
        // unreachable, without one the device is offline.
        if (NetUtils.hasNetwork(activity)) {
            errorText?.setText(R.string.can_not_connect_chat_server_connection)
        } else {
            errorText?.setText(R.string.the_current_network)
        }
    }

    /**
     * refresh ui
     */
    fun refresh() {
        // Coalesces bursts of events: while one refresh is still queued, further calls add
        // nothing, so several new messages cause a single reload.
        if (!handler.hasMessages(MSG_REFRESH)) {
            handler.sendEmptyMessage(MSG_REFRESH)
        }
    }

    /**
     * 统计新消息
     */
    private fun countNewMsgs(conversations: MutableList<EMConversation>) {
        // An empty list posts a count of 0, which lets listeners clear their badge.
        var unReadCount = 0
        conversations.forEach({
            unReadCount += it.unreadMsgCount
        })
        BusProvider.getInstance().post(CommonBusEvent.UnreadMsgCountEvent(unReadCount))
    }

    /**
     * 加载conversation list
     *
     * @return
     */
    protected fun loadConversationList(): MutableList<EMConversation> {
        // Pinned conversations always come before the others, and each group is sorted on its own.
        val manager = EMClient.getInstance().chatManager()
        // get all conversations
        val conversations = manager.allConversations
        // sort conversation
        val topList = ArrayList<Pair<Long?, EMConversation>>()
        val list = ArrayList<Pair<Long?, EMConversation>>()

        // Holds the lock on the SDK's conversation map while iterating its values.
        synchronized(conversations) {
            // get all conversations
            val values = conversations.values
            values.forEach({
                if (EaseCommonUtils.isTopConversation(it))
                    // A conversation with no messages gets the key -1, so it sorts after every
                    // real timestamp.
                    if (it.allMessages.size != 0)
                        topList += Pair<Long?, EMConversation>(it.lastMessage.msgTime, it)
                    else
                        topList += Pair<Long?, EMConversation>(-1L, it)
            })
        }
        synchronized(conversations) {
            // get all conversations
            val values = conversations.values
            values.forEach({
                if (EaseCommonUtils.isTopConversation(it).not())
                    if (it.allMessages.size != 0)
                        list += Pair<Long?, EMConversation>(it.lastMessage.msgTime, it)
                    else
                        list += Pair<Long?, EMConversation>(-1L, it)
            })
        }

        // If sorting throws, the lists are still returned and used as they are.
        try {
            this.sortConversationByLastChatTime(topList)
            this.sortConversationByLastChatTime(list)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val result = mutableListOf<EMConversation>()
        topList.forEach({
            result.add(it.second)
        })
        list.forEach({
            result.add(it.second)
        })
        return result
    }

    /**
     * sort conversations according time stamp of last message
     *
     * @param conversationList
     */
    private fun sortConversationByLastChatTime(conversationList: MutableList<Pair<Long?, EMConversation>>) {
        // Newest first. For keys 500, -1 and 300 the order is 500, 300, -1. Equal keys keep no
        // fixed relative order.
        Collections.sort(conversationList) { con1, con2 ->
            when {
                con1.first == con2.first -> 0
                con2.first!!.toLong() > con1.first!!.toLong() -> 1
                else -> -1
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EMClient.getInstance().removeConnectionListener(connectionListener)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The key is written only when true, and a missing key reads back as false in
        // onActivityCreated.
        if (isConflict)
            outState.putBoolean("isConflict", true)
    }

    override fun setupFragmentComponent(appComponent: AppComponent) {
    }

    companion object {

        /**
         * Must differ from the 0 and 1 used for disconnect and connect in handleMessage.
         */
        private var MSG_REFRESH = 2


    }
}
