/*
 * Fills a CommonActionsDialog with a fixed title and warning text, an OK button wired to
 * ExitEMGroupConfirm and a cancel button, and returns create()'s result.
 */
package com.elvedor.android.im.ui.chat

import com.elvedor.android.commonres.ui.dialog.CommonActionsDialog
import com.elvedor.android.im.R
import io.galvafen.library.mvp.util.UIUtils

internal class ExitEMGroupDialogBuilder(
    val fragment: IMChatFragment
) :
    (CommonActionsDialog) -> CommonActionsDialog {

    override fun invoke(dialog: CommonActionsDialog): CommonActionsDialog {
        dialog.setTitle("退出组织")
        dialog.setContent("退出组织后你将失去和大家的联系，甚至迷失方向，确认要退出吗？")
        // The callback keeps this builder rather than the username, so the fragment is consulted
        // only on tap.
        dialog.setConfirmBtnLabel(
            UIUtils.getString(R.string.common_ok),
            ExitEMGroupConfirm(this)
        )
        dialog.setCancelBtnLabel(UIUtils.getString(R.string.common_cancel))
        return dialog.create()
    }

}
