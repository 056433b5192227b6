/*
 * A vertical row for entering an SMS code. It inflates its layout into itself and reads only two
 * values, the guideline percent and the left icon, from the IncInputPasswordView attribute set.
 * Callers attach the send action with registerSendSMSCodeClick. They can reach the send view
 * directly through sendSMSCodeView and read the trimmed code through inputSMSCode.
 */
package com.elvedor.android.usercenter.views

import android.content.Context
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
 * 左边文字标题或者图标/右边短信验证码
 */
class IncInputSMSCodeView:LinearLayout {

    private lateinit var tv_left: TextView

    private lateinit var iv_left: ImageView

    private lateinit var et_input_sms_code: EditText

    private lateinit var tv_send_sms_code:TextView

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) { init(attrs) }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) { init(attrs) }

    private fun init(attrs: AttributeSet) {
        View.inflate(context, R.layout.inc_view_input_sms_code,this)
        this.orientation = LinearLayout.VERTICAL

        tv_left = findViewById(R.id.tv_left)
        iv_left = findViewById(R.id.iv_left)
        et_input_sms_code = findViewById(R.id.et_input_sms_code)
        tv_send_sms_code = findViewById(R.id.tv_send_sms_code)
        //控制其它组件的宽高比例
        val guideLine = findViewById<Guideline>(R.id.guideLine)

        // This reuses the IncInputPasswordView styleable, so in XML this view takes ipv-prefixed
        // attributes. Attributes such as ipvLeftText or ipvPasswordType are ignored here.
        val typedArray = this.context.obtainStyledAttributes(attrs, R.styleable.IncInputPasswordView)
        val percent = typedArray.getFloat(R.styleable.IncInputPasswordView_ipvGuideLinePercent, 0.2f)
        guideLine.setGuidelinePercent(percent)
        val leftIcon = typedArray.getResourceId(R.styleable.IncInputPasswordView_ipvLeftSrc, 0)
        // An icon takes the label's place: if ipvLeftSrc is set, the label is hidden. Otherwise
        // the icon is hidden and the label keeps its text from the layout.
        if (leftIcon>0){
            tv_left.visibility = View.GONE
            iv_left.setImageResource(leftIcon)
        }else{
            iv_left.visibility = View.GONE
        }
        typedArray.recycle()
    }


    /**
     * The handler receives the clicked send view.
     */
    fun registerSendSMSCodeClick(handler:(view: View)->Unit){
        tv_send_sms_code.onClick(handler)
    }


    /**
     * This lets callers change the send view's text or state directly.
     */
    val sendSMSCodeView: TextView get() {
        return tv_send_sms_code
    }

    /**
     * The code is trimmed on each read, so " 0815 " gives "0815".
     */
    val inputSMSCode: String get() {
        return et_input_sms_code.text.toString().trim()
    }
}
