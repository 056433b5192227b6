/*
 * A View that draws a vertical wheel of strings and selects the row lying on the centre line. The
 * whole scroll state is one float, offset, in pixels. Touch drags it directly, then hands over to
 * an OverScroller either as a fling or as a short snap. computeScroll copies the scroller position
 * into offset on each frame. Once motion stops, it turns a finished fling into a snap and a
 * finished snap into a posted settle task. onSettled maps the centred row to an index and only
 * then updates value and notifies the listener. Changing the options or the size stops any motion
 * and recomputes offset from value.
 */
package com.elvedor.android.commonres.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.OverScroller;

/**
 * Vertical wheel picker over a list of display strings; the centred row is the selected value.
 */
public class WheelView extends View {

    /**
     * Called when the wheel settles on a different row. Values are minValue + row index.
     */
    public interface OnValueChangeListener {
        void onValueChange(WheelView picker, int oldVal, int newVal);
    }

    /**
     * Row height is the content height divided by this count. onDraw also draws rows a little past
     * each edge so rows can scroll in smoothly.
     */
    private static final int SHOWN_COUNT = 5;
    /**
     * Duration in milliseconds of the snap scroll that scrollToOffset starts.
     */
    private static final int SNAP_DURATION = 300;

    /**
     * Null when there are no options. A row's index plus minValue is its value.
     */
    private String[] displayedValues;
    private int minValue = 0;
    private int maxValue = 0;
    /**
     * Changed only by refreshByNewDisplayedValues and onSettled, so it always names a row that has
     * been centred and settled.
     */
    private int value = 0;
    private boolean wrapSelectorWheel = true;

    private int dividerColor = 0xFFDDDDDD;
    private int selectedTextColor = Color.BLACK;
    private int normalTextColor = 0xFF999999;
    private final float selectedTextSize;
    private final float normalTextSize;
    private final float defaultItemHeight;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final OverScroller scroller;
    private VelocityTracker velocityTracker;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;

    /**
     * Scroll position in pixels; offset / itemHeight is the (fractional) row at the centre.
     */
    private float offset;
    private float lastTouchY;
    /**
     * downTouchY is the touch-down position used for the slop test. lastTouchY is the previous
     * move position used for drag deltas.
     */
    private float downTouchY;
    private boolean dragging;
    /**
     * True while a scroller fling runs. When the fling ends, computeScroll converts it into a
     * snap.
     */
    private boolean flinging;
    /**
     * A snap scroll was started; the value is updated once it ends.
     */
    private boolean settling;
    /**
     * Posted from computeScroll instead of being called there, so the value is reported outside
     * the draw pass.
     */
    private final Runnable settleTask = new Runnable() {
        @Override
        public void run() {
            onSettled();
        }
    };

    private OnValueChangeListener onValueChangeListener;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The centre row uses 17sp and rows one or more rows away use 14sp. onDraw interpolates
        // between the two sizes.
        selectedTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 17,
                getResources().getDisplayMetrics());
        normalTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                getResources().getDisplayMetrics());
        defaultItemHeight = dp(40);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // At least 1 px, so the dividers stay visible where 0.5dp is less than a pixel.
        dividerPaint.setStrokeWidth(Math.max(1, dp(0.5f)));
        dividerPaint.setColor(dividerColor);
        scroller = new OverScroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    /**
     * Replaces the options (min value 0, max value length - 1) and selects the first one without
     * notifying the listener. Null or empty leaves the wheel without displayed values.
     */
    public void refreshByNewDisplayedValues(String[] newDisplayedValues) {
        // Stops any running fling or snap first, so its end cannot settle against the new list.
        stopScrolling();
        if (newDisplayedValues == null || newDisplayedValues.length == 0) {
            displayedValues = null;
            maxValue = 0;
        } else {
            // The array is cloned, so later writes to the caller's array do not change the
            // options.
            displayedValues = newDisplayedValues.clone();
            maxValue = displayedValues.length - 1;
        }
        minValue = 0;
        value = minValue;
        offset = 0;
        // requestLayout is needed because onMeasure sizes the width to the widest option.
        requestLayout();
        invalidate();
    }

    public String[] getDisplayedValues() {
        return displayedValues;
    }

    public int getValue() {
        return value;
    }

    public int getMinValue() {
        return minValue;
    }

    /**
     * With wrapping the last option is followed by the first one; without it the wheel stops at
     * both ends.
     */
    public void setWrapSelectorWheel(boolean wrapSelectorWheel) {
        this.wrapSelectorWheel = wrapSelectorWheel;
        stopScrolling();
        // Puts the current value back at the centre. For example, value 3 with minValue 0 and 40
        // px rows gives offset 120.
        offset = (value - minValue) * itemHeight();
        invalidate();
    }

    public void setDividerColor(int color) {
        this.dividerColor = color;
        dividerPaint.setColor(color);
        invalidate();
    }

    public void setSelectedTextColor(int color) {
        this.selectedTextColor = color;
        invalidate();
    }

    public void setNormalTextColor(int color) {
        this.normalTextColor = color;
        invalidate();
    }

    public void setOnValueChangedListener(OnValueChangeListener listener) {
        this.onValueChangeListener = listener;
    }

    /**
     * Ends any fling or snap without reporting a value.
     */
    private void stopScrolling() {
        // A forced finish stops computeScroll from moving offset any further.
        scroller.forceFinished(true);
        flinging = false;
        settling = false;
        // Also drops a settle task already posted, so the listener is not called for the motion
        // that was stopped.
        removeCallbacks(settleTask);
    }

    private int count() {
        return displayedValues == null ? 0 : displayedValues.length;
    }

    private float itemHeight() {
        int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // For example, a content height of 250 px gives 50 px rows. Before layout, when the height
        // is 0, the row height falls back to 40dp.
        return contentHeight > 0 ? (float) contentHeight / SHOWN_COUNT : defaultItemHeight;
    }

    private float maxOffset() {
        // The offset that centres the last row when the wheel does not wrap. It is 0 for one
        // option or none.
        return Math.max(0, count() - 1) * itemHeight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        textPaint.setTextSize(selectedTextSize);
        float maxTextWidth = 0;
        if (displayedValues != null) {
            for (String text : displayedValues) {
                if (text != null) {
                    maxTextWidth = Math.max(maxTextWidth, textPaint.measureText(text));
                }
            }
        }
        // The width is the widest option at the selected text size plus 32dp and the padding. The
        // height is five default rows plus the padding.
        int desiredWidth = (int) (maxTextWidth + dp(32)) + getPaddingLeft() + getPaddingRight();
        int desiredHeight = (int) (defaultItemHeight * SHOWN_COUNT) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(Math.max(desiredWidth, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(desiredHeight, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        stopScrolling();
        // A new height changes the row height, so offset is recomputed from value to keep the
        // selected row centred.
        offset = (value - minValue) * itemHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float itemHeight = itemHeight();
        float centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;

        // The two dividers bound the one-row band around the centre. They are drawn even when
        // there are no options.
        canvas.drawLine(getPaddingLeft(), centerY - itemHeight / 2, getWidth() - getPaddingRight(),
                centerY - itemHeight / 2, dividerPaint);
        canvas.drawLine(getPaddingLeft(), centerY + itemHeight / 2, getWidth() - getPaddingRight(),
                centerY + itemHeight / 2, dividerPaint);

        int count = count();
        if (count == 0) {
            return;
        }
        // position is the fractional row at the centre. For example, offset 130 with 50 px rows
        // gives position 2.6, so rows -1 through 6 are visited.
        float position = offset / itemHeight;
        int first = (int) Math.floor(position) - SHOWN_COUNT / 2 - 1;
        int last = (int) Math.ceil(position) + SHOWN_COUNT / 2 + 1;
        for (int row = first; row <= last; row++) {
            // Without wrapping, rows before the first option or after the last one stay blank.
            if (!wrapSelectorWheel && (row < 0 || row >= count)) {
                continue;
            }
            // floorMod folds rows outside the list back onto it. For example, row -1 with 10
            // options draws option 9.
            String text = displayedValues[floorMod(row, count)];
            if (text == null) {
                continue;
            }
            float distance = Math.abs(row - position);
            // A distance of 0 gives the selected size and colour, and a distance of 1 or more
            // gives the normal ones. For example, a distance of 0.4 gives 17 + (14 − 17) × 0.4 =
            // 15.8, in sp terms.
            float fraction = Math.min(1f, distance);
            textPaint.setTextSize(selectedTextSize + (normalTextSize - selectedTextSize) * fraction);
            int color = blendColor(selectedTextColor, normalTextColor, fraction);
            // Rows fade out towards the top and bottom edges.
            float fade = 1f - Math.min(1f, distance / (SHOWN_COUNT / 2f + 1)) * 0.7f;
            textPaint.setColor(color);
            // The alpha is set after setColor because setColor also replaces the alpha. The fade
            // factor runs from 1 at the centre down to 0.3 at 3.5 or more rows away.
            textPaint.setAlpha((int) (Color.alpha(color) * fade));
            float y = centerY + (row - position) * itemHeight;
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            // Shifting the baseline by half of ascent plus descent centres the glyphs vertically
            // on y.
            canvas.drawText(text, centerX, y - (fm.ascent + fm.descent) / 2, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no options, or when the view is disabled, returning false lets the touch go
        // elsewhere and no velocity tracker is obtained.
        if (count() == 0 || !isEnabled()) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Touching down stops a fling, so the finger catches the wheel where it is.
                scroller.forceFinished(true);
                flinging = false;
                dragging = false;
                lastTouchY = event.getY();
                downTouchY = lastTouchY;
                if (getParent() != null) {
                    // Keeps parent views from intercepting the rest of this gesture.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE: {
                float y = event.getY();
                // Movement within touchSlop does not count as a drag, so ACTION_UP treats the
                // gesture as a tap.
                if (!dragging && Math.abs(y - downTouchY) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    // Moving the finger down (y grows) lowers offset, which brings earlier rows to
                    // the centre.
                    offset = clampOffset(offset - (y - lastTouchY));
                    invalidate();
                }
                lastTouchY = y;
                return true;
            }
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    // The velocity is in pixels per second, capped at the maximum. It is negated
                    // for fling because offset moves opposite to the finger.
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    int velocity = (int) velocityTracker.getYVelocity();
                    if (Math.abs(velocity) > minFlingVelocity) {
                        fling(-velocity);
                    } else {
                        snapToNearest();
                    }
                } else {
                    // A tap on a row above or below the centre scrolls that row to the centre.
                    float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
                    // For example, a tap 100 px below the centre with 50 px rows gives rows = 2,
                    // so the row two below the centred one becomes the target.
                    int rows = Math.round((event.getY() - centerY) / itemHeight());
                    scrollToOffset(clampOffset(Math.round(offset / itemHeight() + rows) * itemHeight()));
                    performClick();
                }
                // The tracker is recycled after each gesture, and a fresh one is obtained on the
                // next touch.
                recycleVelocityTracker();
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                snapToNearest();
                recycleVelocityTracker();
                dragging = false;
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * When wrapping, offset is left unbounded, and onSettled folds it back into the first turn.
     */
    private float clampOffset(float newOffset) {
        if (wrapSelectorWheel) {
            return newOffset;
        }
        return Math.max(0, Math.min(maxOffset(), newOffset));
    }

    private void fling(int velocityY) {
        // When wrapping, the fling is given bounds it will not reach in practice. Otherwise it
        // stops at the first and last rows.
        int minY = wrapSelectorWheel ? Integer.MIN_VALUE / 2 : 0;
        int maxY = wrapSelectorWheel ? Integer.MAX_VALUE / 2 : (int) maxOffset();
        scroller.fling(0, (int) offset, 0, velocityY, 0, 0, minY, maxY);
        flinging = true;
        invalidate();
    }

    private void snapToNearest() {
        float itemHeight = itemHeight();
        scrollToOffset(clampOffset(Math.round(offset / itemHeight) * itemHeight));
    }

    private void scrollToOffset(float target) {
        flinging = false;
        settling = true;
        // The scroller works in whole pixels. When the rounded distance is 0, offset is set
        // directly, and settling still leads computeScroll to post the settle task.
        int dy = Math.round(target - offset);
        if (dy == 0) {
            offset = target;
        } else {
            scroller.startScroll(0, Math.round(offset), 0, dy, SNAP_DURATION);
        }
        invalidate();
    }

    @Override
    public void computeScroll() {
        // While the scroller runs, this copies its position and asks for another frame. Returning
        // early defers the end handling until the scroller is done.
        if (scroller.computeScrollOffset()) {
            offset = scroller.getCurrY();
            postInvalidateOnAnimation();
            return;
        }
        // While a finger is still dragging, neither a snap nor a settle starts.
        if (dragging) {
            return;
        }
        if (flinging) {
            // The fling ended between rows; line up on the nearest one.
            flinging = false;
            snapToNearest();
        } else if (settling) {
            settling = false;
            // Reported after this draw pass, so the listener may change the wheels freely.
            post(settleTask);
        }
    }

    /**
     * Updates the value from the centred row and reports a change.
     */
    private void onSettled() {
        int count = count();
        if (count == 0) {
            return;
        }
        float itemHeight = itemHeight();
        // For example, offset -90 with 50 px rows and 10 options gives row round(-1.8) = -2, so
        // index is 8. When wrapping, offset is then reset to 400.
        int row = Math.round(offset / itemHeight);
        int index = floorMod(row, count);
        if (wrapSelectorWheel) {
            // Keep the offset small so it never drifts far from the first turn.
            offset = index * itemHeight;
        }
        int newValue = minValue + index;
        // The listener is called only when the value really changes. refreshByNewDisplayedValues
        // sets value without calling it.
        if (newValue != value) {
            int oldValue = value;
            value = newValue;
            if (onValueChangeListener != null) {
                onValueChangeListener.onValueChange(this, oldValue, newValue);
            }
        }
    }

    /**
     * Non-negative remainder (Math.floorMod needs API 24).
     */
    private static int floorMod(int x, int mod) {
        // For example, x = -2 and mod = 10 give -2 % 10 = -2, which becomes 8.
        int r = x % mod;
        return r < 0 ? r + mod : r;
    }

    private static int blendColor(int from, int to, float fraction) {
        // Each channel is blended linearly. A fraction of 0 returns from, and a fraction of 1
        // returns to.
        int a = (int) (Color.alpha(from) + (Color.alpha(to) - Color.alpha(from)) * fraction);
        int r = (int) (Color.red(from) + (Color.red(to) - Color.red(from)) * fraction);
        int g = (int) (Color.green(from) + (Color.green(to) - Color.green(from)) * fraction);
        int b = (int) (Color.blue(from) + (Color.blue(to) - Color.blue(from)) * fraction);
        return Color.argb(a, r, g, b);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }
}
