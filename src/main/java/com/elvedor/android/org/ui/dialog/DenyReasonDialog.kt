/*
 * Collects a deny reason from an edit box plus a check box and passes both to a caller-supplied
 * callback when confirm is tapped. Callers go through generate: the block configures a throwaway
 * receiver and returns create(), which copies the callback onto a fresh dialog; initView then
 * binds the views and wires the click.
 */
package com.elvedor.android.org.ui.dialog

import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

import androidx.fragment.app.BaseDialogFragment

import com.elvedor.android.org.R

import io.galvafen.library.mvp.util.UIUtils

/**
 * 拒绝原因dialog
 */
class DenyReasonDialog : BaseDialogFragment() {

    private lateinit var confirmBtn: TextView

    private lateinit var cb_check: CheckBox
    private var confirmBtnCallBack: ((Boolean, String) -> Unit)? = null
    private lateinit var etDialogBody: EditText


    fun setConfirmBtnCallback(callback: ((Boolean, String) -> Unit)? = null) {
        this.confirmBtnCallBack = callback
    }

    /**
     * Only the callback is carried over; the returned instance is the one to show, not the
     * receiver used inside generate.
     */
    fun create(): DenyReasonDialog {
        val instance = DenyReasonDialog()
        instance.confirmBtnCallBack = confirmBtnCallBack
        return instance
    }

    override fun getLayoutResId(): Int = R.layout.org_dialog_deny_reason

    override fun initView(dialogView: View) {
        etDialogBody = dialogView.findViewById(R.id.etDialogBody)
        confirmBtn = dialogView.findViewById(R.id.confirmBtn)
        cb_check = dialogView.findViewById(R.id.cb_check)

        // The dialog is dismissed first, then the callback gets the check state and the text as
        // typed, which may be empty.
        confirmBtn.setOnClickListener {
            dismiss()
            this.confirmBtnCallBack?.invoke(cb_check.isChecked, etDialogBody.text.toString())
        }

        this.dialog?.apply {
            setCancelable(true)
            setCanceledOnTouchOutside(true)
        }
    }

    override fun initData() {
        setAnim(R.style.DialogScaleIn)
    }

    /**
     * The width argument is ignored: twice dip2Px(20) is taken off the display width, so a 1080 px
     * display with dip2Px(20) = 60 gives 960.
     */
    override fun setSize(width: Int, height: Int) {
        super.setSize(UIUtils.getDisplayWidth() - UIUtils.dip2Px(20) * 2, height)
    }

    override fun setLocation(gravity: Int) {
        super.setLocation(Gravity.CENTER)
    }

    companion object {
        fun generate(body: DenyReasonDialog.() -> DenyReasonDialog): DenyReasonDialog {
            return DenyReasonDialog().body()
        }
    }
}
