/*
 * Disband action of the pay dialog that opens the fragment's disband confirmation dialog.
 */
package com.elvedor.android.im.ui.chat

internal class OrgFreezeDisbandClick(
    private val builder: OrgFreezePayDialogBuilder
) : () -> Unit {

    override fun invoke() {
        builder.fragment.showExitAndDeleteEMGroupDialog()
    }

}
