/*
 * Shows a label-and-value row, inflating its layout into itself and reading the XML attributes
 * once in init for the starting texts and for whether the copy icon shows. After that, updateItem
 * changes the texts and updateCopyableVisibility changes the icon. A click on the icon copies
 * whatever the right text holds at that moment, so text set later through updateItem is what gets
 * copied.
 */
package com.elvedor.android.usercenter.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.elvedor.android.commonres.helper.onClick
import com.elvedor.android.usercenter.R

import io.galvafen.library.mvp.util.ClipboardUtils
import io.galvafen.library.mvp.util.ToastHelper

class IncUserCardItemView : LinearLayout {
    private lateinit var tv_left: TextView
    private lateinit var tv_right: TextView
    private lateinit var ivActionIcon: ImageView

    /**
     * Both constructors need a non-null AttributeSet, so the view is built from XML and has no
     * code-only constructor.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(attrs)
    }

    private fun init(attrs: AttributeSet) {
        // Inflation must come first because the findViewById lookups below only find the children
        // once they are attached to this LinearLayout.
        View.inflate(context, R.layout.inc_view_user_card_item, this)
        orientation = VERTICAL
        tv_left = findViewById(R.id.tv_left)
        tv_right = findViewById(R.id.tv_right)
        ivActionIcon = findViewById(R.id.ivActionIcon)

        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.IncUserCardItemView)

        // A missing or empty attribute leaves the text that the layout itself defines.
        typedArray.getString(R.styleable.IncUserCardItemView_uciLeftText)
            ?.takeIf { it.isNotEmpty() }
            ?.let { tv_left.text = it }

        typedArray.getString(R.styleable.IncUserCardItemView_uciRightText)
            ?.takeIf { it.isNotEmpty() }
            ?.let { tv_right.text = it }

        // The default is false, so the icon stays GONE unless the attribute is set to true.
        if (typedArray.getBoolean(R.styleable.IncUserCardItemView_uciCopyable, false)) {
            ivActionIcon.visibility = View.VISIBLE
        } else {
            ivActionIcon.visibility = View.GONE
        }

        // Copies the right-hand text to the clipboard
        ivActionIcon.onClick {
            // The text is read at click time, not captured in init.
            ClipboardUtils.copyText(tv_right.text)
            ToastHelper.toastMessage("复制成功")
        }

        // Every attribute read has to happen before this, because a recycled TypedArray must not
        // be used again.
        typedArray.recycle()
    }

    /**
     * Takes a raw View visibility constant such as View.GONE; the click listener stays attached
     * whatever is passed.
     */
    fun updateCopyableVisibility(visibility: Int){
        ivActionIcon.visibility = visibility
    }

    /**
     * A null argument leaves that side unchanged, so updateItem(rightText = "x") only touches the
     * right text; an empty string does clear the text, unlike the attribute path in init.
     */
    fun updateItem(leftText: String? = null, rightText: String? = null) {
        leftText?.let { tv_left.text = it }
        rightText?.let { tv_right.text = it }
    }
}
