/*
 * Builds the frozen-organization dialog with three actions: pay the fine, disband the group and
 * cancel, using freezeContent as the body. Both click objects hold this builder and read its
 * fields when tapped, so reportId and fineCash are read at that moment.
 */
package com.elvedor.android.im.ui.chat

import com.elvedor.android.commonres.ui.dialog.CommonActionsDialog
import com.elvedor.android.im.R
import io.galvafen.library.mvp.util.UIUtils

internal class OrgFreezePayDialogBuilder(
    val fragment: IMChatFragment,
    val freezeContent: String,
    val reportId: String?,
    val fineCash: String?,
) : (CommonActionsDialog) -> CommonActionsDialog {

    override fun invoke(dialog: CommonActionsDialog): CommonActionsDialog {
        dialog.setTitle("组织已被冻结")
        dialog.setContent(freezeContent)
        // The pay and disband buttons both get the warning red; cancel keeps the default color.
        dialog.setConfirmBtnColor(UIUtils.getColor(R.color.common_warning_red))
        dialog.setConfirmBtnLabel("缴纳罚金", OrgFreezePayClick(this))
        dialog.setNeutralBtnColor(UIUtils.getColor(R.color.common_warning_red))
        dialog.setNeutralBtnLabel("解散组织", OrgFreezeDisbandClick(this))
        dialog.setCancelBtnLabel(UIUtils.getString(R.string.common_cancel))
        return dialog.create()
    }

}
