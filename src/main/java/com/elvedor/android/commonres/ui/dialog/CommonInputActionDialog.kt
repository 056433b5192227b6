/*
 * Builds and shows a centred text-input dialog with an optional title and up to two buttons. One
 * instance collects settings through the setters, and create() copies them into a fresh instance.
 * Display values go into the arguments Bundle, while both callbacks are assigned straight to the
 * new instance's fields. The fragment then runs initView to bind views and click handlers, and
 * initData to read the Bundle back and apply it, so initData relies on the views that initView
 * bound. generate() hands a new instance to a lambda that is expected to end by returning
 * create().
 */
package com.elvedor.android.commonres.ui.dialog

import android.os.Bundle
import android.text.InputFilter
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.fragment.app.BaseDialogFragment

import com.elvedor.android.commonres.R

import io.galvafen.library.mvp.util.ActivityUtils
import io.galvafen.library.mvp.util.KeyboardUtils
import io.galvafen.library.mvp.util.StringUtils
import io.galvafen.library.mvp.util.UIUtils

/**
 * [通用输入框class]
 *
 *
 */
class CommonInputActionDialog : BaseDialogFragment() {

    private lateinit var tvDialogTitle: TextView
    private lateinit var etDialogBody: EditText
    private lateinit var cancelBtn: TextView
    private lateinit var confirmBtn: TextView
    private lateinit var split_line: View

    //标题
    private var title: String = ""
    /**
     * Sizes are applied in initData in sp units (TypedValue.COMPLEX_UNIT_SP).
     */
    private var titleTextSize = 17f
    /**
     * Default colours are resolved once, when the instance is constructed.
     */
    private var titleTextColor = UIUtils.getColor(R.color.common_text_primary_dark)

    //内容
    private var contentHint: String = ""
    private var preContent: String = ""
    private var contentTextSize = 15f
    private var contentTextColor = UIUtils.getColor(R.color.common_text_primary)
    /**
     * Zero or negative means no length cap, and the input keeps its layout settings. Any positive
     * value caps the character count and forces a single line.
     */
    private var contentLength = 0

    //取消按钮
    private var cancelBtnLabel: String = ""
    private var cancelBtnColor = UIUtils.getColor(R.color.common_text_primary)
    private var cancelBtnCallBack: (() -> Unit)? = null

    //确定按钮
    private var confirmBtnLabel: String = ""
    private var confirmBtnColor = UIUtils.getColor(R.color.common_text_primary)
    private var confirmBtnCallBack: ((String) -> Unit)? = null

    /**
     * 参数设置
     */
    fun setTitle(title: String) {
        this.title = title
    }

    fun setTitleTextSize(textSize: Float) {
        this.titleTextSize = textSize
    }

    fun setTitleTextColor(textColor: Int) {
        this.titleTextColor = textColor
    }

    fun setContentHint(contentHint: String) {
        this.contentHint = contentHint
    }

    fun setPreContent(preContent: String) {
        this.preContent = preContent
    }

    fun setContentTextSize(textSize: Float) {
        this.contentTextSize = textSize
    }

    fun setContentTextColor(textColor: Int) {
        this.contentTextColor = textColor
    }

    fun setContentLength(length: Int) {
        this.contentLength = length
    }

    /**
     * Passing only a label clears any earlier callback, because callback defaults to null. An
     * empty label hides the cancel button and the split line.
     */
    fun setCancelBtnLabel(label: String, callback: (() -> Unit)? = null) {
        this.cancelBtnLabel = label
        this.cancelBtnCallBack = callback
    }

    fun setCancelBtnColor(btnColor: Int) {
        this.cancelBtnColor = btnColor
    }

    /**
     * The callback receives the EditText's text at the moment confirm is tapped. An empty label
     * hides the button.
     */
    fun setConfirmBtnLabel(label: String, callback: ((String) -> Unit)? = null) {
        this.confirmBtnLabel = label
        this.confirmBtnCallBack = callback
    }

    fun setConfirmBtnColor(btnColor: Int) {
        this.confirmBtnColor = btnColor
    }

    /**
     * 生成model
     */
    fun create(): CommonInputActionDialog {
        // A new instance is returned rather than this one, so the object used for configuring is
        // never the one shown.
        val dialog = CommonInputActionDialog()
        val argument = Bundle().apply {
            putString("title", title)
            putFloat("titleTextSize", titleTextSize)
            putInt("titleTextColor", titleTextColor)

            putString("contentHint", contentHint)
            putString("preContent", preContent)
            putFloat("contentTextSize", contentTextSize)
            putInt("contentTextColor", contentTextColor)
            putInt("contentLength", contentLength)

            putString("cancelBtnLabel", cancelBtnLabel)
            putInt("cancelBtnColor", cancelBtnColor)

            putString("confirmBtnLabel", confirmBtnLabel)
            putInt("confirmBtnColor", confirmBtnColor)
        }
        // initData reads back only the keys written here. A key renamed in one place but not the
        // other yields the Bundle default (empty string, 0f or 0).
        dialog.arguments = argument
        // Callbacks are not put in the Bundle, so they are set as plain fields on the new
        // instance.
        dialog.cancelBtnCallBack = this.cancelBtnCallBack
        dialog.confirmBtnCallBack = this.confirmBtnCallBack
        return dialog
    }

    override fun getLayoutResId(): Int {
        return R.layout.public_dialog_input_with_actions
    }

    override fun initView(dialogView: View) {
        tvDialogTitle = dialogView.findViewById(R.id.tvDialogTitle)
        etDialogBody = dialogView.findViewById(R.id.etDialogBody)
        cancelBtn = dialogView.findViewById(R.id.cancelBtn)
        confirmBtn = dialogView.findViewById(R.id.confirmBtn)
        split_line = dialogView.findViewById(R.id.split_line)
        // Only this click runs cancelBtnCallBack. Closing the dialog with back or by touching
        // outside, which initView allows, does not call it.
        cancelBtn.setOnClickListener {
            dismiss()
            cancelBtnCallBack?.invoke()
        }
        confirmBtn.setOnClickListener {
            dismiss()
            // The keyboard is hidden before the text is handed on. The text is read after
            // dismiss(), from the still-bound etDialogBody.
            KeyboardUtils.hideSoftInput(ActivityUtils.getTopActivity())
            confirmBtnCallBack?.invoke(etDialogBody.text.toString())
        }
        dialog?.let {
            it.setCancelable(true)
            it.setCanceledOnTouchOutside(true)
        }
    }

    override fun initData() {
        val args = arguments
        // An instance shown without going through create() has no arguments and closes itself at
        // once.
        if (args == null) {
            dismiss()
            return
        }
        setAnim(R.style.DialogScaleIn)
        //标题
        val titleLabel = args.getString("title", "")
        // An empty or null title hides the title view instead of leaving a blank line.
        if (StringUtils.isEmpty(titleLabel)) {
            tvDialogTitle.visibility = View.GONE
        } else {
            tvDialogTitle.text = titleLabel
        }
        val titleSize = args.getFloat("titleTextSize")
        tvDialogTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSize)
        val titleColor = args.getInt("titleTextColor")
        tvDialogTitle.setTextColor(titleColor)

        //内容
        val contentHint = args.getString("contentHint", "")
        etDialogBody.hint = contentHint
        val preContent = args.getString("preContent", "")
        // Prefill is applied only when non-empty; otherwise the EditText keeps whatever the layout
        // gave it.
        if (preContent.isNotEmpty()) {
            etDialogBody.setText(preContent)
        }
        val contentSize = args.getFloat("contentTextSize")
        etDialogBody.setTextSize(TypedValue.COMPLEX_UNIT_SP, contentSize)
        val contentColor = args.getInt("contentTextColor")
        etDialogBody.setTextColor(contentColor)
        val contentLength = args.getInt("contentLength")
        // For example, a value of 6 allows at most 6 characters, whether typed or pasted.
        // Assigning filters replaces any InputFilter set in the layout rather than adding to it.
        if (contentLength > 0) {

            etDialogBody.filters = arrayOf(InputFilter.LengthFilter(contentLength))
            etDialogBody.isSingleLine = true
        }


        //取消按钮
        val cancelBtnLabel = args.getString("cancelBtnLabel")
        // Without a cancel label, split_line is hidden together with the cancel button.
        if (StringUtils.isNotEmpty(cancelBtnLabel)) {
            cancelBtn.text = cancelBtnLabel
        } else {
            cancelBtn.visibility = View.GONE
            split_line.visibility = View.GONE
        }

        //确定按钮
        val confirmBtnLabel = args.getString("confirmBtnLabel")
        if (StringUtils.isNotEmpty(confirmBtnLabel)) {
            confirmBtn.text = confirmBtnLabel
        } else {
            confirmBtn.visibility = View.GONE
        }

        // Covers the case where both labels are empty, which leaves no buttons. The dialog can
        // then still be closed with back or an outside touch.
        if (StringUtils.isEmpty(cancelBtnLabel) && StringUtils.isEmpty(confirmBtnLabel)) {
            cancelBtn.visibility = View.GONE
            confirmBtn.visibility = View.GONE
        }
    }

    override fun setSize(width: Int, height: Int) {
        // The width argument is ignored and replaced by the display width minus twice
        // UIUtils.dip2Px(30). For example, if dip2Px(30) returns 90, then 1080 − 2×90 = 900. The
        // height passes through unchanged.
        super.setSize(UIUtils.getDisplayWidth() - UIUtils.dip2Px(30) * 2, height)
    }

    override fun setLocation(gravity: Int) {
        // The requested gravity is ignored; Gravity.CENTER is always used.
        super.setLocation(Gravity.CENTER)
    }

    companion object {
        /**
         * Typical use is generate { setTitle(t); setConfirmBtnLabel(l) { text -> … }; create() },
         * and the returned instance is the one to show.
         */
        fun generate(body: CommonInputActionDialog.() -> CommonInputActionDialog): CommonInputActionDialog = body(CommonInputActionDialog())
    }
}
