/*
 * Handles a tap on a member's popup item as a View-to-Unit function object. It dismisses the
 * popup, then shows a confirm dialog asking whether to remove that member's manager role. Only on
 * confirm does it call back into the activity with the member, adapter position and list flag
 * captured at construction.
 */
package com.elvedor.android.org.ui.manage

import android.view.View
import com.elvedor.android.commonres.ui.dialog.CommonActionsDialog
import com.elvedor.android.commonres.widget.popwindow.CommonPopupWindow
import com.elvedor.android.org.R
import com.elvedor.android.org.entity.OrgGroupMember
import com.elvedor.android.org.entity.user_name
import io.galvafen.library.mvp.util.UIUtils

internal class ShowContextMenuAction(
        private val activity: OrgGroupMembersManageActivity,
        private val tooltipPop: CommonPopupWindow,
        private val item: OrgGroupMember,
        private val adapterPosition: Int,
        private val isOrgManagersItem: Boolean) : (View)->Unit{
    override fun invoke(view: View) {
        tooltipPop.dismiss()
        val dialog = CommonActionsDialog.generate {
            setTitle("取消管理员")
            setContent("确定把${item.user_name}取消管理员吗？")
            setConfirmBtnLabel(UIUtils.getString(R.string.common_ok)) {
                // All three captured values go back unchanged, so they must still match the
                // adapter row when the user confirms.
                this@ShowContextMenuAction.activity.unsetSomeoneManager(item, adapterPosition, isOrgManagersItem)
            }
            setCancelBtnLabel(UIUtils.getString(R.string.common_cancel))
            create()
        }
        // The dialog is shown with an empty fragment tag.
        dialog.show(activity.supportFragmentManager, "")
    }
}
