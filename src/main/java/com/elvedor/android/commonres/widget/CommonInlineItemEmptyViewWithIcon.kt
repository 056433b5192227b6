/*
 * Shows an inline empty state with a message and an optional icon from a fixed layout. Every
 * constructor inflates the layout, caches both children and calls the String configure with an
 * empty string. That first call hides the icon as INVISIBLE. The two configure overloads differ
 * only in how the message is supplied.
 */
package com.elvedor.android.commonres.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.elvedor.android.commonres.R

class CommonInlineItemEmptyViewWithIcon : LinearLayout {
    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) :
            super(context, attrs, defStyleAttr) {
        init()
    }

    private var tv_empty_title: TextView? = null
    private var iv_empty_icon: ImageView? = null

    private fun init() {
        inflate(context, R.layout.view_common_inline_item_empty_with_icon, this)
        tv_empty_title = findViewById<View>(R.id.tv_empty_title) as TextView
        iv_empty_icon = findViewById<View>(R.id.iv_empty_icon) as ImageView
        updateData()
    }

    private fun updateData() {
        configure("")
    }

    /**
     * emptyContent is a string resource id, passed to setText(int), which resolves it through the
     * view's resources.
     */
    fun configure(emptyContent: Int, emptyIcon: Int? = null) {
        // A supplied icon is set and made VISIBLE; a null icon hides it.
        emptyIcon?.let { iv_empty_icon?.setImageResource(it); iv_empty_icon?.setVisibility(View.VISIBLE) } ?: iv_empty_icon?.setVisibility(View.INVISIBLE)
        tv_empty_title?.setText(emptyContent)
    }

    /**
     * Takes literal text; the icon is handled the same way as in the resource-id overload.
     */
    fun configure(emptyContent: String, emptyIcon: Int? = null) {
        emptyIcon?.let { iv_empty_icon?.setImageResource(it); iv_empty_icon?.setVisibility(View.VISIBLE) } ?: iv_empty_icon?.setVisibility(View.INVISIBLE)
        tv_empty_title?.text = emptyContent
    }
}
