/*
 * Android view extension helpers: wheel-picker dialogs that report chosen positions, styling for
 * tip and status text views, compound-drawable icons, bulk visibility changes, and click handlers
 * that filter taps by timing. Each picker function builds its dialog with the shared cancel and ok
 * strings, shows it under a fixed tag, and calls completion only from the right button. The click
 * helpers keep their timing state in variables captured by the listener lambda, so each call
 * starts fresh. Each call also replaces any listener already on the view, including one set by the
 * other helper.
 */
package com.elvedor.android.commonres.helper

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.Pair
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager

import com.elvedor.android.commonres.R
import com.elvedor.android.commonres.ui.dialog.DoubleOptionsPickerDialog
import com.elvedor.android.commonres.ui.dialog.SingleOptionsPickerDialog
import com.elvedor.android.commonres.ui.dialog.TripleOptionsPickerDialog

import io.galvafen.library.mvp.util.UIUtils

/**
 * Window in milliseconds shared by onClick and onDoubleClick: taps closer together than this are
 * dropped or paired.
 */
const val timems = 600
/**
 * The left (cancel) button only dismisses. The right button dismisses and then passes the selected
 * index into singleOptions to completion.
 */
fun View.showSingleOptionDialog(
    manager: FragmentManager,
    singleOptions: Array<String>,
    completion: (pos: Int) -> Unit
) {
    val design = SingleOptionsPickerDialog.newInstance(
        singleOptions,
        context.getString(R.string.common_cancel),
        context.getString(R.string.common_ok),
        false,
        true,
        true
    )
    design.show(manager, "single_options")

    design.setWheelDialogListener(object : SingleOptionsPickerDialog.OnWheelDialogListener {
        // Wheel scrolling is ignored, so only the position present when the right button is
        // pressed reaches the caller.
        override fun onValueChanged(value: String) {

        }

        override fun onClickLeft(value: String, position: Int) {
            design.dismiss()
        }

        override fun onClickRight(value: String, position: Int) {
            design.dismiss()
            completion.invoke(position)
        }
    })
}

/**
 * Same flow as showSingleOptionDialog with two wheels; completion receives the left and right
 * indices from posPair in that order.
 */
fun View.showDoubleOptionDialog(
    manager: FragmentManager,
    leftOptions: Array<String>,
    rightOptions: Array<String>,
    completion: (lPos: Int, rPos: Int) -> Unit
) {
    val design = DoubleOptionsPickerDialog.newInstance(
        leftOptions,
        rightOptions,
        context.getString(R.string.common_cancel),
        context.getString(R.string.common_ok),
        false,
        true,
        true
    )
    design.show(manager, "double_options")

    design.setWheelDialogListener(object : DoubleOptionsPickerDialog.OnWheelDialogListener {
        override fun onLeftWheelValueChanged(value: String) {

        }

        override fun onRightWheelValueChanged(value: String) {

        }

        override fun onClickLeft(valuePair: Pair<String, String>, posPair: Pair<Int, Int>) {
            design.dismiss()
        }

        override fun onClickRight(valuePair: Pair<String, String>, posPair: Pair<Int, Int>) {
            design.dismiss()
            completion.invoke(posPair.first, posPair.second)
        }
    })
}

/**
 * Three-wheel variant; completion gets the left, middle and right indices from the Triple in
 * order.
 */
fun View.showTripleOptionDialog(
    manager: FragmentManager,
    leftOptions: Array<String>,
    middleOptions: Array<String>,
    rightOptions: Array<String>,
    completion: (lPos: Int, mPos: Int, rPos: Int) -> Unit
) {
    val design = TripleOptionsPickerDialog.newInstance(
        leftOptions,
        middleOptions,
        rightOptions,
        context.getString(R.string.common_cancel),
        context.getString(R.string.common_ok),
        false,
        true,
        true
    )
    design.show(manager, "triple_options")

    design.setWheelDialogListener(object : TripleOptionsPickerDialog.OnWheelDialogListener {
        override fun onValueChanged(valuePair: Triple<String, String, String>) {

        }

        override fun onClickLeft(
            valuePair: Triple<String, String, String>,
            posPair: Triple<Int, Int, Int>
        ) {
            design.dismiss()
        }

        override fun onClickRight(
            valuePair: Triple<String, String, String>,
            posPair: Triple<Int, Int, Int>
        ) {
            design.dismiss()
            completion.invoke(posPair.first, posPair.second, posPair.third)
        }
    })
}

//region 错误提醒的Tips抽离
fun TextView.showErrorTips(textResId: Int) {
    // Error and warning tips differ only in text colour and background resource. Each sets the
    // view VISIBLE, so a tip hidden by clearError reappears.
    this.visibility = View.VISIBLE
    setText(textResId)
    setTextColor(resources.getColor(R.color.txt_invalid_color))
    setBackgroundResource(R.drawable.shape_error_tip_bg)
}

fun TextView.showErrorTips(textStr: String) {
    this.visibility = View.VISIBLE
    text = textStr
    setTextColor(resources.getColor(R.color.txt_invalid_color))
    setBackgroundResource(R.drawable.shape_error_tip_bg)
}

fun TextView.showWarningTips(textResId: Int) {
    this.visibility = View.VISIBLE
    setText(textResId)
    setTextColor(resources.getColor(R.color.txt_valid_color))
    setBackgroundResource(R.drawable.shape_warning_tip_bg)
}

fun TextView.showWarningTips(textStr: String) {
    this.visibility = View.VISIBLE
    text = textStr
    setTextColor(resources.getColor(R.color.txt_valid_color))
    setBackgroundResource(R.drawable.shape_warning_tip_bg)
}

/**
 * GONE removes the tip from layout, and the text is emptied. Colour and background stay as the
 * last show call left them.
 */
fun TextView.clearError() {
    this.visibility = View.GONE
    text = ""
}
//endregion

//region 强度规则
fun TextView.highStrength(textResId: Int) {
    setText(textResId)
    setTextColor(Color.parseColor("#12AE39"))
}

fun TextView.highStrength(textStr: String) {
    text = textStr
    setTextColor(Color.parseColor("#12AE39"))
}

//endregion


//region 动态通知对应类型的背景
fun TextView.setDynamicNotificationTypeBackgroundShape(argb: Int) {
    // A new GradientDrawable replaces the background on every call. cornerRadius 7F is used as
    // given, whereas setDynamicRspStatusBackgroundShape passes 5 through UIUtils.dip2Px.
    val shape = GradientDrawable()
    shape.shape = GradientDrawable.RECTANGLE
    shape.cornerRadius = 7F
    shape.setColor(argb)
    background = shape
}
//endregion

//region 加载左侧DrawableIcon
fun TextView.changeLeftDrawableIcon(context: Context, iconResId: Int?, iconSize: Int) {
    // setCompoundDrawables draws with each drawable's own bounds, so bounds are set first. A null
    // iconResId clears all four sides, not just the left.
    if (iconResId != null) {
        val csIcon = ContextCompat.getDrawable(context, iconResId)
        // iconSize passes through UIUtils.dip2Px here, while setTopDrawableIcon uses its iconSize
        // unchanged as the bounds.
        csIcon?.setBounds(0, 0, UIUtils.dip2Px(iconSize), UIUtils.dip2Px(iconSize))
        setCompoundDrawables(csIcon, null, null, null)
    } else {
        setCompoundDrawables(null, null, null, null)
    }
}


fun TextView.setTopDrawableIcon(context: Context, iconResId: Int?, iconSize: Int) {
    if (iconResId != null) {
        val drawable = ContextCompat.getDrawable(context, iconResId)
        drawable?.setBounds(0, 0, iconSize, iconSize)
        setCompoundDrawables(null, drawable, null, null)
    } else {
        setCompoundDrawables(null, null, null, null)
    }
}

fun TextView.changeMoreActionIcon(collapsed: Boolean) {
    // Collapsed shows the down arrow and expanded shows the up arrow, both on the right. Any left,
    // top or bottom drawables are removed.
    if (collapsed) {
        val csIcon = ContextCompat.getDrawable(context, R.drawable.ic_expand_arrow_down)
        csIcon?.setBounds(0, 0, UIUtils.dip2Px(12), UIUtils.dip2Px(12))
        setCompoundDrawables(null, null, csIcon, null)
    } else {
        val csIcon = ContextCompat.getDrawable(context, R.drawable.ic_expand_arrow_up)
        csIcon?.setBounds(0, 0, UIUtils.dip2Px(12), UIUtils.dip2Px(12))
        setCompoundDrawables(null, null, csIcon, null)
    }
}
//endregion


//region 服务状态
fun View.setDynamicRspStatusBackgroundShape(argb: Int) {
    val shape = GradientDrawable()
    shape.shape = GradientDrawable.RECTANGLE
    shape.cornerRadius = UIUtils.dip2Px(5).toFloat()
    shape.setColor(argb)
    background = shape
}
//endregion

//region 快捷将批量的View隐藏掉
fun hideMultiViews(vararg views: View) {
    for (view in views) {
        view.visibility = View.GONE
    }
}

fun showMultiViews(vararg views: View) {
    for (view in views) {
        view.visibility = View.VISIBLE
    }
}
//endregion



//扩展函数加载单击与双击事件
fun View.onClick(handler: (view: View) -> Unit) {
    // lastClickTime moves only on accepted clicks. With timems 600, a click at 1000 ms fires, one
    // at 1400 ms is dropped, and one at 1600 ms fires. The first click passes because the start
    // value is 0.
    var lastClickTime: Long = 0
    setOnClickListener {
        val clickTime = System.currentTimeMillis()
        if (clickTime - lastClickTime >= timems) {
            lastClickTime = clickTime
            handler.invoke(it)
        }
    }
}

fun View.onDoubleClick(handler: (view: View) -> Unit) {
    var lastClickTime: Long = 0
    var clickCount: Int = 0
    // Clicks within timems of the previous click add to clickCount, and a longer gap restarts it
    // at 1. Example: two taps 300 ms apart give a count of 2, which is even, so the handler runs
    // and the count resets.
    setOnClickListener { v ->
        if (System.currentTimeMillis() - lastClickTime < timems) {
           clickCount += 1
        } else {
            clickCount = 1
        }

        // This updates on every click, so a steady run of quick taps fires the handler on every
        // second tap.
        lastClickTime = System.currentTimeMillis()
        if (clickCount % 2 == 0) {
            clickCount = 0
            handler.invoke(v)
        }
    }
}
