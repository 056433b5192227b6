package com.elvedor.android.commonsdk.helper

import android.view.View
import android.view.ViewTreeObserver

/**
 * Runs [f] on the view once it has been laid out with
 * non-zero width and height (width > 0 && height > 0).
 *
 * @param f action to run on the measured view.
 */
inline fun <T: View> T.afterMeasured(crossinline f: T.() -> Unit) {
    // The listener stays registered across layout passes until both sizes are positive.
    viewTreeObserver
        .addOnGlobalLayoutListener(
            object: ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    if (measuredWidth > 0 && measuredHeight > 0) {
                        // Removed before f runs, so a layout pass triggered by f cannot run it
                        // again.
                        viewTreeObserver.removeOnGlobalLayoutListener(this)
                        f()
                    }
                }
            }
        )
}
