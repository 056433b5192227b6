/*
 * Binds red packet records as a ranked list, with each row showing its place, the amount sent, the
 * sender's name with an optional rank badge and a circular avatar. A tap on a row opens the user
 * card route. The place comes only from the adapter position, so the order of the supplied data
 * decides the ranking. The first three rows get medal backgrounds and orange amounts, and every
 * other row shows position + 1 with no background and the primary text color.
 */
package com.elvedor.android.org.ui.adapter

import android.content.Context
import android.text.TextUtils
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.elvedor.android.commonres.GroupRankBgSpan
import com.elvedor.android.commonres.GroupRankColor
import com.elvedor.android.commonres.helper.onClick
import com.elvedor.android.org.R
import com.elvedor.android.org.entity.OrgRPRecord
import com.elvedor.android.org.entity.colorfulNick
import com.elvedor.android.org.entity.user_name
import io.galvafen.library.mvp.arouter.ARouterUtils
import io.galvafen.library.mvp.arouter.BundleHelper
import io.galvafen.library.mvp.glide.transform.GlideCircleTransform
import io.galvafen.library.mvp.util.SpanUtils
import io.galvafen.library.mvp.util.UIUtils
import io.library.android.adapter.LQRAdapterForRecyclerView
import io.library.android.adapter.LQRViewHolderForRecyclerView

class OrgRPLeaderRecordAdapter(context: Context, val hx_group_id: String) :
    LQRAdapterForRecyclerView<OrgRPRecord>(context, mutableListOf(), R.layout.org_rv_item_group_rp_leader_record) {
    override fun convert(helper: LQRViewHolderForRecyclerView, item: OrgRPRecord, position: Int) {
        val tvRpMoney = helper.getView<TextView>(R.id.tv_rp_money)
        val avatar = helper.getView<ImageView>(R.id.iv_user_avatar)
        val tvRecord = helper.getView<TextView>(R.id.tv_record_score)
        // Each branch sets the text, background and color, because a reused view that last showed
        // a medal row would otherwise keep the medal and the orange amount.
        when (position) {
            0 -> {
                tvRecord.text = "1"
                tvRecord.setBackgroundResource(R.drawable.org_ic_rp_record_1)
                tvRpMoney.setTextColor(UIUtils.getColor(R.color.common_orange))
            }
            1 -> {
                tvRecord.text = "2"
                tvRecord.setBackgroundResource(R.drawable.org_ic_rp_record_2)
                tvRpMoney.setTextColor(UIUtils.getColor(R.color.common_orange))
            }

            2 -> {
                tvRecord.text = "3"
                tvRecord.setBackgroundResource(R.drawable.org_ic_rp_record_3)
                tvRpMoney.setTextColor(UIUtils.getColor(R.color.common_orange))
            }
            else -> {
                // Position 3 shows "4", the first place without a medal.
                tvRecord.text = (position + 1).toString()
                tvRecord.background = null
                tvRpMoney.setTextColor(UIUtils.getColor(R.color.common_text_primary))
            }
        }
        // A null cash leaves the amount blank between the template's fixed words.
        tvRpMoney.text = String.format("发出%s元", item.cash ?: "")
        val tvMemberName = helper.getView<TextView>(R.id.tv_member_name)
        if (TextUtils.isEmpty(item.rank)) {
            tvMemberName.text = SpanUtils()
                    .append(item.user_name)
                    .setForegroundColor(item.colorfulNick)
                    .create()
        } else {
            // Owner wins over admin when both flags are 1; any other value falls to Member.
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
        // Glide shows the placeholder while loading, which also covers the previous row's avatar
        // on a reused view.
        Glide.with(helper.context).load(item.user?.avatar)
                .placeholder(R.drawable.common_circle_image_loading)
                .transform(CenterCrop(), GlideCircleTransform())
                .into(avatar)

        helper.itemView.onClick {
            // Taps do nothing without a user id; the constructor's group id is passed along with
            // both user ids.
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
}
