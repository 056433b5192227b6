/*
 * Runnable that moves focus back to the listener's warning text view.
 */
package com.elvedor.android.im.ui.chat

internal class OrgWarningFocusRunnable(private val listener: OrgWarningSoftInputListener) :
    Runnable {

    override fun run() {
        listener.tvWarning.requestFocus()
    }

}
