/*
 * Draws a settings-style row with an optional left icon, a left label, a right value, a right
 * icon, a split line and a dot. init reads every look from the UserCenterNormalRowView attributes
 * once, each with its own default. After that, only the texts, the right text gravity and the dot
 * can be changed, through the public methods. Each of these writes straight to the matching child
 * view and keeps no state of its own.
 */
package com.elvedor.android.usercenter.views

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.elvedor.android.usercenter.R

import io.galvafen.library.mvp.util.UIUtils

class UserCenterNormalRowView : LinearLayout {
    private lateinit var iv_left_src: ImageView
    private lateinit var iv_right_src: ImageView
    private lateinit var tv_left: TextView
    private lateinit var tv_right: TextView
    private lateinit var v_split: View
    private lateinit var vDot: View

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(attrs)
    }

    private fun init(attrs: AttributeSet) {
        View.inflate(context, R.layout.inc_view_user_center_normal_row, this)
        orientation = VERTICAL
        tv_left = findViewById(R.id.tv_left)
        tv_right = findViewById(R.id.tv_right)
        iv_left_src = findViewById(R.id.iv_left_src)
        iv_right_src = findViewById(R.id.iv_right_src)
        v_split = findViewById(R.id.v_split)
        vDot = findViewById(R.id.vDot)

        // row_root comes from the inflated layout, and its height is the only one set here.
        val root = findViewById<View>(R.id.row_root)

        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.UserCenterNormalRowView)

        // The default is 50dp turned into pixels. The params are LinearLayout.LayoutParams because
        // this view is the parent of the inflated root, and they give it full width.
        val rowHeight = typedArray.getDimensionPixelSize(R.styleable.UserCenterNormalRowView_cnvRowHeight, UIUtils.dip2Px(50))
        root.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, rowHeight)

        // A value of 0 means no resource was given, so the icon is removed with GONE and takes no
        // space.
        val leftIconSrc = typedArray.getResourceId(R.styleable.UserCenterNormalRowView_cnvLeftSrc, 0)
        if(leftIconSrc != 0) {
            iv_left_src.setImageResource(leftIconSrc)
        } else {
            iv_left_src.visibility = View.GONE
        }

        typedArray.getString(R.styleable.UserCenterNormalRowView_cnvLeftText)
            ?.takeIf { it.isNotEmpty() }
            ?.let { tv_left.text = it }

        // getDimensionPixelSize already returns pixels, so the size is set in COMPLEX_UNIT_PX.
        // Passing it as sp would scale it a second time. The default is 16sp converted to pixels.
        val leftTxtSize = typedArray.getDimensionPixelSize(R.styleable.UserCenterNormalRowView_cnvLeftTextSize, UIUtils.sp2px(16))
        tv_left.setTextSize(TypedValue.COMPLEX_UNIT_PX, leftTxtSize.toFloat())

        val leftTxtColor = typedArray.getColor(R.styleable.UserCenterNormalRowView_cnvLeftTextColor, UIUtils.getColor(R.color.common_black))
        tv_left.setTextColor(leftTxtColor)

        typedArray.getString(R.styleable.UserCenterNormalRowView_cnvRightText)
            ?.takeIf { it.isNotEmpty() }
            ?.let { tv_right.text = it }

        val rightTxtSize = typedArray.getDimensionPixelSize(R.styleable.UserCenterNormalRowView_cnvRightTextSize, UIUtils.sp2px(14))
        tv_right.setTextSize(TypedValue.COMPLEX_UNIT_PX, rightTxtSize.toFloat())

        val rightTxtColor = typedArray.getColor(R.styleable.UserCenterNormalRowView_cnvRightTextColor, UIUtils.getColor(R.color.common_text_secondary))
        tv_right.setTextColor(rightTxtColor)

        // 1 centers the right text, anything else aligns it right
        val rightTxtGravity = typedArray.getInt(R.styleable.UserCenterNormalRowView_cnvRightTextGravity, 0)
        if (rightTxtGravity == 1) {
            tv_right.gravity = Gravity.CENTER
        } else {
            tv_right.gravity = Gravity.RIGHT
        }

        // Without the attribute, the small grey arrow is used. The image is set even when the icon
        // is hidden below.
        val rightIconSrc = typedArray.getResourceId(R.styleable.UserCenterNormalRowView_cnvRightSrc, R.drawable.common_ic_arrow_right_small_grey)
        iv_right_src.setImageResource(rightIconSrc)

        val rightIconShown = typedArray.getBoolean(R.styleable.UserCenterNormalRowView_cnvRightSrcShown, true)
        iv_right_src.visibility = if (rightIconShown) View.VISIBLE else View.GONE

        val splitShown = typedArray.getBoolean(R.styleable.UserCenterNormalRowView_cnvSplitShown, true)
        // Unlike the icons, a hidden split line uses INVISIBLE, so it keeps its space in the row.
        v_split.visibility = if(splitShown) View.VISIBLE else View.INVISIBLE

        val dotShown = typedArray.getBoolean(R.styleable.UserCenterNormalRowView_cnvDotShown, false)
        // The dot starts hidden with GONE unless the attribute is true.
        vDot.visibility = if(dotShown) View.VISIBLE else View.GONE

        typedArray.recycle()
    }

    /**
     * A null argument leaves that text as it is, while an empty string clears it.
     */
    fun updateItem(leftText: String? = null, rightText: String? = null) {
        leftText?.let { tv_left.text = it }
        rightText?.let { tv_right.text = it }
    }

    /**
     * Takes a raw Gravity value and overrides the gravity chosen from the attribute in init.
     */
    fun updateRightItemTextGravity(gravity: Int){
        tv_right.gravity = gravity
    }

    fun toggleRedDot(visibility: Boolean){
        // A false value hides the dot with INVISIBLE, so it keeps its space from then on, whereas
        // init hides it with GONE.
        vDot.visibility = if(visibility) View.VISIBLE else View.INVISIBLE
    }
}
