/*
 * Fills a CommonActionsDialog with a fixed title and warning text, an OK button that disbands the
 * group and a cancel button, then returns the dialog's create() result.
 */
package com.elvedor.android.im.ui.chat

import com.elvedor.android.commonres.ui.dialog.CommonActionsDialog
import com.elvedor.android.im.R
import io.galvafen.library.mvp.util.UIUtils

internal class ExitAndDeleteEMGroupDialogBuilder(
    val fragment: IMChatFragment
) :
    (CommonActionsDialog) -> CommonActionsDialog {

    override fun invoke(dialog: CommonActionsDialog): CommonActionsDialog {
        dialog.setTitle("解散组织")
        dialog.setContent("解散组织后大家会失去联系，甚至四处流浪，确认要解散吗？")
        // The callback keeps this builder, so toChatUsername is read when OK is tapped, not when
        // the dialog is built.
        dialog.setConfirmBtnLabel(
            UIUtils.getString(R.string.common_ok),
            ExitAndDeleteEMGroupConfirm(this)
        )
        // Cancel gets no callback here.
        dialog.setCancelBtnLabel(UIUtils.getString(R.string.common_cancel))
        return dialog.create()
    }

}
