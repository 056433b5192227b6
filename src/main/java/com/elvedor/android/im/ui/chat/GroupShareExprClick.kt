/*
 * Click handler that closes the bottom sheet, then checks the file's size and either opens the
 * /iIM/DelExprs route with the file's absolute path or shows a size-limit toast.
 */
package com.elvedor.android.im.ui.chat

import android.view.View
import com.elvedor.android.commonsdk.helper.BundleHelper
import com.elvedor.android.im.easeui.EaseConstant
import com.elvedor.android.im.easeui.R
import com.google.android.material.bottomsheet.BottomSheetDialog
import io.galvafen.library.mvp.arouter.ARouterUtils
import io.galvafen.library.mvp.util.ToastHelper
import java.io.File

internal class GroupShareExprClick(
    private val bottomOptionsDialog: BottomSheetDialog,
    private val apiResponse: File
) : (View) -> Unit {

    override fun invoke(p1: View) {
        // Dismissing first means the sheet closes on both branches, including the rejected one.
        bottomOptionsDialog.dismiss()
        // The comparison is strict, so a file exactly at DEFAULT_MAX_BIG_EXPRESSION_SIZE takes the
        // toast branch; File.length() returns 0 for a missing file, which passes.
        if (apiResponse.length() < EaseConstant.DEFAULT_MAX_BIG_EXPRESSION_SIZE) {
            ARouterUtils.navigationWithDefaultAnim(
                "/iIM/DelExprs",
                -1,
                BundleHelper()
                    .putString("newBigExprPath", apiResponse.absolutePath)
                    .build()
            )
        } else {
            ToastHelper.toastMessage(R.string.max_size_expr_from_picture)
        }
    }

}
