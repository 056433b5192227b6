/*
 * Binds user records into rows with a coloured nickname and a circular avatar loaded through
 * Glide. Tapping a row opens the user card route, sending the member's user and hx ids together
 * with the group id given at construction in the route bundle.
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

class IMSpecialMembersAdapter(context: Context, val hx_group_id: String) :
    LQRAdapterForRecyclerView<CoreUserInfo>(context, mutableListOf(), R.layout.im_rv_item_rp_detail_special_member) {
    override fun convert(helper: LQRViewHolderForRecyclerView, item: CoreUserInfo, position: Int) {
        // A missing nickname shows as blank text.
        helper.setText(R.id.tv_member_name, item.nick_name ?: "")
                .setTextIntColor(R.id.tv_member_name, item.colorfulNickInt)

        // The placeholder shows while loading; CenterCrop runs before the circle transform so the
        // cropped image fills the circle.
        Glide.with(helper.context).load(item.avatar)
                .placeholder(R.drawable.common_circle_image_loading)
                .transform(CenterCrop(),GlideCircleTransform())
                .into(helper.getView<ImageView>(R.id.iv_user_avatar))
        helper.itemView.onClick {
            // Rows whose member has no user_id ignore clicks.
            val memberId = item.user_id ?: return@onClick
            ARouterUtils.navigationWithDefaultAnim("/iInc/UserCard", -1,
                    BundleHelper().putString("other_user_id", memberId)
                            .putString("fromChat", "")
                            .putString("hx_group_id", hx_group_id)
                            .putString("hx_user_id", item.hx_user_id)
                            .build())
        }
    }

}
