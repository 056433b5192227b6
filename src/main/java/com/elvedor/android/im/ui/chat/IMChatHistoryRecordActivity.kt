/*
 * Shows a group conversation's stored messages newest first, and lets the user filter them by
 * typed text, open one in a separate history screen, or clear them all. Messages come from the
 * chat SDK's local database in pages of PAGE_SIZE. Pull-to-refresh resets pageNum to 1 and
 * reloads. Scrolling to the end increments pageNum and loads older messages from mLastMsgId.
 * showAllHistoryMessages drops flagged messages, replaces or appends adapter data depending on
 * pageNum, moves the cursor and stops the spinner. chatHistoryAdapter is lateinit and set in
 * initView, so initListener and initData depend on initView having run first.
 */
package com.elvedor.android.im.ui.chat

import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import com.alibaba.android.arouter.facade.annotation.Route
import com.elvedor.android.commonsdk.arouter.ARouterPathConstants
import com.elvedor.android.im.R
import com.elvedor.android.commonres.helper.onClick
import com.elvedor.android.commonres.ui.BaseMVPActivity
import com.elvedor.android.commonres.ui.dialog.CommonActionsDialog
import com.elvedor.android.commonsdk.helper.openActivity
import com.elvedor.android.im.easeui.EaseConstant
import com.elvedor.android.im.ui.adapter.IMChatHistoryAdapter
import com.hyphenate.chat.EMClient
import com.hyphenate.chat.EMConversation
import com.hyphenate.chat.EMMessage
import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent
import io.galvafen.library.mvp.util.ToastHelper
import io.galvafen.library.mvp.util.UIUtils
import io.library.android.adapter.LQRViewHolder
import io.library.android.adapter.OnItemClickListener
import io.library.android.recyclerview.LQRRecyclerView
import kotlinx.android.synthetic.main.im_activity_chat_history_record.*

@Route(path = ARouterPathConstants.PATH_IM_CHAT_HISTORY)
class IMChatHistoryRecordActivity : BaseMVPActivity<IPresenter>() {

    companion object {
        /**
         * Messages requested per database load; a page with fewer raw messages than this is
         * treated as the last one.
         */
        private const val PAGE_SIZE = 20
    }

    // A missing extra becomes an empty string, and that value is still used for the conversation
    // lookup and passed to the history screen.
    private val hx_group_id by lazy {
        intent.getStringExtra("hx_group_id") ?: ""
    }
    private lateinit var chatHistoryAdapter: IMChatHistoryAdapter
    // Resolved once on first access, so every load and the clear action work on the same
    // conversation object.
    private val emConversation: EMConversation by lazy {
        EMClient.getInstance().chatManager()
                .getConversation(hx_group_id, EMConversation.EMConversationType.GroupChat)
    }
    // Page 1 replaces the adapter's data, and any higher page appends to it.
    private var pageNum: Int = 1/*页码*/
    // Id of the message that the next page loads older messages from; it is set after each page is
    // shown.
    private var mLastMsgId: String = ""
    override fun getLayoutResourceId(): Int {
        return R.layout.im_activity_chat_history_record
    }

    override fun setupActivityComponent(appComponent: AppComponent) {

    }

    override fun initView() {
        // The right toolbar text asks for confirmation; confirming clears the conversation and
        // closes this screen, so the emptied list is never displayed.
        getSmartToolBar()?.setRightTextClickListener({
            CommonActionsDialog.generate {
                setContent("确认一键清空聊天记录吗？")
                setCancelBtnLabel(UIUtils.getString(R.string.common_cancel))
                setConfirmBtnLabel(UIUtils.getString(R.string.common_ok)) {
                    clearGroupChatMessages()
                    finish()
                }
                create()
            }.show(supportFragmentManager, "")
        })
        chatHistoryAdapter = IMChatHistoryAdapter(this)
        // The footer loading view is attached through the adapter, and the list shows the wrapping
        // header/footer adapter rather than chatHistoryAdapter itself.
        with(rvGroupChatHistory) {
            initLoadingFooterView(chatHistoryAdapter)
            adapter = chatHistoryAdapter.headerAndFooterAdapter
        }
    }

    override fun initListener() {
        search_clear.onClick { etQuery.setText("") }
        etQuery.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                // Each change re-runs the adapter filter on the whole current text; INVISIBLE
                // keeps the clear button's layout space while the text is empty.
                chatHistoryAdapter.filter.filter(charSequence)
                if (charSequence.isNotEmpty()) {
                    search_clear.visibility = View.VISIBLE
                } else {
                    search_clear.visibility = View.INVISIBLE
                }
                tvSearchClear.visibility = search_clear.visibility
            }

            override fun afterTextChanged(editable: Editable) {

            }
        })
        chatHistoryAdapter.onItemClickListener = object : OnItemClickListener {
            override fun onItemClick(helper: LQRViewHolder?, parent: ViewGroup?, itemView: View?, position: Int) {
                // The message id is passed along so the history screen can open at that message in
                // this group conversation.
                val message = chatHistoryAdapter.data[position]
                val intent = Intent(this@IMChatHistoryRecordActivity, IMChatHistoryActivity::class.java)
                        .putExtra("userId", hx_group_id)
                        .putExtra("extra_chat_history_msg_id", message.msgId)
                        .putExtra("chatType", EaseConstant.CHATTYPE_GROUP)
                this@IMChatHistoryRecordActivity.openActivity(intent)
            }
        }
        swipeGroupChatHistory.setOnRefreshListener(object : androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // Restarting at page 1 makes the next display replace the list instead of
                // appending.
                pageNum = 1
                syncConversationChatHistory(false, false)
            }
        })
        rvGroupChatHistory.setLoadingListener(object : LQRRecyclerView.LoadingListener {
            override fun onLoadMore() {
                // Ignored while a refresh runs, so pageNum is not advanced for a list that is
                // about to be replaced.
                if (swipeGroupChatHistory.isRefreshing) return
                pageNum++
                syncConversationChatHistory(false, true)
            }
        })
    }

    override fun initData() {
        // Only the first load shows the refresh spinner.
        syncConversationChatHistory(true, false)
    }

    internal fun clearGroupChatMessages() {
        emConversation.clearAllMessages()
    }

    // showLoading starts the spinner, and loadMore puts the footer into its loading state.
    // Load-more is re-enabled on every call and switched off only when a short page calls
    // noMoreData.
    private fun syncConversationChatHistory(showLoading: Boolean, loadMore: Boolean) {
        if (showLoading)
            swipeGroupChatHistory.isRefreshing = true
        if (loadMore)
            rvGroupChatHistory.loadMoreDoing()
        rvGroupChatHistory.setLoadingMoreEnabled(true)
        // An empty conversation stops the spinner and returns without touching the adapter.
        if (emConversation.allMsgCount <= 0) {
            swipeGroupChatHistory.isRefreshing = false
            return
        }
        if (pageNum == 1) {
            val loadMoreMsgFromDB = emConversation.allMessages
            // Tops up memory only when it holds fewer than both the stored total and PAGE_SIZE.
            // For example, with 5 in memory and 100 stored, up to 20 more load from the first
            // in-memory message (or from null when memory is empty). With 30 in memory the load is
            // skipped and all 30 are shown.
            if (loadMoreMsgFromDB.size < emConversation.allMsgCount && loadMoreMsgFromDB.size < PAGE_SIZE) {
                val msgId = if (loadMoreMsgFromDB.isNotEmpty()) loadMoreMsgFromDB.first().msgId else null
                emConversation.loadMoreMsgFromDB(msgId, PAGE_SIZE)
            }
            showAllHistoryMessages(emConversation.allMessages)
        } else {
            // Later pages show only the batch just loaded from the cursor.
            val msgs = emConversation.loadMoreMsgFromDB(mLastMsgId, PAGE_SIZE)
            showAllHistoryMessages(msgs)
        }
    }

    private fun showAllHistoryMessages(it: List<EMMessage>) {
        // keep only ordinary chat messages, skipping the flagged notice types
        val selectedMsgList = mutableListOf<EMMessage>()
        it.forEach {
            // Any message with one of these boolean flags set, or sent from this sender id, is
            // dropped.
            if (it.getBooleanAttribute("is_open_money_msg", false)) {
            } else if (it.getBooleanAttribute("message_recall", false)) {

            } else if (it.getBooleanAttribute("is_group_rank_msg", false)) {

            } else if (it.getBooleanAttribute("is_role_change_msg", false)) {

            } else if (it.getBooleanAttribute("is_mute_conversation_msg", false)) {

            } else if (it.from == "556E5bCP5LqM") {

            } else
                selectedMsgList.add(it)
        }
        // Newest first. The oldest message loaded, shown or filtered, becomes the cursor that the
        // next page loads older messages from.
        val messages = selectedMsgList.sortedByDescending { it.msgTime }.toMutableList()
        if (it.isNotEmpty()) {
            mLastMsgId = it.first().msgId
        }
        if (pageNum == 1)
            chatHistoryAdapter.setData(messages)
        else
            chatHistoryAdapter.addMoreData(messages)
        // A page shorter than PAGE_SIZE (counted before filtering) ends paging and shows the
        // no-more-messages toast.
        if (it.size < PAGE_SIZE) {
            ToastHelper.toastMessage(R.string.no_more_messages)
            rvGroupChatHistory.noMoreData()
        }
        // Runs for both refresh and load-more, so the spinner always stops once a page is
        // displayed.
        swipeGroupChatHistory.isRefreshing = false
    }
}
