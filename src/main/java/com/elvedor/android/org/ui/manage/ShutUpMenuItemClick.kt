/*
 * Starts muting a member: a click closes the popup menu and opens a dialog for the number of mute
 * days. On confirm it calls the activity's shutupSomeone with the member, that value, the adapter
 * position and the list flag.
 */
package com.elvedor.android.org.ui.manage

import android.view.View
import com.elvedor.android.commonres.widget.popwindow.CommonPopupWindow
import com.elvedor.android.org.R
import com.elvedor.android.org.entity.OrgGroupMember
import com.elvedor.android.org.ui.dialog.InputShutupDayDialog
import io.galvafen.library.mvp.util.UIUtils

/**
 * 禁言菜单点击处理事件
 */
internal class ShutUpMenuItemClick(
    private val activity: OrgGroupMembersManageActivity,
    private val tooltipPop: CommonPopupWindow,
    private val item: OrgGroupMember,
    private val adapterPosition: Int,
    private val isOrgManagersItem: Boolean
) : (View) -> Unit {

    override fun invoke(view: View) {
        // The popup is dismissed before the dialog is built, so it closes even when nothing is
        // confirmed.
        tooltipPop.dismiss()
        val inputDialog = InputShutupDayDialog.generate {
            setConfirmBtnLabel(UIUtils.getString(R.string.common_ok)) {
                // it is the value the day dialog confirms; it is passed on with the row position
                // and list flag.
                this@ShutUpMenuItemClick.activity.shutupSomeone(item, it, adapterPosition, isOrgManagersItem)
            }
            create()
        }
        inputDialog.show(activity.supportFragmentManager, "")
    }
}
