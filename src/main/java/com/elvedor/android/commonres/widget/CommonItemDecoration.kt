package com.elvedor.android.commonres.widget

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View

import androidx.recyclerview.widget.RecyclerView

/** A RecyclerView divider of dividerSize px after each item (below it when VERTICAL), in color or the given drawable. */
class CommonItemDecoration(
    private val orientation: Int,
    private val dividerSize: Int,
    color: Int,
    private val divider: Drawable?
) : RecyclerView.ItemDecoration() {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        style = Paint.Style.FILL
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (orientation == RecyclerView.VERTICAL) {
            outRect.set(0, 0, 0, dividerSize)
        } else {
            outRect.set(0, 0, dividerSize, 0)
        }
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val params = child.layoutParams as RecyclerView.LayoutParams
            val bounds = if (orientation == RecyclerView.VERTICAL) {
                val top = child.bottom + params.bottomMargin
                Rect(child.left, top, child.right, top + dividerSize)
            } else {
                val left = child.right + params.rightMargin
                Rect(left, child.top, left + dividerSize, child.bottom)
            }
            if (divider != null) {
                divider.bounds = bounds
                divider.draw(c)
            } else {
                c.drawRect(bounds, paint)
            }
        }
    }
}
