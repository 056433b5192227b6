/*
 * A vertical compound input row that inflates its layout into itself, then reads the
 * IncInputPasswordView attributes once in init. Those attributes set the left label or icon, the
 * hint, the input mode, the enabled state and the guideline split. Each eye icon, when clicked,
 * hides itself, shows the other icon and switches the field between masked and plain text. After
 * construction, callers change the label and hint through updateItem and read the trimmed entry
 * through inputContent.
 */
package com.elvedor.android.usercenter.views

import android.content.Context
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.text.method.DigitsKeyListener
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.Guideline

import com.elvedor.android.commonres.helper.onClick
import com.elvedor.android.usercenter.R

/**
 * 左边文话/右边输入密码或者短信验证码
 *
 */
class IncInputPasswordView : LinearLayout {

    private lateinit var tv_left:TextView

    private lateinit var iv_left:ImageView

    private lateinit var et_input:EditText

    private lateinit var iv_password_eye_off: ImageView

    private lateinit var iv_password_eye_on: ImageView

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) { init(attrs) }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) { init(attrs) }

    private fun init(attrs: AttributeSet) {
        // The layout is inflated with this view as its parent, so the child views are attached
        // here. Every findViewById below depends on this call coming first.
        View.inflate(context,R.layout.inc_view_input_password,this)

        this.orientation = VERTICAL

        tv_left = findViewById(R.id.tv_left)
        iv_left = findViewById(R.id.iv_left)
        et_input = findViewById(R.id.et_input)
        iv_password_eye_off = findViewById(R.id.iv_password_eye_off)
        iv_password_eye_on = findViewById(R.id.iv_password_eye_on)

        iv_password_eye_off.onClick{
            iv_password_eye_off.visibility = View.GONE
            iv_password_eye_on.visibility = View.VISIBLE
            et_input.transformationMethod = HideReturnsTransformationMethod.getInstance()
            // After the text becomes plainly visible, this moves the caret to just past the last
            // character.
            et_input.setSelection(et_input.length())
        }
        iv_password_eye_on.onClick{
            iv_password_eye_off.visibility = View.VISIBLE
            iv_password_eye_on.visibility = View.GONE
            et_input.transformationMethod= PasswordTransformationMethod.getInstance()
        }

        //控制其它组件的宽高比例
        val guideLine = findViewById<Guideline>(R.id.guideLine)

        val typedArray = this.context.obtainStyledAttributes(attrs,R.styleable.IncInputPasswordView)
        //固定文字
        val leftTv = typedArray.getString(R.styleable.IncInputPasswordView_ipvLeftText)
        // An absent or empty ipvLeftText hides the label with GONE, so it takes no space.
        if (!TextUtils.isEmpty(leftTv)){
            tv_left.text = leftTv
        }else{
            tv_left.visibility = View.GONE
        }

        //固定图标
        val leftIvResId = typedArray.getResourceId(R.styleable.IncInputPasswordView_ipvLeftSrc,0)
        // getResourceId returns the default 0 when ipvLeftSrc is not set, so a missing icon is
        // hidden with GONE.
        if (leftIvResId>0){
            iv_left.setImageResource(leftIvResId)
        }else{
            iv_left.visibility = View.GONE
        }

        //密码输入框内置提示文字
        val passwordHint = typedArray.getString(R.styleable.IncInputPasswordView_ipvPasswordHint)
        if (!TextUtils.isEmpty(passwordHint)){ et_input.hint = passwordHint	}

        //输入内容的格式(密码/数字)
        val passwordType = typedArray.getInt(R.styleable.IncInputPasswordView_ipvPasswordType,0)

        // Mode 0 is the default and gives masked text. Mode 1 gives a numeric PIN of at most 6
        // digits, and mode 2 gives a phone keypad limited to 0-9. Any other value leaves the input
        // type from the layout.
        when(passwordType){
            0->et_input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD //密码
            1->{
                et_input.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD//数字密码
                // Assigning a new array replaces every filter set in the layout. Typing past 6
                // characters is rejected, so "1234567" stays "123456".
                et_input.filters = arrayOf(InputFilter.LengthFilter(6))
                et_input.keyListener =DigitsKeyListener.getInstance("0123456789")
            }
            2->{
                et_input.inputType = InputType.TYPE_CLASS_PHONE
                et_input.keyListener =DigitsKeyListener.getInstance("0123456789")
            }
        }

        //状态显示 1:不可用
        if (typedArray.getInt(R.styleable.IncInputPasswordView_ipvPasswordState,0)==1){
            et_input.isEnabled = false
        }

        // This is the guideline position as a fraction of the parent's size, 0.2 by default.
        val percent = typedArray.getFloat(R.styleable.IncInputPasswordView_ipvGuideLinePercent, 0.2f)
        guideLine.setGuidelinePercent(percent)

        // The TypedArray must be recycled only after the last attribute read above.
        typedArray.recycle()
    }

    /**
     * A null argument keeps the current text, so pass an empty string to clear the label or hint.
     */
    fun updateItem(leftText:String?=null,rightHint:String?=null){
        if (leftText != null){ tv_left.text = leftText }
        if (rightHint != null){ et_input.hint =rightHint }
    }

    /**
     * The text is read fresh on each access and trimmed, so "  1234 " gives "1234".
     */
    val inputContent: String get() {
        return et_input.text.toString().trim()
    }
}
