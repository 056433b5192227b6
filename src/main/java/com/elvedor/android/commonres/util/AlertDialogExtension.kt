/*
 * Styles AlertDialog buttons and wraps dialogs as RxJava Observables. Each observable emits its
 * dialog once per subscription and never completes; disposing the subscription dismisses the
 * dialog, so its lifetime follows the subscriber.
 */
package com.elvedor.android.commonres.util

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.elvedor.android.commonres.R

import io.galvafen.library.mvp.util.UIUtils
import io.reactivex.Observable

fun AlertDialog.setupDialogButtonColors() {
    // Buttons exist only after the dialog is shown; before that the safe calls make this a no-op.
    getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(UIUtils.getColor(R.color.negative_button_color))
    getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(UIUtils.getColor(R.color.positive_button_color))
}

fun AlertDialog.dialogToObservable(): Observable<AlertDialog> {

    return Observable.create<AlertDialog> { emitter ->
        emitter.onNext(this@dialogToObservable)

        emitter.setCancellable {
            dismiss()
        }
    }
}

fun DialogFragment.dialogToObservable(): Observable<DialogFragment> {
    return Observable.create<DialogFragment> { emitter ->
        emitter.onNext(this@dialogToObservable)

        emitter.setCancellable {
            dismiss()
        }
    }
}
