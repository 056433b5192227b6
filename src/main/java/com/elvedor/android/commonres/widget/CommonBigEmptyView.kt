/*
 * Shows a large empty-state panel made of an icon, a message and an optional action button,
 * inflated from a fixed layout. Every constructor runs init, which inflates the layout, caches the
 * three child views and calls configure with an empty message. The panel therefore starts with no
 * title, no button and an invisible icon until callers call configure again. CommonEmptyData holds
 * the same four arguments that configure takes.
 */
package com.elvedor.android.commonres.widget

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.elvedor.android.commonres.R
import com.elvedor.android.commonres.helper.onClick

class CommonBigEmptyView : LinearLayout {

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
    private var v_empty_button: TextView? = null
    private var iv_empty_icon: ImageView? = null

    private fun init() {
        inflate(context, R.layout.view_common_big_empty, this)
        tv_empty_title = findViewById<View>(R.id.tv_empty_title) as TextView
        iv_empty_icon = findViewById<View>(R.id.iv_empty_icon) as ImageView
        v_empty_button = findViewById<View>(R.id.v_empty_button) as TextView
        updateData()
    }

    private fun updateData() {
        configure("")
    }

    fun configure(
        emptyContent: String?,
        emptyIcon: Int? = null,
        btnLabel: String? = null,
        listener: (() -> Unit)? = null
    ) {
        if (emptyIcon != null) {
            iv_empty_icon?.visibility = View.VISIBLE
            emptyIcon.let { iv_empty_icon?.setImageResource(it) }
        } else {
            // INVISIBLE, unlike GONE, keeps the icon's space in the layout.
            iv_empty_icon?.visibility = View.INVISIBLE
        }
        // TextUtils.isEmpty treats null and an empty string alike, so either one removes the title
        // with GONE.
        if (TextUtils.isEmpty(emptyContent)) {
            tv_empty_title?.visibility = View.GONE
        } else {
            tv_empty_title?.visibility = View.VISIBLE
            emptyContent.let { tv_empty_title?.text = it }
        }
        // The button appears only when both a label and a listener are given; a label without a
        // listener leaves it GONE.
        if (btnLabel != null && listener != null) {
            btnLabel.let {
                v_empty_button?.text = it
                v_empty_button?.visibility = View.VISIBLE
            }
            v_empty_button?.onClick {listener()}
        } else {
            v_empty_button?.visibility = View.GONE
        }
    }

    data class CommonEmptyData(
        val emptyContent: String?,
        val emptyIcon: Int? = null,
        val btnLabel: String? = null,
        val listener: (() -> Unit)? = null
    )

}
