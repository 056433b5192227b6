/*
 * getItemOffsets reserves the space for each divider and onDraw paints into that same spot, just
 * past the item's margin, so both rely on hasDividerAfter. Dividers span the list's padded cross
 * axis. HORIZONTAL puts the gap on the right, and any other orientation value puts it at the
 * bottom.
 */
package com.elvedor.android.commonres.widget

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * A divider `size` px thick between the items of a list (none after the last), laid out for
 * `orientation` (RecyclerView.VERTICAL or HORIZONTAL) and filled with `color`, or drawn with
 * `divider` when one is given.
 */
class CommonItemDecoration(
    private val orientation: Int,
    private val size: Int,
    color: Int,
    private val divider: Drawable?
) : RecyclerView.ItemDecoration() {

    private val paint = Paint().apply {
        this.color = color
        style = Paint.Style.FILL
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // The Rect is reset first because it may hold values from an earlier item, so items
        // without a divider get zero offsets.
        outRect.setEmpty()
        if (!hasDividerAfter(view, parent, state)) {
            return
        }
        if (orientation == RecyclerView.HORIZONTAL) {
            outRect.right = size
        } else {
            outRect.bottom = size
        }
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (!hasDividerAfter(child, parent, state)) {
                continue
            }
            val params = child.layoutParams as RecyclerView.LayoutParams
            if (orientation == RecyclerView.HORIZONTAL) {
                val left = child.right + params.rightMargin + Math.round(child.translationX)
                drawDivider(c, left, parent.paddingTop, left + size, parent.height - parent.paddingBottom)
            } else {
                // Example: a child ending at 100 px with a 4 px bottom margin and translationY 2.4
                // gets a divider from 106 to 106 + size.
                val top = child.bottom + params.bottomMargin + Math.round(child.translationY)
                drawDivider(c, parent.paddingLeft, top, parent.width - parent.paddingRight, top + size)
            }
        }
    }

    private fun drawDivider(c: Canvas, left: Int, top: Int, right: Int, bottom: Int) {
        if (divider != null) {
            divider.setBounds(left, top, right, bottom)
            divider.draw(c)
        } else {
            c.drawRect(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat(), paint)
        }
    }

    private fun hasDividerAfter(view: View, parent: RecyclerView, state: RecyclerView.State): Boolean {
        val position = parent.getChildAdapterPosition(view)
        // Positions below itemCount - 1 exclude the last item, so with 5 items positions 0 to 3
        // get dividers. Views without an adapter position get none.
        return position != RecyclerView.NO_POSITION && position < state.itemCount - 1
    }
}
