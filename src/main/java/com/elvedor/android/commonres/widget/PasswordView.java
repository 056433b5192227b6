/*
 * An EditText that accepts up to six numeric characters and draws its own strip of six cells with
 * one filled dot per entered character. init sets the paints and input rules once. onMeasure makes
 * the height one sixth of the width unless the height is exact. onDraw reads the current text
 * length on every pass. onTextChanged redraws and fires the callback when the text reaches six
 * characters through an insertion, and onSelectionChanged keeps the caret at the end.
 */
package com.elvedor.android.commonres.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Six-digit password entry: one box per digit, entered digits shown as dots.
 */
public class PasswordView extends AppCompatEditText {

    private static final int PASSWORD_LENGTH = 6;
    private static final int BORDER_COLOR = 0xFFDDDDDD;
    private static final int DOT_COLOR = Color.BLACK;

    /**
     * Called once the sixth digit has been entered.
     */
    public interface InputCallBack {
        void onInputFinish(String password);
    }

    private InputCallBack inputCallBack;
    private Paint borderPaint;
    private Paint dotPaint;
    private final RectF borderRect = new RectF();
    private float cornerRadius;
    private float dotRadius;

    public PasswordView(Context context) {
        this(context, null);
    }

    public PasswordView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public PasswordView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        float strokeWidth = dp(1);
        cornerRadius = dp(4);
        dotRadius = dp(5);

        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(strokeWidth);
        borderPaint.setColor(BORDER_COLOR);

        dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setColor(DOT_COLOR);

        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // LengthFilter cuts off input beyond six characters, so onDraw and the callback's length
        // check see at most six.
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(PASSWORD_LENGTH)});
        setCursorVisible(false);
        setLongClickable(false);
        setTextIsSelectable(false);
        // With no background the EditText underline is gone, and onDraw paints the only frame.
        setBackground(null);
    }

    public void setInputCallBack(InputCallBack inputCallBack) {
        this.inputCallBack = inputCallBack;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Without an exact height each box is square.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            int width = getMeasuredWidth();
            // For example, a measured width of 360 px gives a height of 60 px, so each of the six
            // 60 px cells is about square, apart from the stroke inset.
            setMeasuredDimension(width, width / PASSWORD_LENGTH);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The text itself is never drawn, only the boxes and one dot per digit.
        float half = borderPaint.getStrokeWidth() / 2;
        // Insetting by half the stroke width keeps the whole stroke inside the view, so the outer
        // edges are not clipped.
        borderRect.set(half, half, getWidth() - half, getHeight() - half);
        canvas.drawRoundRect(borderRect, cornerRadius, cornerRadius, borderPaint);

        // For example, a width of 360 px with a 3 px stroke gives a rect 357 px wide and cells
        // 59.5 px wide. The loop draws the five dividers at i = 1..5.
        float cellWidth = borderRect.width() / PASSWORD_LENGTH;
        for (int i = 1; i < PASSWORD_LENGTH; i++) {
            float x = borderRect.left + cellWidth * i;
            canvas.drawLine(x, borderRect.top, x, borderRect.bottom, borderPaint);
        }

        int length = getText() == null ? 0 : getText().length();
        float centerY = getHeight() / 2f;
        // The i < PASSWORD_LENGTH bound keeps the dots inside the six cells even if the text were
        // longer.
        for (int i = 0; i < length && i < PASSWORD_LENGTH; i++) {
            // Centres dot i in cell i. With left 1.5 and cellWidth 59.5, dot 0 lands at x = 31.25.
            float centerX = borderRect.left + cellWidth * i + cellWidth / 2;
            canvas.drawCircle(centerX, centerY, dotRadius, dotPaint);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        invalidate();
        // Also reached from the superclass constructor, before the callback can be set.
        if (inputCallBack != null && text != null && text.length() == PASSWORD_LENGTH && lengthAfter > 0) {
            // Fires for any change that inserts text and leaves exactly six characters, which
            // includes setting six digits through setText.
            inputCallBack.onInputFinish(text.toString());
        }
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // Digits are only added or removed at the end.
        int length = getText() == null ? 0 : getText().length();
        // Any move of the caret or selection away from the end is undone. setSelection re-enters
        // this method with (length, length), so the check fails on that pass and the recursion
        // stops.
        if (selStart != length || selEnd != length) {
            setSelection(length);
        }
    }

    /**
     * Converts dp to pixels using the current display density.
     */
    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }
}
