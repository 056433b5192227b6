/*
 * Shows an inline empty state made of a title, a body and a button, inflated once by init from
 * every constructor. init then calls configure with an empty title and body, which leaves all
 * three children INVISIBLE while still taking up their space. Later configure calls set each of
 * the three parts independently.
 */
package com.elvedor.android.commonres.widget

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.elvedor.android.commonres.R

class CommonInlineItemEmptyViewWithButton : LinearLayout {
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

    private var v_empty_title: TextView? = null
    private var v_empty_body: TextView? = null
    private var v_empty_button: TextView? = null

    private fun init() {
        inflate(context, R.layout.view_common_inline_item_empty_with_button, this)
        v_empty_title = findViewById<View>(R.id.v_empty_title) as TextView
        v_empty_body = findViewById<View>(R.id.v_empty_body) as TextView
        v_empty_button = findViewById<View>(R.id.v_empty_button) as TextView
        updateData()
    }

    private fun updateData() {
        configure("", "")
    }

    fun configure(title: String?, body: String? = null, btnLabel: String? = null, listener: (() -> Unit)? = null) {
        // Unlike the body, the title text is written even when it is empty, so an empty or null
        // title clears any earlier text while the view is hidden.
        if (TextUtils.isEmpty(title)) {
            v_empty_title?.visibility = View.INVISIBLE
            title.let { v_empty_title?.text = it }
        } else {
            v_empty_title?.visibility = View.VISIBLE
            title.let { v_empty_title?.text = it }
        }
        // An empty body only hides the view and keeps whatever text it showed before.
        if (TextUtils.isEmpty(body)) {
            v_empty_body?.visibility = View.INVISIBLE
        } else {
            v_empty_body?.visibility = View.VISIBLE
            body?.let { v_empty_body?.text = it }
        }
        // Here the label alone decides whether the button is visible; a listener given without a
        // label is still attached to the hidden button.
        if (btnLabel != null) {
            btnLabel.let {
                v_empty_button?.text = it
                v_empty_button?.visibility = View.VISIBLE
            }
        } else {
            v_empty_button?.visibility = View.INVISIBLE
        }
        if (listener != null) {
            v_empty_button?.setOnClickListener { listener() }
        }
    }
}
