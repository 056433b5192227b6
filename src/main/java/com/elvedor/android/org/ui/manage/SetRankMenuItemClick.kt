/*
 * Lets a member's title be edited: a click closes the popup menu and opens an input dialog
 * prefilled with the current rank and capped at 6 characters. On confirm, spaces are stripped from
 * the entry before it goes, with the member, adapter position and list flag, to the activity's
 * setMemberRank.
 */
package com.elvedor.android.org.ui.manage

import android.view.View
import com.elvedor.android.commonres.ui.dialog.CommonInputActionDialog
import com.elvedor.android.commonres.widget.popwindow.CommonPopupWindow
import com.elvedor.android.commonsdk.util.APIDataHelper
import com.elvedor.android.org.R
import com.elvedor.android.org.entity.OrgGroupMember
import io.galvafen.library.mvp.util.UIUtils

/**
 * 设置头衔菜单点击事件处理
 */
internal class SetRankMenuItemClick(
    private val activity: OrgGroupMembersManageActivity,
    private val tooltipPop: CommonPopupWindow,
    private val item: OrgGroupMember,
    private val adapterPosition: Int,
    private val isOrgManagersItem: Boolean
) : (View) -> Unit {

    override fun invoke(view: View) {
        tooltipPop.dismiss()
        val dialog = CommonInputActionDialog.generate {
            setTitle("设置头衔")
            setContentHint("请输入头衔，最多6个字")
            setPreContent(APIDataHelper.getNonNullString(item.rank, "").toString())
            // The 6 here matches the limit stated in the hint text.
            setContentLength(6)
            setConfirmBtnLabel(UIUtils.getString(R.string.common_ok)) {
                // it is the entered text; every space is removed, so " 老 大 " becomes "老大".
                this@SetRankMenuItemClick.activity.setMemberRank(item, adapterPosition, it.trim().replace(" ", ""), isOrgManagersItem)
            }
            create()
        }
        dialog.show(activity.supportFragmentManager, "")
    }
}
