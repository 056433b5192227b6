/*
 * A vertical grid cell with an icon and a text on top and another text below. It reads the
 * IncUserCardGridItemView attributes once in init, and the alignment of the root layout comes from
 * ucgiGravity. After construction, only the bottom text and its color can be changed, through
 * updateItem and updateBottomTextColor.
 */
package com.elvedor.android.usercenter.views

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.elvedor.android.usercenter.R

/**
 * 用户卡会卡组件
 */
class IncUserCardGridItemView : LinearLayout {

    private lateinit var iv_top: ImageView

    private lateinit var tv_top:TextView

    private lateinit var tv_bottom: TextView

    private lateinit var cgi_root: LinearLayout

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) { init(attrs) }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) { init(attrs) }

    private fun init(attrs: AttributeSet) {
        View.inflate(context, R.layout.inc_view_user_card_grid_item,this)
        this.orientation = LinearLayout.VERTICAL

        iv_top = findViewById(R.id.iv_top)
        tv_top = findViewById(R.id.tv_top)
        tv_bottom = findViewById(R.id.tv_bottom)
        cgi_root = findViewById(R.id.cgi_root)

        val typedArray = this.context.obtainStyledAttributes(attrs, R.styleable.IncUserCardGridItemView)
        //显示的图标id
        val topSrc = typedArray.getResourceId(R.styleable.IncUserCardGridItemView_ucgiTopSrc, 0)
        // A missing icon is made INVISIBLE, not GONE, so the icon still takes its space in the
        // cell.
        if (topSrc>0){
            iv_top.setImageResource(topSrc)
        }else{
            iv_top.visibility = View.INVISIBLE
        }
        //显示上层的文字
        val topText = typedArray.getString(R.styleable.IncUserCardGridItemView_ucgiTopText)
        // An absent or empty ucgiTopText keeps whatever text the layout defines.
        if (!TextUtils.isEmpty(topText)){
            tv_top.text = topText
        }
        //显示下层的文字
        val bottomText = typedArray.getString(R.styleable.IncUserCardGridItemView_ucgiBottomText)
        if (!TextUtils.isEmpty(bottomText)){
            tv_bottom.text = bottomText
        }
        //控制显示的位置
        when (typedArray.getInt(R.styleable.IncUserCardGridItemView_ucgiGravity, 0)){
            // Value 0, the default, aligns left, 1 centers and 2 aligns right. Any other value
            // keeps the layout's gravity.
            0-> cgi_root.gravity = Gravity.LEFT
            1->cgi_root.gravity = Gravity.CENTER
            2->cgi_root.gravity = Gravity.RIGHT
        }

        typedArray.recycle()
    }

    /**
     * A null argument leaves the bottom text unchanged.
     */
    fun updateItem(bottomText:String?=null){
        if (bottomText != null){
            tv_bottom.text = bottomText
        }
    }

    /**
     * textColor is a color value, such as 0xFFFF0000.toInt(), not a color resource id.
     */
    fun updateBottomTextColor(textColor:Int){
        tv_bottom.setTextColor(textColor)
    }
}
