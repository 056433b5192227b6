/*
 * Confirm action of the freeze-exit dialog that opens the exit confirmation.
 */
package com.elvedor.android.im.ui.chat

internal class OrgFreezeExitClick(private val builder: OrgFreezeExitDialogBuilder) : () -> Unit {

    override fun invoke() {
        builder.fragment.showExitEMGroupDialog()
    }

}
