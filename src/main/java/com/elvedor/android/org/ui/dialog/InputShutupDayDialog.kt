/*
 * Asks for a value through a filtered edit box in a centered dialog with optional cancel and
 * confirm buttons. Setters fill fields on a builder instance, then create() puts the labels and
 * colors into an arguments Bundle and copies the callbacks into fields of a new instance. initView
 * binds the views and clicks, and initData reads the Bundle to label or hide the buttons; it uses
 * the lateinit views, so it needs initView to have run first. Confirm hands the typed text to its
 * callback.
 */
package com.elvedor.android.org.ui.dialog

import android.os.Bundle
import android.text.InputFilter
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.fragment.app.BaseDialogFragment

import com.elvedor.android.commonsdk.util.EditMoneyInputFilter
import com.elvedor.android.org.R

import io.galvafen.library.mvp.util.ActivityUtils
import io.galvafen.library.mvp.util.KeyboardUtils
import io.galvafen.library.mvp.util.StringUtils
import io.galvafen.library.mvp.util.UIUtils

class InputShutupDayDialog : BaseDialogFragment() {
    /**
     * 取消按钮相关
     */
    private var cancelBtnLabel: String = ""
    /**
     * Resolved once, when the instance is constructed.
     */
    private var cancelBtnColor: Int = UIUtils.getColor(R.color.common_text_primary)
    private var cancelBtnCallBack: (() -> Unit)? = null

    /**
     * 确认按钮相关
     */
    private var confirmBtnLabel: String = ""
    private var confirmBtnColor: Int = UIUtils.getColor(R.color.common_text_primary)
    private var confirmBtnCallBack: ((String) -> Unit)? = null

    private lateinit var cancelBtn: TextView
    private lateinit var confirmBtn: TextView
    private lateinit var etDialogBody: EditText
    private lateinit var split_line: View
    private var tvDialogTitle: TextView? = null

    /**
     * 设置取消按钮相关属性
     */
    fun setCancelBtnLabel(label: String, callback: (() -> Unit)? = null) {
        this.cancelBtnLabel = label
        this.cancelBtnCallBack = callback
    }

    fun setCancelBtnColor(btnColor: Int) {
        this.cancelBtnColor = btnColor
    }

    /**
     * 设置确认按钮相关属性
     */
    fun setConfirmBtnLabel(label: String, callback: ((String) -> Unit)? = null) {
        this.confirmBtnLabel = label
        this.confirmBtnCallBack = callback
    }

    fun setConfirmBtnColor(btnColor: Int) {
        this.confirmBtnColor = btnColor
    }

    /**
     * Labels and colors travel in the arguments, callbacks only in fields; the returned instance
     * is the one to show.
     */
    fun create(): InputShutupDayDialog {
        val newDialog = InputShutupDayDialog()
        val bundle = Bundle()
        bundle.putString("cancelBtnLabel", cancelBtnLabel)
        bundle.putInt("cancelBtnColor", cancelBtnColor)
        bundle.putString("confirmBtnLabel", confirmBtnLabel)
        bundle.putInt("confirmBtnColor", confirmBtnColor)
        newDialog.arguments = bundle
        newDialog.cancelBtnCallBack = cancelBtnCallBack
        newDialog.confirmBtnCallBack = confirmBtnCallBack
        return newDialog
    }

    override fun getLayoutResId(): Int = R.layout.org_dialog_input_shutup_day

    override fun initView(dialogView: View) {
        tvDialogTitle = dialogView.findViewById<View>(R.id.tvDialogTitle) as TextView
        etDialogBody = dialogView.findViewById<View>(R.id.etDialogBody) as EditText
        // Setting the array replaces any filters from the layout with this single filter.
        etDialogBody.filters = arrayOf<InputFilter>(EditMoneyInputFilter(100000, 1))
        cancelBtn = dialogView.findViewById(R.id.cancelBtn)
        confirmBtn = dialogView.findViewById(R.id.confirmBtn)
        split_line = dialogView.findViewById(R.id.split_line)
        cancelBtn.setOnClickListener({
            dismiss()
            cancelBtnCallBack?.invoke()
        })

        confirmBtn.setOnClickListener({
            dismiss()
            // Dismisses, hides the soft keyboard through the top activity, then passes the raw
            // text, possibly empty, to the callback.
            KeyboardUtils.hideSoftInput(ActivityUtils.getTopActivity())
            confirmBtnCallBack?.invoke(etDialogBody.text.toString())
        })

        // Back and outside taps close the dialog without calling either callback.
        dialog?.apply {
            setCancelable(true)
            setCanceledOnTouchOutside(true)
        }
    }

    override fun initData() {
        // Without arguments, as with an instance not made by create(), the dialog dismisses itself
        // and skips the rest of setup.
        val args: Bundle = arguments ?: run {
            dismiss()
            return
        }

        setAnim(R.style.DialogScaleIn)
        val cancelLabel = args.getString("cancelBtnLabel")
        // A missing or empty cancel label removes the button together with its split line, so a
        // confirm-only dialog shows no divider.
        if (StringUtils.isNotEmpty(cancelLabel)) {
            cancelBtn.text = cancelLabel
        } else {
            cancelBtn.visibility = View.GONE
            split_line.visibility = View.GONE
        }

        val confirmLabel = args.getString("confirmBtnLabel")
        if (StringUtils.isNotEmpty(confirmLabel)) {
            confirmBtn.text = confirmLabel
        } else {
            confirmBtn.visibility = View.GONE
        }

        // With both labels empty no button is shown, and the dialog can only be closed by back or
        // an outside tap.
        if (cancelLabel.isNullOrEmpty() && confirmLabel.isNullOrEmpty()) {
            cancelBtn.visibility = View.GONE
            confirmBtn.visibility = View.GONE
        }

    }

    /**
     * The width argument is ignored: twice dip2Px(40) is taken off the display width, e.g. 1080
     * minus 240 gives 840 when dip2Px(40) is 120.
     */
    override fun setSize(width: Int, height: Int) {
        super.setSize(UIUtils.getDisplayWidth() - UIUtils.dip2Px(40) * 2, height)
    }

    override fun setLocation(gravity: Int) {
        super.setLocation(Gravity.CENTER)
    }

    companion object {
        /**
         * The block should configure the receiver and end with create(), since the bare receiver
         * has no arguments and initData would dismiss it.
         */
        fun generate(body: InputShutupDayDialog.() -> InputShutupDayDialog): InputShutupDayDialog {
            return InputShutupDayDialog().body()
        }
    }
}
