/*
 * Shows a group's members in a RecyclerView and lets the list be narrowed by nickname through a
 * Filter. Each row has a circular avatar, a nickname that may carry a colored rank badge, a
 * mute-duration text and an optional menu icon. setData and addMoreData fill both the adapter's
 * displayed list and the private mSourceList, so the full set survives when filter results replace
 * the displayed rows. The filter reads members in performFiltering, which Filter runs off the main
 * thread, and writes the matches back in publishResults. Row taps open a user card route, and menu
 * taps go to showMenuViewCallback.
 */
package com.elvedor.android.org.ui.adapter

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.elvedor.android.commonres.GroupRankBgSpan
import com.elvedor.android.commonres.GroupRankColor
import com.elvedor.android.commonres.helper.onClick
import com.elvedor.android.commonsdk.util.APIDataHelper
import com.elvedor.android.org.R
import com.elvedor.android.org.entity.OrgGroupMember
import com.elvedor.android.org.entity.colorfulNick
import com.elvedor.android.org.entity.user_avatar
import com.elvedor.android.org.entity.user_name
import io.galvafen.library.mvp.arouter.ARouterUtils
import io.galvafen.library.mvp.arouter.BundleHelper
import io.galvafen.library.mvp.glide.transform.GlideCircleTransform
import io.galvafen.library.mvp.util.SpanUtils
import io.library.android.adapter.LQRAdapterForRecyclerView
import io.library.android.adapter.LQRViewHolderForRecyclerView

class OrgGroupMembersManageAdapter(context: Context, val hx_group_id: String, val showMenu: Boolean) : LQRAdapterForRecyclerView<OrgGroupMember>(context, mutableListOf(), R.layout.org_rv_item_group_members_manage), Filterable {

    /**
     * Created lazily by getFilter and reused afterwards, so its snapshot holds the data present at
     * the first getFilter call.
     */
    private var mDataFilter: DataFilter? = null
    /**
     * Unfiltered copy of every member passed to setData or addMoreData; filtering never changes
     * it, so an empty query can restore the full list.
     */
    private val mSourceList: MutableList<OrgGroupMember> = ArrayList()
    /**
     * Set by the host to handle a row's menu icon, and receives the icon view, the member and its
     * adapter position. While null, taps on the icon do nothing.
     */
    var showMenuViewCallback: ((view: View, item: OrgGroupMember, position: Int) -> Unit)? = null

    override fun setData(objects: List<OrgGroupMember>?) {
        super.setData(objects)
        // Clearing before copying makes the source list mirror the new data instead of keeping old
        // members; a null argument leaves it empty.
        mSourceList.clear()
        objects?.apply {
            mSourceList.addAll(this)
        }
    }

    override fun addMoreData(objects: List<OrgGroupMember>?) {
        super.addMoreData(objects)
        objects?.let { mSourceList.addAll(it) }
    }

    override fun convert(helper: LQRViewHolderForRecyclerView, item: OrgGroupMember, position: Int) {
        Glide.with(helper.context).load(item.user_avatar)
                .transform(CenterCrop(), GlideCircleTransform())
                .into(helper.getView<ImageView>(R.id.iv_user_avatar))

        val tvMemberName = helper.getView<TextView>(R.id.tv_member_name)
        // The rank badge is drawn only for a non-empty rank; otherwise the row shows just the
        // colored nickname.
        if (TextUtils.isEmpty(item.rank)) {
            tvMemberName.text = SpanUtils()
                    .append(item.user_name)
                    .setForegroundColor(item.colorfulNick)
                    .create()
        } else {
            // Owner is checked first, so a member flagged as both owner and admin gets the Owner
            // color.
            val color = when {
                item.is_owner == 1 -> GroupRankColor.Owner
                item.is_admin == 1 -> GroupRankColor.Manager
                else -> GroupRankColor.Member
            }
            tvMemberName.text = SpanUtils()
                    .append(GroupRankColor.formatRankSpace(item.rank ?: ""))
                    .setRoundBackgroundSpan(GroupRankBgSpan(color))
                    .setFontSize(12, true)
                    .append(item.user_name)
                    .setForegroundColor(item.colorfulNick)
                    .create()
        }
        helper.setText(R.id.tv_mute_duration, APIDataHelper.getNonNullString(item.expire_time, ""))
        helper.getView<ImageView>(R.id.iv_menu).apply {
            // Visibility is set on every bind because row views are reused.
            visibility = if(showMenu) View.VISIBLE else View.GONE
            onClick {
                showMenuViewCallback?.invoke(this,item,position)
            }
        }

        helper.itemView.onClick {
            // Nothing happens when the member has no user or user_id; hx_user_id is passed along
            // even when null.
            item.user?.user_id?.let {
                ARouterUtils.navigationWithDefaultAnim("/iInc/UserCard", -1, BundleHelper()
                        .putString("other_user_id", it)
                        .putString("fromChat", "")
                        .putString("hx_group_id", hx_group_id)
                        .putString("hx_user_id", item.user?.hx_user_id)
                        .build())
            }
        }
    }

    /**
     * 获取Filter
     *
     *
     * 用于对Adapter的数据进行过滤
     */
    override fun getFilter(): Filter {
        if (mDataFilter == null) {
            // toList copies data, so publishResults clearing data later does not empty this
            // snapshot.
            mDataFilter = DataFilter(data.toList())
        }
        return mDataFilter!!
    }

    /**
     * 数据过滤器
     */
    private inner class DataFilter
    /**
     * 构造函数
     *
     * @param mList 原始数据
     */
    internal constructor(mList: List<OrgGroupMember>) : Filter() {
        internal var mOriginalValues: List<OrgGroupMember> = mList

        /**
         * 实际过滤方法
         */
        override fun performFiltering(prefix: CharSequence?): FilterResults {
            val results = FilterResults()
            // A null or empty query restores everything from mSourceList rather than from the
            // snapshot.
            if (prefix == null || prefix.isEmpty()) {
                results.values = mSourceList
                results.count = mSourceList.size
            } else {
                // The snapshot is swapped for mSourceList only when more members have been loaded
                // since the filter was built, for example 20 at creation and 40 after addMoreData.
                if (mSourceList.size > mOriginalValues.size) {
                    mOriginalValues = mSourceList
                }

                val prefixString = prefix.toString()
                val values = mOriginalValues

                val count = values.size

                val newValues = ArrayList<OrgGroupMember>()

                for (i in 0 until count) {
                    val value = values[i]
                    // Matching uses only nick_name and is case-sensitive; a member without a user
                    // has an empty text and never matches a non-empty query.
                    val valueText = value.user?.nick_name ?: ""

                    // First match against the whole, non-splitted value
                    if (valueText.startsWith(prefixString)) {
                        newValues.add(value)
                    } else {
                        // For example, "Red Fox" with query "Fo" fails the whole-string test,
                        // splits into Red and Fox, and matches on Fox; dropLastWhile removes empty
                        // pieces left by a trailing space.
                        val words = valueText.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

                        for (word in words) {
                            // Start with first letter
                            if (word.startsWith(prefixString)) {
                                newValues.add(value)
                                // Stopping at the first matching word adds a member at most once.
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
         * 发布查询结果
         *
         * @param constraint 过滤条件
         * @param results    查询结果
         */
        override fun publishResults(constraint: CharSequence?, results: FilterResults) {
            if (results.values != null) {
                // The displayed rows are replaced in place by the matches, and then the whole list
                // is redrawn.
                data.clear()
                data.addAll((results.values as List<OrgGroupMember>))
                notifyDataSetChangedWrapper()
            }
        }
    }
}
