/*
 * Confirms and then removes a member from the organization: a click closes the popup menu, shows a
 * dialog asking to kick out the named member, and only on confirm passes the member, its adapter
 * position and list flag to the activity's kickOutSomeone.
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
 * 踢出组织菜单点击事件
 */
internal class KickOutMenuItemClick(
    private val activity: OrgGroupMembersManageActivity,
    private val tooltipPop: CommonPopupWindow,
    private val item: OrgGroupMember,
    private val adapterPosition: Int,
    private val isOrgManagersItem: Boolean
) : (View) -> Unit {

    override fun invoke(view: View) {
        tooltipPop.dismiss()
        val dialog = CommonActionsDialog.generate {
            setTitle("踢出组织")
            setContent("确定把${item.user_name}踢出本组织吗？")
            setConfirmBtnLabel(UIUtils.getString(R.string.common_ok)) {
                // The position and flag captured when this handler was built are passed through
                // unchanged; nothing rechecks them when confirm is pressed.
                this@KickOutMenuItemClick.activity.kickOutSomeone(item, adapterPosition, isOrgManagersItem)
            }
            setCancelBtnLabel(UIUtils.getString(R.string.common_cancel))
            create()
        }
        dialog.show(activity.supportFragmentManager, "")
    }
}
