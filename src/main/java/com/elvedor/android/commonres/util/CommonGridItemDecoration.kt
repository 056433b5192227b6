package com.elvedor.android.commonres.util

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Gaps of `space` px between the cells of a grid (none at the outer edges), filled with `color`.
 * A list that is not a GridLayoutManager counts as one column.
 */
class CommonGridItemDecoration(private val space: Int, color: Int) : RecyclerView.ItemDecoration() {

    private val paint = Paint().apply {
        this.color = color
        style = Paint.Style.FILL
    }
    private val decoratedBounds = Rect()

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) {
            outRect.setEmpty()
            return
        }
        val layoutManager = parent.layoutManager
        var spanCount = 1
        var spanIndex = 0
        var spanSize = 1
        var row = position
        if (layoutManager is GridLayoutManager) {
            spanCount = layoutManager.spanCount
            val lookup = layoutManager.spanSizeLookup
            spanIndex = lookup.getSpanIndex(position, spanCount)
            spanSize = lookup.getSpanSize(position)
            row = lookup.getSpanGroupIndex(position, spanCount)
        }
        // Each column gap is split between its two cells so the cells stay equally wide (to a
        // pixel): with 3 columns and 7px the columns get 0|5, 2|3 and 4|0.
        outRect.left = spanIndex * space / spanCount
        outRect.right = space - (spanIndex + spanSize) * space / spanCount
        outRect.top = if (row > 0) space else 0
        outRect.bottom = 0
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val layoutManager = parent.layoutManager ?: return
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            layoutManager.getDecoratedBoundsWithMargins(child, decoratedBounds)
            val left = child.left + child.translationX
            val top = child.top + child.translationY
            val right = child.right + child.translationX
            val bottom = child.bottom + child.translationY
            val outerLeft = decoratedBounds.left + child.translationX
            val outerTop = decoratedBounds.top + child.translationY
            val outerRight = decoratedBounds.right + child.translationX
            val outerBottom = decoratedBounds.bottom + child.translationY
            c.drawRect(outerLeft, outerTop, outerRight, top, paint)
            c.drawRect(outerLeft, bottom, outerRight, outerBottom, paint)
            c.drawRect(outerLeft, top, left, bottom, paint)
            c.drawRect(right, top, outerRight, bottom, paint)
        }
    }
}
