/*
 * Lists group members with an optional rank badge before each name and supports searching by
 * nickname. Rows come in through setData and addMoreData, which also copy them into mSourceList,
 * so a full list survives while filtering replaces the displayed data. The filter is made once on
 * the first getFilter call with a snapshot of the displayed rows, and it switches to mSourceList
 * once that list grows larger. An empty query shows everything again, and row taps go to the
 * itemClick callback.
 */
package com.elvedor.android.org.ui.adapter

import android.content.Context
import android.text.TextUtils
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.elvedor.android.commonres.GroupRankBgSpan
import com.elvedor.android.commonres.GroupRankColor
import com.elvedor.android.commonres.helper.onClick
import com.elvedor.android.org.R
import com.elvedor.android.org.entity.OrgGroupMember
import com.elvedor.android.org.entity.colorfulNick
import com.elvedor.android.org.entity.user_avatar
import com.elvedor.android.org.entity.user_name

import io.galvafen.library.mvp.glide.transform.GlideCircleTransform
import io.galvafen.library.mvp.util.SpanUtils
import io.library.android.adapter.LQRAdapterForRecyclerView
import io.library.android.adapter.LQRViewHolderForRecyclerView

/**
 * 组织成员展示适配器
 */
class OrgGroupMembersAdapter(context: Context,val hx_group_id: String):
    LQRAdapterForRecyclerView<OrgGroupMember>(context,mutableListOf(),R.layout.org_rv_item_group_members),Filterable {
    //点击回调接口
    var itemClick:((OrgGroupMember) -> Unit)? = null

    /**
     * Built on the first getFilter call and reused after that, so its snapshot dates from that
     * call.
     */
    private var mDataFilter: DataFilter? = null
    /**
     * publishResults never touches this list, so it keeps every loaded row while the shown data is
     * filtered.
     */
    private val mSourceList: MutableList<OrgGroupMember> = ArrayList() //原数据

    /**
     * Replaces both lists; a null list leaves mSourceList empty.
     */
    override fun setData(list: MutableList<OrgGroupMember>?) {
        super.setData(list)
        mSourceList.clear()
        list?.let {
            mSourceList.addAll(it)
        }
    }

    /**
     * Appends each page here too, so searches can reach rows loaded after the filter was built.
     */
    override fun addMoreData(list: MutableList<OrgGroupMember>?) {
        super.addMoreData(list)
        list?.let { mSourceList.addAll(it) }
    }

    override fun convert(
        helper: LQRViewHolderForRecyclerView,
        item: OrgGroupMember,
        position: Int
    ) {
        val tvName:TextView = helper.getView(R.id.tv_member_name)

        // Without a rank only the colored name is shown; with one, a badge comes first.
        if(TextUtils.isEmpty(item.rank)){
            tvName.text = SpanUtils()
                .append(item.user_name)
                .setForegroundColor(item.colorfulNick)
                .create()
        }else{
            // Owner is checked before admin, so a member with both flags set to 1 gets the Owner
            // color.
            val rankColor = when {
                item.is_owner == 1 -> GroupRankColor.Owner //组织管理权限等级颜色
                item.is_admin == 1 -> GroupRankColor.Manager //组织管理权限等级颜色
                else -> GroupRankColor.Member //组织管理权限等级颜色
            }
            // Each style call applies to the piece appended just before it, so the badge
            // background and font size do not carry over to the name.
            tvName.text = SpanUtils()
                .append(GroupRankColor.formatRankSpace(item.rank.orEmpty()))
                .setRoundBackgroundSpan(GroupRankBgSpan(rankColor))
                .setFontSize(12, true)
                .append(item.user_name)
                .setForegroundColor(item.colorfulNick)
                .create()
        }

        val ivUserAvatar:ImageView = helper.getView(R.id.iv_user_avatar)
        Glide.with(helper.context).load(item.user_avatar)
            //default placeholder
            .placeholder(R.drawable.common_circle_image_loading)
            //circle transform
            .transform(CenterCrop(), GlideCircleTransform())
            .into(ivUserAvatar)

        //item点击
        helper.itemView.onClick {
            // Does nothing when no callback is set.
            itemClick?.invoke(item)
        }
    }

    override fun getFilter(): Filter {
        if (mDataFilter == null) {
            // Copies the displayed rows at this moment; if they are already filtered, the snapshot
            // holds only those rows.
            mDataFilter = DataFilter(data.toList())
        }
        return mDataFilter!!
    }

    private inner class DataFilter(internal var mOriginalValues: List<OrgGroupMember>):Filter(){
        override fun performFiltering(prefix: CharSequence?): FilterResults {
            val results = FilterResults()

            // Returns mSourceList rather than the snapshot, so clearing the search restores every
            // loaded row.
            if (prefix == null || prefix.isEmpty()) { //搜索内容为空时,显示全部数据
                results.values = mSourceList
                results.count = mSourceList.size
            }else{
                // With a snapshot of 20 rows and 40 loaded after paging, the search runs over all
                // 40.
                if(mSourceList.size > mOriginalValues.size){ // 源数据更多时改用源数据
                    mOriginalValues = mSourceList
                }

                val searchText = prefix.toString()
                val count = mOriginalValues.size
                val newValues = ArrayList<OrgGroupMember>()
                var orgGroupMember: OrgGroupMember
                var nick_name: String
                for (i in 0 until count) {
                    orgGroupMember = mOriginalValues[i]
                    // A member without a user gets an empty nick, which matches no non-empty
                    // query.
                    nick_name = orgGroupMember.user?.nick_name.orEmpty()
                    // Case-sensitive prefix match on the whole nick first, then on each word split
                    // by spaces: for "Li Ming" the query "Mi" matches the second word, but "ing"
                    // matches nothing.
                    if (nick_name.startsWith(searchText)) {
                        newValues.add(orgGroupMember)
                    } else {
                        //加入词语中有空格的情况
                        val nickSubName = nick_name.split(" ".toRegex()).dropLastWhile { it.isEmpty() }
                            .toTypedArray()
                        for (subName in nickSubName) {
                            if (subName.startsWith(searchText)) {
                                newValues.add(orgGroupMember)
                                // Stops at the first matching word so a member is added only once.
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

        override fun publishResults(constraint: CharSequence?, results: FilterResults) {
            if (results.values != null) {
                // Clears the displayed rows and fills them with the result, then refreshes the
                // list; mSourceList is left unchanged.
                data.clear()
                data.addAll((results.values as List<OrgGroupMember>))
                notifyDataSetChangedWrapper()
            }
        }
    }
}
