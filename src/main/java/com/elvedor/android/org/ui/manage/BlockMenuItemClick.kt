/*
 * Confirms and then blacklists a group member: a click closes the popup menu, shows a confirmation
 * dialog naming the member, and only on confirm passes the member, its adapter position and list
 * flag to the activity's blockSomeone.
 */
package com.elvedor.android.org.ui.manage

import android.view.View
import com.elvedor.android.commonres.ui.dialog.CommonActionsDialog
import com.elvedor.android.commonres.widget.popwindow.CommonPopupWindow
import com.elvedor.android.org.R
import com.elvedor.android.org.entity.OrgGroupMember
import com.elvedor.android.org.entity.user_name
import io.galvafen.library.mvp.util.UIUtils

/**
 * 拉黑名单菜单点击事件
 */
internal class BlockMenuItemClick(
    private val activity: OrgGroupMembersManageActivity,
    private val tooltipPop: CommonPopupWindow,
    private val item: OrgGroupMember,
    private val adapterPosition: Int,
    private val isOrgManagersItem: Boolean
) : (View) -> Unit {

    override fun invoke(view: View) {
        // Closes the popup before the dialog appears, whichever button is pressed next.
        tooltipPop.dismiss()
        val dialog = CommonActionsDialog.generate {
            setTitle("拉黑")
            setContent("确定把${item.user_name}踢出本组织并且拉黑吗？")
            setConfirmBtnLabel(UIUtils.getString(R.string.common_ok)) {
                this@BlockMenuItemClick.activity.blockSomeone(item, adapterPosition, isOrgManagersItem)
            }
            // Cancel has no handler, so no activity call follows.
            setCancelBtnLabel(UIUtils.getString(R.string.common_cancel))
            create()
        }
        dialog.show(activity.supportFragmentManager, "")
    }
}
