/*
 * Draws an end-of-content marker by inflating a fixed layout into itself, as a vertical
 * LinearLayout whose children are centred. Each constructor repeats the same inflate, orientation
 * and gravity steps.
 */
package com.elvedor.android.commonres.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import com.elvedor.android.commonres.R

class EndingMarkView : LinearLayout {
    constructor(context: Context) : super(context) {
        inflate(getContext(), R.layout.view_ending_mark, this)
        setOrientation(VERTICAL)
        setGravity(Gravity.CENTER)
    }

    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs) {
        inflate(getContext(), R.layout.view_ending_mark, this)
        setOrientation(VERTICAL)
        setGravity(Gravity.CENTER)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        inflate(getContext(), R.layout.view_ending_mark, this)
        setOrientation(VERTICAL)
        setGravity(Gravity.CENTER)
    }

    /**
     * Replaces the whole view's background with a plain colour; bgColor is a packed colour int,
     * not a resource id.
     */
    fun changeMarkerBackgroundColor(bgColor: Int) {
        setBackgroundColor(bgColor)
    }
}
