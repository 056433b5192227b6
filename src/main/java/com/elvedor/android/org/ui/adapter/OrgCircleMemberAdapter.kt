/*
 * Binds group members into a list that starts empty, showing each name in its colorful nick color
 * and a circle-cropped avatar. Tapping a row opens the user card route for that member, passing
 * the member's ids and the group id given to the constructor.
 */
package com.elvedor.android.org.ui.adapter

import android.content.Context
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.elvedor.android.commonres.helper.onClick
import com.elvedor.android.org.R
import com.elvedor.android.org.entity.OrgGroupMember
import com.elvedor.android.org.entity.colorfulNick
import com.elvedor.android.org.entity.user_avatar
import com.elvedor.android.org.entity.user_name

import io.galvafen.library.mvp.arouter.ARouterUtils
import io.galvafen.library.mvp.arouter.BundleHelper
import io.galvafen.library.mvp.glide.transform.GlideCircleTransform
import io.library.android.adapter.LQRAdapterForRecyclerView
import io.library.android.adapter.LQRViewHolderForRecyclerView

/**
 * 圈子成员展示适配器
 */
class OrgCircleMemberAdapter(context: Context,val hx_group_id: String):
    LQRAdapterForRecyclerView<OrgGroupMember>(context,mutableListOf(),R.layout.org_rv_item_group_members_circle) {
    /**
     * Called for each visible row; sets the name and its color, loads the avatar, then sets the
     * click handler.
     */
    override fun convert(helper: LQRViewHolderForRecyclerView, item: OrgGroupMember, position: Int) {
        helper.setText(R.id.tv_member_name,item.user_name)
        helper.setTextIntColor(R.id.tv_member_name,item.colorfulNick)
        val ivUserAvatar:ImageView = helper.getView(R.id.iv_user_avatar)
        // Shows the placeholder until the image loads, then center-crops it before the circle
        // transform.
        Glide.with(helper.context).load(item.user_avatar)
            //default placeholder
            .placeholder(R.drawable.common_circle_image_loading)
            //circle transform
            .transform(CenterCrop(), GlideCircleTransform())
            .into(ivUserAvatar)

        helper.itemView.onClick {
            // Members with no user or no user_id do nothing when tapped.
            item.user?.user_id?.let {
                // The bundle carries the member's user id, the adapter's hx_group_id and the
                // member's hx_user_id; fromChat is sent empty.
                ARouterUtils.navigationWithDefaultAnim(
                    "/iInc/UserCard",
                    -1,
                    BundleHelper()
                        .putString("other_user_id", it)
                        .putString("fromChat","")
                        .putString("hx_group_id",hx_group_id)
                        .putString("hx_user_id",item.user?.hx_user_id)
                        .build()
                )
            }
        }
    }
}
