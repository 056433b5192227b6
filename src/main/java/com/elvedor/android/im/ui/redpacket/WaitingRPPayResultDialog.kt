/*
 * Shows a centered dialog that cannot be cancelled by back press or an outside touch while a
 * red-packet payment result is awaited. It plays a frame animation until the close icon is tapped.
 * initView wires the close action and captures the image view, and initData then starts the
 * animation. initData dismisses at once when arguments are null, which is why create() attaches an
 * empty Bundle.
 */
package com.elvedor.android.im.ui.redpacket

import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageView

import androidx.fragment.app.BaseDialogFragment

import com.elvedor.android.commonres.helper.onClick
import com.elvedor.android.im.R

import kotlinx.android.synthetic.main.im_rp_dialog_waiting_pay_result.view.*

class WaitingRPPayResultDialog : BaseDialogFragment() {
    private lateinit var ivWaitingAnim: ImageView

    // Builds and returns a new dialog rather than configuring this one; the empty Bundle keeps
    // initData from dismissing it.
    fun create(): WaitingRPPayResultDialog {
        val dialog = WaitingRPPayResultDialog()
        dialog.arguments = Bundle()
        return dialog
    }

    override fun getLayoutResId(): Int = R.layout.im_rp_dialog_waiting_pay_result

    // Ignores the requested gravity and always centers the dialog.
    override fun setLocation(gravity: Int) {
        super.setLocation(Gravity.CENTER)
    }

    override fun initView(dialogView: View) {
        dialogView.ivDismiss.onClick { dismiss() }
        ivWaitingAnim = dialogView.findViewById(R.id.ivWaitingAnim)
        // Runs only when the underlying dialog exists.
        dialog?.run {
            setCancelable(false)
            setCanceledOnTouchOutside(false)
        }
        setAnim(R.style.DialogScaleIn)
    }

    override fun initData() {
        if (null == arguments) {
            dismiss()
            return
        }
        // The drawable from this resource is cast to AnimationDrawable; any other drawable type
        // would throw ClassCastException.
        ivWaitingAnim.setImageResource(R.anim.im_rp_waiting_pay_result)
        (ivWaitingAnim.drawable as AnimationDrawable).start()
    }

    companion object {
        /**
         * The block runs with a fresh instance as receiver and must return the dialog to use, for
         * example generate { create() }.
         */
        fun generate(body: WaitingRPPayResultDialog.() -> WaitingRPPayResultDialog): WaitingRPPayResultDialog = WaitingRPPayResultDialog().body()
    }
}
