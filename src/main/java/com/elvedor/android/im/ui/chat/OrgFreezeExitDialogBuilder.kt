/*
 * Builds the frozen-organization dialog for leaving: a fixed title, the caller's freezeContent as
 * body, a confirm button and cancel, returning create()'s result.
 */
package com.elvedor.android.im.ui.chat

import com.elvedor.android.commonres.ui.dialog.CommonActionsDialog
import com.elvedor.android.im.R
import io.galvafen.library.mvp.util.UIUtils

internal class OrgFreezeExitDialogBuilder(
    val fragment: IMChatFragment,
    val freezeContent: String,
) : (CommonActionsDialog) -> CommonActionsDialog {

    override fun invoke(dialog: CommonActionsDialog): CommonActionsDialog {
        dialog.setTitle("组织已被冻结")
        dialog.setContent(freezeContent)
        // Confirm only opens a second dialog through OrgFreezeExitClick; leaving happens after
        // that dialog is confirmed.
        dialog.setConfirmBtnLabel("退出组织", OrgFreezeExitClick(this))
        dialog.setCancelBtnLabel(UIUtils.getString(R.string.common_cancel))
        return dialog.create()
    }

}
