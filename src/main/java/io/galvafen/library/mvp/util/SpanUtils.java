package io.galvafen.library.mvp.util;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ReplacementSpan;

/**
 * Builder for styled text: each setter styles the piece given to the last {@link #append}.
 */
public final class SpanUtils {

    private final SpannableStringBuilder mBuilder = new SpannableStringBuilder();

    private CharSequence mPendingText;
    private boolean mHasForegroundColor;
    private int mForegroundColor;
    private ClickableSpan mClickSpan;
    private int mFontSize = -1;
    private boolean mFontSizeIsSp;
    private ReplacementSpan mRoundBackgroundSpan;

    public SpanUtils() {
    }

    /** Starts a new piece; null appends nothing but still starts a new (empty) piece. */
    public SpanUtils append(CharSequence text) {
        flush();
        mPendingText = text == null ? "" : text;
        return this;
    }

    public SpanUtils setForegroundColor(int color) {
        mHasForegroundColor = true;
        mForegroundColor = color;
        return this;
    }

    /** Makes the piece clickable; the TextView needs a LinkMovementMethod for clicks to arrive. */
    public SpanUtils setClickSpan(ClickableSpan clickSpan) {
        mClickSpan = clickSpan;
        return this;
    }

    /** Text size of the piece, in sp when {@code isSp} is true, otherwise in px. */
    public SpanUtils setFontSize(int size, boolean isSp) {
        mFontSize = size;
        mFontSizeIsSp = isSp;
        return this;
    }

    /** Draws the piece with the given span (for example a {@link RoundBackgroundSpan}). */
    public SpanUtils setRoundBackgroundSpan(ReplacementSpan span) {
        mRoundBackgroundSpan = span;
        return this;
    }

    /** Applies the last piece and returns the whole text. */
    public SpannableStringBuilder create() {
        flush();
        return mBuilder;
    }

    private void flush() {
        CharSequence text = mPendingText;
        if (text != null && text.length() > 0) {
            int start = mBuilder.length();
            mBuilder.append(text);
            int end = mBuilder.length();
            int flag = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;
            // The click span goes first so an explicit foreground colour set later wins over
            // the link colour that ClickableSpan applies.
            if (mClickSpan != null) {
                mBuilder.setSpan(mClickSpan, start, end, flag);
            }
            if (mFontSize > 0) {
                mBuilder.setSpan(new AbsoluteSizeSpan(mFontSize, mFontSizeIsSp), start, end, flag);
            }
            if (mHasForegroundColor) {
                mBuilder.setSpan(new ForegroundColorSpan(mForegroundColor), start, end, flag);
            }
            if (mRoundBackgroundSpan != null) {
                mBuilder.setSpan(mRoundBackgroundSpan, start, end, flag);
            }
        }
        mPendingText = null;
        mHasForegroundColor = false;
        mForegroundColor = 0;
        mClickSpan = null;
        mFontSize = -1;
        mFontSizeIsSp = false;
        mRoundBackgroundSpan = null;
    }

    /**
     * Draws its text in {@code textColor} on a rounded rectangle of {@code bgColor} as wide as the
     * text. {@code gravity} places the rectangle: 0 around the text on its baseline, any other value
     * centred between the line's top and bottom. Subclasses may override getSize and draw.
     */
    public static class RoundBackgroundSpan extends ReplacementSpan {

        protected final int bgColor;
        protected final int textColor;
        protected final int gravity;

        /** Centred (gravity 1). */
        public RoundBackgroundSpan(int bgColor, int textColor) {
            this(bgColor, textColor, 1);
        }

        public RoundBackgroundSpan(int bgColor, int textColor, int gravity) {
            this.bgColor = bgColor;
            this.textColor = textColor;
            this.gravity = gravity;
        }

        /** Width of the text; also fills {@code fm} with the paint's font metrics. */
        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            if (fm != null) {
                Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
                fm.top = metrics.top;
                fm.ascent = metrics.ascent;
                fm.descent = metrics.descent;
                fm.bottom = metrics.bottom;
                fm.leading = metrics.leading;
            }
            return Math.round(paint.measureText(text, start, end));
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x,
                         int top, int y, int bottom, Paint paint) {
            float width = paint.measureText(text, start, end);
            Paint.FontMetrics metrics = paint.getFontMetrics();
            float radius = (metrics.descent - metrics.ascent) / 6f;
            float rectTop;
            float rectBottom;
            float baseline;
            if (gravity == 0) {
                rectTop = y + metrics.ascent;
                rectBottom = y + metrics.descent;
                baseline = y;
            } else {
                float textHeight = metrics.descent - metrics.ascent;
                float centerY = (top + bottom) / 2f;
                rectTop = centerY - textHeight / 2f;
                rectBottom = centerY + textHeight / 2f;
                baseline = rectTop - metrics.ascent;
            }
            int oldColor = paint.getColor();
            paint.setColor(bgColor);
            canvas.drawRoundRect(new RectF(x, rectTop, x + width, rectBottom), radius, radius, paint);
            paint.setColor(textColor);
            canvas.drawText(text, start, end, x, baseline, paint);
            paint.setColor(oldColor);
        }
    }
}
