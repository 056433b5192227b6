/*
 * Runs as the confirm action: it reads the builder's fragment and passes that fragment's
 * toChatUsername to exitAndDeleteEMGroup.
 */
package com.elvedor.android.im.ui.chat

internal class ExitAndDeleteEMGroupConfirm(private val builder: ExitAndDeleteEMGroupDialogBuilder) :
    () -> Unit {

    override fun invoke() {
        builder.fragment.exitAndDeleteEMGroup(builder.fragment.toChatUsername)
    }

}
