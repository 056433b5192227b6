/*
 * Shows group members as checkable rows for picking red-packet recipients, and lets the list be
 * narrowed by nickname. Members whose ids appear in the constructor string start checked when
 * setData or addMoreData loads them. Every selection change, from loading or from a checkbox, is
 * reported through chooseCallBack with the whole selected set. mSourceList keeps every loaded
 * member while the adapter's data list holds what is shown; DataFilter searches the former and
 * rewrites the latter, under a lock on mSourceList.
 */
package com.elvedor.android.im.ui.adapter

import android.content.Context
import android.text.TextUtils
import android.widget.CheckBox
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.elvedor.android.commonres.GroupRankBgSpan
import com.elvedor.android.commonres.GroupRankColor
import com.elvedor.android.im.R
import com.elvedor.android.im.entity.IMGroupMember
import com.elvedor.android.im.entity.colorfulNick
import com.elvedor.android.im.entity.user_avatar
import com.elvedor.android.im.entity.user_name

import io.galvafen.library.mvp.glide.transform.GlideCircleTransform
import io.galvafen.library.mvp.util.SpanUtils
import io.library.android.adapter.LQRAdapterForRecyclerView
import io.library.android.adapter.LQRViewHolderForRecyclerView

class IMRedPacketChooseMemberAdapter(
        context: Context,
        private val chooseMemberUserIds: String
) : LQRAdapterForRecyclerView<IMGroupMember>(context, mutableListOf(),
        R.layout.im_rv_item_red_packet_choose_contacts), Filterable {

    //回调当前选中成员
    var chooseCallBack : ((MutableSet<IMGroupMember>) -> Unit)? = null
    /**
     * 数据过滤器
     */
    private var mDataFilter: DataFilter? = null
    /**
     * 用于缓存原始数据
     */
    private val mSourceList = mutableListOf<IMGroupMember>()
    //已选择的数据
    private var selectedFilters: MutableSet<IMGroupMember> = mutableSetOf()

    /**
     * The lookarounds reject an id that touches an ASCII letter or digit on either side, so with
     * chooseMemberUserIds "12,345" the id "345" matches but "34" does not; escaping stops
     * characters in the id from acting as regex syntax.
     */
    private fun isChosenUserId(userId: String): Boolean =
            Regex("(?<![A-Za-z0-9])" + Regex.escape(userId) + "(?![A-Za-z0-9])").containsMatchIn(chooseMemberUserIds)


    override fun setData(objects: MutableList<IMGroupMember>?) {
        //在此处初始化选中成员
        objects?.forEach {
           val userId = it.user?.user_id ?: ""
           // A member starts checked when its id occurs as a whole token inside chooseMemberUserIds. Empty
           // ids are skipped because every string contains the empty string.
           if(userId.isNotEmpty() && isChosenUserId(userId)){
               selectedFilters.add(it)
           }
        }

        // Fires once per call, holding members picked up by every earlier load as well as this
        // one.
        chooseCallBack?.invoke(selectedFilters)
        // The shown list and the unfiltered copy are replaced together under the lock so a filter
        // pass never snapshots a half-updated source.
        synchronized(mSourceList) {
            super.setData(objects)
            mSourceList.clear()
            objects?.let {
                mSourceList.addAll(objects)
            }
        }
    }

    override fun addMoreData(objects: MutableList<IMGroupMember>?) {
        //如上
        objects?.forEach {
            val userId = it.user?.user_id ?: ""
            if(userId.isNotEmpty() && isChosenUserId(userId)){
                selectedFilters.add(it)
            }
        }
        chooseCallBack?.invoke(selectedFilters)
        synchronized(mSourceList) {
            super.addMoreData(objects)
            objects?.let {
                mSourceList.addAll(it)
            }
        }
    }

    override fun convert(helper: LQRViewHolderForRecyclerView, item: IMGroupMember, position: Int) {
        val checkBox = helper.getView<CheckBox>(R.id.cb_choose)
        // 1.先将之前的监听器去掉，防止checkbox每次重用都调用监听
        checkBox.setOnCheckedChangeListener(null)
        // The checked state comes from the shared selected set, not the view, so a recycled row
        // shows the state of the member it now holds.
        checkBox.isChecked = selectedFilters.contains(item)
        checkBox.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                selectedFilters.add(item)
            } else {
                selectedFilters.remove(item)
            }
            chooseCallBack?.invoke(selectedFilters)
        }

        // Tapping anywhere on the row goes through the checkbox's own click, so the listener above
        // updates the set; a disabled checkbox makes the row inert.
        helper.itemView.setOnClickListener {
            if(checkBox.isEnabled){
                checkBox.performClick()
            }
        }
        Glide.with(helper.context).load(item.user_avatar).placeholder(R.drawable.im_shape_im_image_loading)
                .transform(CenterCrop(), GlideCircleTransform())
                .into(helper.getView<ImageView>(R.id.ivUserAvatar))
        val tvMemberName = helper.getView<TextView>(R.id.tv_member_name)
        val rank = item.rank
        if (TextUtils.isEmpty(rank)) {
            tvMemberName.text = SpanUtils().append(item.user_name).setForegroundColor(item.colorfulNick).create()
        } else {
            // Owner wins over admin: a member with both flags equal to 1 gets the owner colour,
            // and anything else falls to the member colour.
            val rankColor = when {
                item.is_owner?.toInt() == 1 -> GroupRankColor.Owner
                item.is_admin?.toInt() == 1 -> GroupRankColor.Manager
                else -> GroupRankColor.Member
            }

            // The rank is drawn as a small rounded badge ahead of the name, which is then coloured
            // by the member's nickname colour.
            tvMemberName.text = SpanUtils().append(GroupRankColor.formatRankSpace(rank ?: ""))
                    .setRoundBackgroundSpan(GroupRankBgSpan(rankColor))
                    .setFontSize(12, true)
                    .append(item.user_name)
                    .setForegroundColor(item.colorfulNick)
                    .create()
        }
    }

    /**
     * 获取数据过滤器
     */
    override fun getFilter(): Filter {
        // Created once and reused; it starts from the adapter's data list, which a later pass may
        // swap for mSourceList.
        if (mDataFilter == null) {
            mDataFilter = DataFilter(data)
        }
        return mDataFilter!!
    }

    private inner class DataFilter(
            /**
             * 原始数据
             */
            internal var mOriginalValues: List<IMGroupMember>
    ) : Filter() {

        override fun performFiltering(prefix: CharSequence?): FilterResults {
            val results = FilterResults()
            //当过滤的关键字为空的时候，我们则将原始对象返回
            if (prefix == null || prefix.isEmpty()) {
                results.values = mSourceList
                results.count = mSourceList.size
            } else {
                //否则将原始数据进行一次遍历逐一匹配
                if (mSourceList.size > mOriginalValues.size) {
                    mOriginalValues = mSourceList
                }
                val prefixString = prefix.toString()
                // Copying under the lock gives this worker-thread pass a stable list while the
                // source may change on the main thread.
                val mOriginalValues = synchronized(mSourceList) { ArrayList(mOriginalValues) }
                val count = mOriginalValues.size

                val newValues = ArrayList<IMGroupMember>()

                for (i in 0 until count) {
                    val value = mOriginalValues[i]
                    //用于实行搜索匹配
                    val nickname = value.user?.nick_name ?: continue

                    // Matching is case-sensitive and by prefix, of the whole nickname or of any
                    // space-separated word: with "Ann Lee", "An" and "Le" match but "ee" does not.
                    if (nickname.startsWith(prefixString)) {
                        newValues.add(value)
                    } else {
                        val words = nickname.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        for (word in words) {
                            if (word.startsWith(prefixString)) {
                                newValues.add(value)
                                break
                            }
                        }
                    }

                }
                results.values = newValues
                results.count = newValues.size
            }
            return results
        }

        /**
         * Runs on the main thread; the shown list is replaced in place under the same lock, then
         * the view is refreshed.
         */
        override fun publishResults(constraint: CharSequence, results: FilterResults) {
            if (results.values != null) {
                synchronized(mSourceList) {
                    data.clear()
                    data.addAll(results.values as List<IMGroupMember>)
                }
                notifyDataSetChangedWrapper()
            }
        }
    }
}
