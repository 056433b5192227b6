/*
 * Logs each error it receives under a fixed tag, and does nothing else with it.
 */
package com.elvedor.android.usercenter.ui.profile

import io.galvafen.library.klog.KLog
import io.reactivex.functions.Consumer

object ChooseUserAvatarErrorConsumer : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        KLog.e("iQmi_Log", e)
    }
}
