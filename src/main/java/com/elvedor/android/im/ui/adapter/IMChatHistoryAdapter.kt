/*
 * Shows searchable chat history rows with the time, the sender's avatar and nickname, and a digest
 * of each message. setData and addMoreData fill both the displayed list and a private copy of
 * every loaded message. The filter matches text messages in that copy against a query and swaps
 * the displayed list for the matches. A null or empty query restores the whole copy.
 */
package com.elvedor.android.im.ui.adapter

import android.content.Context
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView

import com.elvedor.android.im.R
import com.elvedor.android.im.easeui.utils.EaseCommonUtils
import com.elvedor.android.im.easeui.utils.EaseDateUtils
import com.elvedor.android.im.easeui.utils.EaseSmileUtils
import com.elvedor.android.im.easeui.utils.EaseUserUtils
import com.hyphenate.chat.EMMessage
import com.hyphenate.chat.EMTextMessageBody

import io.library.android.adapter.LQRAdapterForRecyclerView
import io.library.android.adapter.LQRViewHolderForRecyclerView

import java.util.ArrayList
import java.util.Date

/**
 * **描述:** 群聊历史搜索列表适配器。
 */
class IMChatHistoryAdapter(context: Context) : LQRAdapterForRecyclerView<EMMessage>(context,
        emptyList<EMMessage>().toMutableList(), R.layout.im_rv_item_group_chat_history), Filterable {

    /**
     * Built on the first getFilter call and reused afterwards, so its starting list is the data
     * shown at that moment.
     */
    private var mDataFilter: DataFilter? = null
    /**
     * 原始数据
     */
    private val mSourceList: MutableList<EMMessage> by lazy(LazyThreadSafetyMode.NONE, { mutableListOf<EMMessage>() })


    /**
     * Replaces both the displayed list and the source copy; a null argument leaves the copy empty.
     */
    override fun setData(objects: MutableList<EMMessage>?) {
        super.setData(objects)
        mSourceList.clear()
        objects?.run { mSourceList.addAll(this) }
    }

    /**
     * Appends to the source copy as well, so messages loaded later are searchable.
     */
    override fun addMoreData(objects: MutableList<EMMessage>?) {
        super.addMoreData(objects)
        objects?.let { mSourceList.addAll(it) }
    }

    override fun convert(helper: LQRViewHolderForRecyclerView, item: EMMessage, position: Int) {

        helper.setText(R.id.tv_chat_time,
                EaseDateUtils.getTimestampString(Date(item.msgTime)))
        val avatar = helper.getView(R.id.iv_user_avatar) as ImageView
        val tvNick = helper.getView(R.id.tv_chat_name) as TextView
        // This one sender id skips the user lookup and gets a fixed robot icon and fixed nickname.
        if (item.from == "556E5bCP5LqM") {
            avatar.setImageResource(com.elvedor.android.im.easeui.R.drawable.im_app_default_robot_icon)
            tvNick.text = "\u7784\u5c0f\u4e8c"
        } else {
            // When no user info is found, the avatar and nickname views keep whatever the recycled
            // row last showed.
            EaseUserUtils.getUserInfo(item.conversationId(), item.from)?.let {
                val userCommodityInfo = EaseUserUtils.parseMsgAttrUserCommodityInfo(item)
                EaseUserUtils.setUserAvatar(helper.context, it, avatar)
                EaseUserUtils.setUserRankAndGroupNick(userCommodityInfo, it, tvNick)
            }
        }

        (helper.getView(R.id.tv_chat_content) as TextView).setText(EaseSmileUtils.getSmiledText(
                helper.context, EaseCommonUtils.getMessageDigest(item, helper.context)), TextView.BufferType.SPANNABLE)
    }

    override fun getFilter(): Filter {

        // The snapshot is a copy taken once, so later data changes reach the filter only through
        // mSourceList.
        if (mDataFilter == null) {
            mDataFilter = DataFilter(data.toList())
        }
        return mDataFilter!!
    }

    private inner class DataFilter(mList: List<EMMessage>) : Filter() {
        internal var mOriginalValues: List<EMMessage> = mList

        /**
         * A message matches if its whole text or any space-separated word starts with the prefix;
         * for example, "wor" matches "hello world", but "orld" does not.
         */
        override fun performFiltering(prefix: CharSequence?): FilterResults {
            val results = FilterResults()
            prefix?.takeIf { it.isNotEmpty() }?.apply {
                // Switch to the full source list once it holds more messages than the current one
                if (mSourceList.size > mOriginalValues.size) {
                    mOriginalValues = mSourceList
                }
                val prefixString = prefix.toString()

                val count = mOriginalValues.size
                val newValues = ArrayList<EMMessage>()
                for (i in 0 until count) {
                    val value = mOriginalValues[i]
                    // Only text messages are checked, so images or other types never match a
                    // non-empty query.
                    if (value.type != EMMessage.Type.TXT) continue
                    val chatText = (value.body as EMTextMessageBody).message
                    if (chatText.startsWith(prefixString)) {
                        newValues.add(value)
                    } else {
                        // Splits on single spaces and drops empty pieces left by trailing spaces;
                        // empty pieces from double spaces stay but never match a non-empty prefix.
                        val words = chatText.split(Regex(" ")).dropLastWhile { it.isEmpty() }.toTypedArray()
                        for (word in words) {
                            // startsWith匹配
                            if (word.startsWith(prefixString)) {
                                newValues.add(value)
                                break
                            }
                        }
                    }
                }
                results.values = newValues
                results.count = newValues.size
            } ?: run {
                results.values = mSourceList
                results.count = mSourceList.size
            }
            return results
        }

        override fun publishResults(constraint: CharSequence?, results: FilterResults) {
            // Null values leave the current list untouched.
            if (results.values == null) {
                return
            }
            // The adapter's own list is cleared and refilled in place before the refresh is
            // signalled.
            data.clear()
            data.addAll(results.values as List<EMMessage>)
            notifyDataSetChangedWrapper()
        }
    }

}
