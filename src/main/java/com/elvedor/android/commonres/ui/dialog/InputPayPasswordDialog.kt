/*
 * Shows a centred, non-cancelable dialog holding a PasswordView for entering a payment password.
 * create() carries settings to a fresh instance by copying only the completion callback; no
 * arguments are used. When the PasswordView reports that input is finished, the dialog closes and
 * passes the password to that callback.
 */
package com.elvedor.android.commonres.ui.dialog

import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.BaseDialogFragment

import com.elvedor.android.commonres.R
import com.elvedor.android.commonres.helper.onClick
import com.elvedor.android.commonres.widget.PasswordView

import io.galvafen.library.mvp.arouter.ARouterUtils
import io.galvafen.library.mvp.util.UIUtils

class InputPayPasswordDialog : BaseDialogFragment() {

    private lateinit var et_pay_password: PasswordView
    /**
     * Set only through setCompleteCallBack and create(). When it is null, a finished input just
     * closes the dialog.
     */
    private var completeCallBack: ((String) -> Unit)? = null

    /**
     * 参数设置
     */
    fun setCompleteCallBack(callback: ((String) -> Unit)? = null) {
        this.completeCallBack = callback
    }

    /**
     * 生成model
     */
    fun create(): InputPayPasswordDialog {
        val dialog = InputPayPasswordDialog()
        dialog.completeCallBack = this.completeCallBack
        return dialog
    }

    override fun getLayoutResId(): Int {
        return R.layout.public_dialog_input_pay_password
    }

    override fun initView(dialogView: View) {
        val ivDismiss = dialogView.findViewById<ImageView>(R.id.ivDismiss)
        et_pay_password = dialogView.findViewById(R.id.et_pay_password)
        val findPayPassword = dialogView.findViewById<TextView>(R.id.findPayPassword)
        ivDismiss.onClick {
            dismiss()
        }
        findPayPassword.onClick {
            // Navigating does not dismiss this dialog.
            ARouterUtils.navigationWithDefaultAnim("/iInc/ModifyPayPassword", -1, null)
        }
        et_pay_password.setInputCallBack(object : PasswordView.InputCallBack {
            override fun onInputFinish(password: String?) {
                dismiss()
                // The !! throws a NullPointerException if PasswordView ever reports a null
                // password.
                completeCallBack?.invoke(password!!)
            }
        })
        dialog?.let {
            // Back presses and outside touches do nothing. Within this class, only ivDismiss and a
            // finished input close the dialog.
            it.setCancelable(false)
            it.setCanceledOnTouchOutside(false)
        }
    }

    override fun initData() {
        setAnim(R.style.DialogScaleIn)
    }

    override fun setSize(width: Int, height: Int) {
        super.setSize(UIUtils.getDisplayWidth() - UIUtils.dip2Px(30) * 2, height)
    }

    override fun setLocation(gravity: Int) {
        super.setLocation(Gravity.CENTER)
    }

    companion object {
        fun generate(body: InputPayPasswordDialog.() -> InputPayPasswordDialog): InputPayPasswordDialog = body(InputPayPasswordDialog())
    }
}
