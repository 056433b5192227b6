/*
 * Binds circle members as rows showing each nickname in its per-user color and a round avatar.
 * Tapping a row opens the user card route. The route gets the member's ids and the hx_group_id
 * given when the adapter was built.
 */
package com.elvedor.android.im.ui.adapter

import android.content.Context
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.elvedor.android.commonres.entity.CoreUserInfo
import com.elvedor.android.commonres.entity.colorfulNickInt
import com.elvedor.android.commonres.helper.onClick
import com.elvedor.android.im.R

import io.galvafen.library.mvp.arouter.ARouterUtils
import io.galvafen.library.mvp.arouter.BundleHelper
import io.galvafen.library.mvp.glide.transform.GlideCircleTransform
import io.library.android.adapter.LQRAdapterForRecyclerView
import io.library.android.adapter.LQRViewHolderForRecyclerView

/**
 * **描述:** 红包圈打赏页顶部红包圈成员头像列表适配器。
 */
class IMRPCircleMemberAdapter(context: Context,
                              val hx_group_id: String)
    : LQRAdapterForRecyclerView<CoreUserInfo>(context,
        emptyList<CoreUserInfo>().toMutableList(), R.layout.im_rv_item_rp_members_circle) {
    override fun convert(helper: LQRViewHolderForRecyclerView, item: CoreUserInfo, position: Int) {
        // A null nickname is shown as an empty string.
        helper
                .setText(R.id.tv_member_name, item.nick_name ?: "")
                .setTextIntColor(R.id.tv_member_name, item.colorfulNickInt)
        // CenterCrop runs before the circle transform, so the image fills the square before being
        // cut round; the placeholder shows while it loads.
        Glide.with(helper.context)
                .load(item.avatar)
                .placeholder(R.drawable.common_circle_image_loading)
                .transform(CenterCrop(), GlideCircleTransform())
                .into(helper.getView(R.id.iv_user_avatar) as ImageView)

        // The listener is set again on every bind, so a recycled row always opens the item it now
        // shows.
        helper.itemView.onClick {
            // Members without a user_id get no navigation on tap.
            item.user_id?.let {
                ARouterUtils.navigationWithDefaultAnim("/iInc/UserCard", -1,
                        BundleHelper()
                                .putString("other_user_id", it)
                                .putString("fromChat", "")
                                .putString("hx_group_id", hx_group_id)
                                .putString("hx_user_id", item.hx_user_id)
                                .build())
            }
        }
    }

}
