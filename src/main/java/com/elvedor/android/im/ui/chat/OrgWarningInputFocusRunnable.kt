/*
 * Runnable that puts focus on the edit text of the fragment's chat input menu.
 */
package com.elvedor.android.im.ui.chat

internal class OrgWarningInputFocusRunnable(private val listener: OrgWarningSoftInputListener) :
    Runnable {

    override fun run() {
        listener.fragment.inputMenu.primaryMenu.editText.requestFocus()
    }

}
