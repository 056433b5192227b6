/*
 * Click handler for a bottom sheet that only dismisses it and ignores the clicked view.
 */
package com.elvedor.android.im.ui.chat

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog

internal class GroupShareDismissClick(
    private val bottomOptionsDialog: BottomSheetDialog
) : (View) -> Unit {

    override fun invoke(p1: View) {
        bottomOptionsDialog.dismiss()
    }

}
