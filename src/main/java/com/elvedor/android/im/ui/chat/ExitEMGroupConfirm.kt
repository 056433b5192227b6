/*
 * Confirm action that passes the fragment's toChatUsername, read at tap time, to exitEMGroup.
 */
package com.elvedor.android.im.ui.chat

internal class ExitEMGroupConfirm(private val builder: ExitEMGroupDialogBuilder) : () -> Unit {

    override fun invoke() {
        builder.fragment.exitEMGroup(builder.fragment.toChatUsername)
    }

}
