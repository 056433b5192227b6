/*
 * Confirms and then makes a member a manager: a click closes the popup menu, shows a dialog naming
 * the member, and only on confirm calls the activity's setSomeoneManager with the member, its
 * adapter position and list flag.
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
 * 设置为管理员点击事件
 */
internal class SetManagerMenuItemClick(
    private val activity: OrgGroupMembersManageActivity,
    private val tooltipPop: CommonPopupWindow,
    private val item: OrgGroupMember,
    private val adapterPosition: Int,
    private val isOrgManagersItem: Boolean
) : (View) -> Unit {

    override fun invoke(view: View) {
        // Closes the popup before the dialog appears.
        tooltipPop.dismiss()
        val dialog = CommonActionsDialog.generate {
            setTitle("设为管理员")
            setContent("确定把${item.user_name}设为管理员吗？")
            setConfirmBtnLabel(UIUtils.getString(R.string.common_ok)) {
                this@SetManagerMenuItemClick.activity.setSomeoneManager(item, adapterPosition, isOrgManagersItem)
            }
            // Cancel has no handler, so declining calls nothing on the activity.
            setCancelBtnLabel(UIUtils.getString(R.string.common_cancel))
            create()
        }
        dialog.show(activity.supportFragmentManager, "")
    }
}
