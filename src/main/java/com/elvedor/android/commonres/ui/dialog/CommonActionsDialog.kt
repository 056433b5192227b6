/*
 * Builds a configurable dialog with an optional title, an optional body and up to three buttons. A
 * caller sets values on one instance, usually inside the generate lambda, and then calls create().
 * create() copies the plain values into the arguments Bundle of a new instance and passes the
 * click lambdas over as fields. When shown, initView binds the views and click listeners, and
 * initData reads the Bundle back. It styles each part and hides any title, body or button whose
 * text is empty.
 */
package com.elvedor.android.commonres.ui.dialog

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.TextView

import androidx.fragment.app.BaseDialogFragment

import com.elvedor.android.commonres.R

import io.galvafen.library.mvp.util.StringUtils
import io.galvafen.library.mvp.util.UIUtils

/**
 * Each instance plays one of two roles: a builder whose setters fill the fields below, or the
 * displayed dialog made by create(), which reads its settings from arguments.
 */
class CommonActionsDialog : BaseDialogFragment() {


    private lateinit var tvDialogTitle: TextView                    // 标题
    private lateinit var tvDialogBody: TextView                     // 内容
    private lateinit var titleSplit: View                           // 标题和内容的分割线
    private lateinit var cancelBtn: TextView                        // 取消按钮
    private lateinit var confirmBtn: TextView                       // 确定按钮
    private lateinit var neutralBtn: TextView                       // 可选按钮
    /**
     * Divider next to the neutral button, hidden together with it when the neutral label is empty.
     */
    private lateinit var neutral_line: View


    /**
     * Builder-side values: only create() reads them, and the displayed instance uses the Bundle
     * copies instead.
     */
    private var title: String = ""
    private var titleTextSize: Float = 17f
    /**
     * Resolved when the instance is constructed, so every instance, including the one create()
     * makes, starts with these colors.
     */
    private var titleTextColor: Int = UIUtils.getColor(R.color.common_text_primary_dark)
    /**
     * Divider next to the cancel button, hidden together with it when the cancel label is empty.
     */
    private lateinit var cancel_line: View

    private var content: CharSequence = ""
    private var contentTextSize: Float = 15f
    private var contentTextColor: Int = UIUtils.getColor(R.color.common_text_primary)
    private var contentGravity: Int = Gravity.CENTER

    private var cancelBtnLabel: String = ""
    private var cancelBtnColor: Int = UIUtils.getColor(R.color.common_text_primary)
    /**
     * Callbacks never go into the Bundle; create() copies them straight onto the new instance's
     * fields.
     */
    private var cancelBtnCallBack: (() -> Unit)? = null

    private var confirmBtnLabel: String = ""
    private var confirmBtnColor: Int = UIUtils.getColor(R.color.common_text_primary)
    private var confirmBtnCallBack: (() -> Unit)? = null

    private var neutralBtnLabel: String = ""
    private var neutralBtnColor: Int = UIUtils.getColor(R.color.common_text_primary)
    private var neutralBtnCallBack: (() -> Unit)? = null

    /**
     * One flag controls both back-press dismissal and dismissal by touching outside the dialog.
     */
    private var dialogCancelable: Boolean = true


    /**
     * generate runs the lambda with a fresh dialog as receiver and returns whatever the lambda
     * returns, e.g. generate { setTitle("Hint"); setConfirmBtnLabel("OK"); create() }.
     */
    companion object {

        /**
         * 全局调用方式
         */
        fun generate(body: CommonActionsDialog.() -> CommonActionsDialog): CommonActionsDialog = CommonActionsDialog().body()

    }

    /**
     * 设置标题
     */
    fun setTitle(title: String) {
        // An empty title hides both the title and its divider in initData.
        this.title = title
    }

    /**
     * 设置标题字体大小
     */
    fun setTitleTextSize(textSize: Float) {
        // Interpreted as sp when applied in initData.
        this.titleTextSize = textSize
    }

    /**
     * 设置标题字体颜色
     */
    fun setTitleTextColor(textColor: Int) {
        this.titleTextColor = textColor
    }

    /**
     * 设置内容
     */
    fun setContent(content: CharSequence) {
        // Empty content hides the body view.
        this.content = content
    }

    /**
     * 设置内容字体大小
     */
    fun setContentTextSize(textSize: Float) {
        this.contentTextSize = textSize
    }

    /**
     * 设置内容字体颜色
     */
    fun setContentTextColor(textColor: Int) {
        this.contentTextColor = textColor
    }

    /**
     * 设置内容显示位置
     */
    fun setContentGravity(gravity: Int) {
        // Takes Gravity constants; the default is CENTER.
        this.contentGravity = gravity
    }

    /**
     * 设置取消标签
     */
    fun setCancelBtnLabel(label: String, callback: (() -> Unit)? = null) {
        // An empty label hides the button; a null callback means a click only dismisses.
        this.cancelBtnLabel = label
        this.cancelBtnCallBack = callback
    }

    /**
     * 设置取消标签字体颜色
     */
    fun setCancelBtnColor(btnColor: Int) {
        this.cancelBtnColor = btnColor
    }

    /**
     * 设置确认标签
     */
    fun setConfirmBtnLabel(label: String, callback: (() -> Unit)? = null) {
        this.confirmBtnLabel = label
        this.confirmBtnCallBack = callback
    }

    /**
     * 设置确认标签字体颜色
     */
    fun setConfirmBtnColor(btnColor: Int) {
        this.confirmBtnColor = btnColor
    }

    /**
     * 设置可选标签
     */
    fun setNeutralBtnLabel(label: String, callback: (() -> Unit)? = null) {
        this.neutralBtnLabel = label
        this.neutralBtnCallBack = callback
    }

    /**
     * 设置可选标签字体颜色
     */
    fun setNeutralBtnColor(btnColor: Int) {
        this.neutralBtnColor = btnColor
    }

    /**
     * 设置点击外部和点击返回是否可关闭
     */
    fun setDialogCancelable(cancelable: Boolean) {
        this.dialogCancelable = cancelable
    }

    /**
     * Returns a new dialog, not this one, so setters called on the builder after create() do not
     * affect the result.
     */
    fun create(): CommonActionsDialog {
        return CommonActionsDialog().also {
            val fragmentArgument = Bundle()
            fragmentArgument.putString("title", title)
            fragmentArgument.putFloat("titleTextSize", titleTextSize)
            fragmentArgument.putInt("titleTextColor", titleTextColor)
            fragmentArgument.putCharSequence("content", content)
            fragmentArgument.putFloat("contentTextSize", contentTextSize)
            fragmentArgument.putInt("contentTextColor", contentTextColor)
            fragmentArgument.putInt("contentGravity", contentGravity)

            fragmentArgument.putString("cancelBtnLabel", cancelBtnLabel)
            fragmentArgument.putInt("cancelBtnColor", cancelBtnColor)
            fragmentArgument.putString("confirmBtnLabel", confirmBtnLabel)
            fragmentArgument.putInt("confirmBtnColor", confirmBtnColor)
            fragmentArgument.putString("neutralBtnLabel", neutralBtnLabel)
            fragmentArgument.putInt("neutralBtnColor", neutralBtnColor)
            fragmentArgument.putBoolean("dialogCancelable", dialogCancelable)
            // Every value is written, so the displayed dialog never falls back to the zero
            // defaults of getFloat or getInt.
            it.arguments = fragmentArgument
        }.also {
            // Runs after the Bundle block; these lambdas exist only as fields on the returned
            // instance.
            it.cancelBtnCallBack = this.cancelBtnCallBack
            it.confirmBtnCallBack = this.confirmBtnCallBack
            it.neutralBtnCallBack = this.neutralBtnCallBack
        }
    }

    override fun getLayoutResId(): Int {
        return R.layout.public_dialog_with_actions
    }

    override fun initView(dialogView: View) {
        tvDialogTitle = dialogView.findViewById(R.id.tvDialogTitle)
        tvDialogBody = dialogView.findViewById(R.id.tvDialogBody)
        titleSplit = dialogView.findViewById(R.id.titleSplit)
        cancelBtn = dialogView.findViewById(R.id.cancelBtn)
        confirmBtn = dialogView.findViewById(R.id.confirmBtn)
        neutralBtn = dialogView.findViewById(R.id.neutralBtn)
        neutral_line = dialogView.findViewById(R.id.neutral_line)
        cancel_line = dialogView.findViewById(R.id.cancel_line)

        // dismiss() is called before the callback, so a callback that opens another dialog does so
        // after this one is asked to close.
        cancelBtn.setOnClickListener {
            dismiss()
            cancelBtnCallBack?.invoke()
        }

        confirmBtn.setOnClickListener {
            dismiss()
            confirmBtnCallBack?.invoke()
        }

        neutralBtn.setOnClickListener {
            dismiss()
            neutralBtnCallBack?.invoke()
        }
    }

    override fun initData() {
        // Without arguments, for example when an instance is shown without create(), the dialog
        // closes at once; return dismiss() is allowed because dismiss returns Unit.
        val fragmentArgument = arguments ?: return dismiss()

        /*设置弹框动画*/
        setAnim(R.style.DialogScaleIn)

        /*设置点击外部空白处和点击返回是否可关闭弹框*/
        val dialogCancelable = fragmentArgument.getBoolean("dialogCancelable", true)
        // If the dialog is null here, the cancelable flags are not applied.
        dialog?.apply {
            setCancelable(dialogCancelable)
            setCanceledOnTouchOutside(dialogCancelable)
        }

        /*标题*/
        val title = fragmentArgument.getString("title", "")
        // Size and color below are still set on the title view even when it is hidden.
        if (StringUtils.isEmpty(title)) {
            tvDialogTitle.visibility = View.GONE
            titleSplit.visibility = View.GONE
        } else {
            tvDialogTitle.text = title
        }
        /*标题字体大小*/
        val titleTextSize = fragmentArgument.getFloat("titleTextSize")
        // Sizes count in sp, so a titleTextSize of 17 gives 17sp and scales with the user's font
        // setting.
        tvDialogTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleTextSize)
        /*标题字体颜色*/
        val titleTextColor = fragmentArgument.getInt("titleTextColor")
        tvDialogTitle.setTextColor(titleTextColor)

        /*内容*/
        val content = fragmentArgument.getCharSequence("content")
        //设置可点击效果
        tvDialogBody.movementMethod = LinkMovementMethod.getInstance()
        // Handles both null and empty content by hiding the body.
        if (StringUtils.isEmpty(content)) {
            tvDialogBody.visibility = View.GONE
        } else {
            tvDialogBody.text = content
        }
        /*内容显示位置*/
        val contentGravity = fragmentArgument.getInt("contentGravity", Gravity.CENTER)
        this.tvDialogBody.gravity = contentGravity
        /*内容字体大小*/
        val contentTextSize = fragmentArgument.getFloat("contentTextSize")
        tvDialogBody.setTextSize(TypedValue.COMPLEX_UNIT_SP, contentTextSize)
        /*内容字体颜色*/
        val contentTextColor = fragmentArgument.getInt("contentTextColor")
        tvDialogBody.setTextColor(contentTextColor)

        /*取消标签*/
        val cancelBtnLabel = fragmentArgument.getString("cancelBtnLabel")
        // Buttons are handled in the order cancel, neutral, confirm; only cancel and neutral have
        // a divider to hide.
        if (StringUtils.isNotEmpty(cancelBtnLabel)) {
            cancelBtn.text = cancelBtnLabel
        } else {
            cancelBtn.visibility = View.GONE
            cancel_line.visibility = View.GONE
        }
        /*取消标签字体颜色*/
        val cancelBtnColor = fragmentArgument.getInt("cancelBtnColor")
        cancelBtn.setTextColor(cancelBtnColor)

        /*可选按钮的标签*/
        val neutralBtnLabel = fragmentArgument.getString("neutralBtnLabel")
        if (StringUtils.isNotEmpty(neutralBtnLabel)) {
            neutralBtn.text = neutralBtnLabel
        } else {
            neutralBtn.visibility = View.GONE
            neutral_line.visibility = View.GONE
        }
        /*可选标签字体颜色*/
        val neutralBtnColor = fragmentArgument.getInt("neutralBtnColor")
        neutralBtn.setTextColor(neutralBtnColor)

        /*确认按钮标签*/
        val confirmBtnLabel = fragmentArgument.getString("confirmBtnLabel")
        if (StringUtils.isNotEmpty(confirmBtnLabel)) {
            confirmBtn.text = confirmBtnLabel
        } else {
            // The confirm button has no divider of its own, so only the button is hidden.
            confirmBtn.visibility = View.GONE
        }
        /*确认按钮标签字体颜色*/
        val confirmBtnColor = fragmentArgument.getInt("confirmBtnColor")
        confirmBtn.setTextColor(confirmBtnColor)
    }

    /**
     * 设置尺寸(左右各留 30dp)
     */
    override fun setSize(width: Int, height: Int) {
        // The incoming width is ignored: e.g. a 1080px display at density 3 gives 30dp = 90px and
        // a width of 1080 - 180 = 900px, while height passes through unchanged.
        super.setSize(UIUtils.getDisplayWidth() - (UIUtils.dip2Px(30) * 2), height)
    }

    /**
     * 设置弹框位置(居中)
     */
    override fun setLocation(gravity: Int) {
        // The gravity argument is ignored, so the dialog is always centered.
        super.setLocation(Gravity.CENTER)
    }
}
