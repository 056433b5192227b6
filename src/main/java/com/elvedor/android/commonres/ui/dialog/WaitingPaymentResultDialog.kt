/*
 * Shows a centred, non-cancelable dialog for waiting on a payment result, closed only through its
 * ivDismiss image. create() returns a fresh instance with an empty arguments Bundle, which
 * initData needs to keep the dialog open.
 */
package com.elvedor.android.commonres.ui.dialog

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageView

import androidx.fragment.app.BaseDialogFragment

import com.elvedor.android.commonres.R
import com.elvedor.android.commonres.helper.onClick

/**
 * [等待支付结果]
 *
 *
 */
class WaitingPaymentResultDialog : BaseDialogFragment() {

    fun create(): WaitingPaymentResultDialog {
        val dialog = WaitingPaymentResultDialog()
        val argument = Bundle().apply {

        }
        // The Bundle is empty but non-null, and that is what lets initData keep the dialog
        // showing.
        dialog.arguments = argument
        return dialog
    }

    override fun getLayoutResId(): Int {
        return R.layout.public_dialog_waiting_payment_result
    }

    override fun initView(dialogView: View) {
        val ivDismiss = dialogView.findViewById<ImageView>(R.id.ivDismiss)
        ivDismiss.onClick {
            dismiss()
        }
        dialog?.let {
            it.setCancelable(false)
            it.setCanceledOnTouchOutside(false)
        }
        // Here the animation is set in initView, while the other dialogs set it in initData.
        setAnim(R.style.DialogScaleIn)
    }

    override fun initData() {
        val args = arguments
        // No return follows dismiss(), since nothing else in initData would run.
        if (args == null) {
            dismiss()
        }
    }

    override fun setLocation(gravity: Int) {
        super.setLocation(Gravity.CENTER)
    }

    companion object {
        /**
         * The lambda must return create() for the dialog to have arguments. Returning the receiver
         * itself makes initData dismiss it.
         */
        fun generate(body: WaitingPaymentResultDialog.() -> WaitingPaymentResultDialog): WaitingPaymentResultDialog =
            body(WaitingPaymentResultDialog())
    }
}
