/*
 * Draws a rank label inside styled text as a rounded rectangle in the rank's background colour,
 * with the text painted over it in the rank's text colour. The GroupRankColor supplies both
 * colours and the gravity number picks the vertical placement. Both are passed to the
 * RoundBackgroundSpan superclass, while getSize widens the reserved space and draw paints into it.
 */
package com.elvedor.android.commonres

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF

import io.galvafen.library.mvp.util.SpanUtils
import io.galvafen.library.mvp.util.UIUtils

class GroupRankBgSpan(groupRankColor: GroupRankColor, gravity: Int = 1) : SpanUtils.RoundBackgroundSpan(groupRankColor.rankBgColor(), groupRankColor.rankTextColor(), gravity) {

    companion object {
        /**
         * Both values are computed once and shared by every instance: sizeDiff widens each span
         * and mRadius rounds the corners.
         */
        private val sizeDiff = UIUtils.dip2Px(4)
        private val mRadius = UIUtils.dip2Px(1).toFloat()
    }

    /**
     * Reserves the superclass width plus sizeDiff, but draw sizes its box with measureText alone,
     * so the extra space stays unpainted right of the background.
     */
    override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        return super.getSize(paint, text, start, end, fm) + sizeDiff
    }

    override fun draw(canvas: Canvas,
                      text: CharSequence,
                      start: Int,
                      end: Int,
                      x: Float,
                      top: Int,
                      y: Int,
                      bottom: Int,
                      paint: Paint) {
        when {
            // Centres a box one font-height tall on the line midpoint, e.g. top 0, bottom 40 and
            // font height 20 give a box from 10 to 30. Paint colour ends as textColor.
            gravity == 1 -> {
                // Background centred vertically between the line's top and bottom.
                val ascentLetterRadius = (bottom + top) / 2f - (paint.fontMetrics.bottom - paint.fontMetrics.top) / 2
                val descentRadius = (bottom + top) / 2f + (paint.fontMetrics.bottom - paint.fontMetrics.top) / 2
                val rectFTop = RectF(x, ascentLetterRadius, x + paint.measureText(text, start, end), descentRadius)
                paint.color = bgColor
                canvas.drawRoundRect(rectFTop, mRadius, mRadius, paint)
                paint.color = textColor
                canvas.drawText(text, start, end, x,
                        ascentLetterRadius + Math.abs(paint.fontMetrics.ascent) + mRadius, paint)

            }
            // Spans ascent to descent around baseline y, hugging the glyphs rather than the whole
            // line.
            gravity == 0 -> {
                // Background around the text on its baseline.
                val descentRadius = y.toFloat()
                val rectFTop = RectF(x, descentRadius + paint.ascent(), x + paint.measureText(text, start, end), descentRadius + paint.descent())
                paint.color = bgColor
                canvas.drawRoundRect(rectFTop, mRadius, mRadius, paint)
                paint.color = textColor
                canvas.drawText(text, start, end, x, descentRadius, paint)
            }
            // Pins the box at canvas y 0, one font-height tall, ignoring top, bottom and y. Any
            // gravity other than 0, 1 or 2 draws nothing.
            gravity == 2 -> {
                val ascentRadius = (paint.fontMetrics.bottom - paint.fontMetrics.top)
                val scdRadius = (paint.fontMetrics.bottom - paint.fontMetrics.top) / 2
                val rectDTop = RectF(
                        x,
                        0F,
                        x + paint.measureText(text, start, end),
                        ascentRadius)
                paint.color = bgColor
                canvas.drawRoundRect(rectDTop, mRadius, mRadius, paint)

                paint.color = textColor
                canvas.drawText(text, start, end, x,
                        (scdRadius - scdRadius)
                                + Math.abs(paint.fontMetrics.ascent) + mRadius, paint)
            }
        }
    }
}
