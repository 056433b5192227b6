package com.elvedor.android.commonres.helper

import android.app.Activity
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import io.galvafen.library.mvp.util.RxLifecycleUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit

/**
 * The resend countdown of a send-SMS-code button: disabled for a minute, showing the seconds left.
 */
object RxCountDown {
    private const val SMS_CODE_SECONDS = 60L

    /**
     * The button gets its text back and is enabled again at the end; the countdown stops when the
     * activity (a LifecycleOwner) is destroyed.
     */
    @JvmStatic
    fun startSMSCodeCountDown(activity: Activity, view: TextView) {
        val label = view.text
        view.isEnabled = false
        Observable.intervalRange(0, SMS_CODE_SECONDS, 0, 1, TimeUnit.SECONDS)
            .map { SMS_CODE_SECONDS - it }
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(RxLifecycleUtils.bindUntilEvent<Long>(activity as LifecycleOwner, Lifecycle.Event.ON_DESTROY))
            .subscribe({ secondsLeft -> view.text = "${secondsLeft}s后重新获取" }, {}, {
                view.text = label
                view.isEnabled = true
            })
    }
}
