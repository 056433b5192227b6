/*
 * Reacts to soft keyboard height changes by posting, 100 ms later on the main looper, a runnable
 * that focuses either the warning view or the chat input.
 */
package com.elvedor.android.im.ui.chat

import android.widget.TextView
import io.galvafen.library.mvp.util.KeyboardUtils
import io.galvafen.library.mvp.util.MainLooper

internal class OrgWarningSoftInputListener(val fragment: IMChatFragment, val tvWarning: TextView) :
    KeyboardUtils.OnSoftInputChangedListener {

    override fun onSoftInputChanged(height: Int) {
        // A height of 0 picks the warning view and any other height picks the input; nothing
        // cancels earlier posts, so quick changes queue several runnables.
        if (height == 0) {
            //还原
            MainLooper.getInstance().postDelayed(OrgWarningFocusRunnable(this), 100)
        } else {
            //重新focus
            MainLooper.getInstance().postDelayed(OrgWarningInputFocusRunnable(this), 100)
        }
    }

}
