package com.elvedor.android.commonres.widget.popmenu;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;

/**
 * Filled triangle for a popup's arrow; it points back at the anchor from the side the popup is on.
 */
public class ArrowDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final int gravity;

    /**
     * @param color   fill colour, normally the popup's background colour
     * @param gravity side of the anchor the popup is on: BOTTOM points up, TOP points down, END
     *                points left, START points right; any other value points up
     */
    public ArrowDrawable(int color, int gravity) {
        this.gravity = gravity;
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        updatePath(bounds);
    }

    private void updatePath(Rect bounds) {
        path.reset();
        float left = bounds.left;
        float top = bounds.top;
        float right = bounds.right;
        float bottom = bounds.bottom;
        switch (gravity) {
            case Gravity.TOP:
                path.moveTo(left, top);
                path.lineTo(right, top);
                path.lineTo(bounds.exactCenterX(), bottom);
                break;
            case Gravity.END:
                path.moveTo(right, top);
                path.lineTo(right, bottom);
                path.lineTo(left, bounds.exactCenterY());
                break;
            case Gravity.START:
                path.moveTo(left, top);
                path.lineTo(left, bottom);
                path.lineTo(right, bounds.exactCenterY());
                break;
            case Gravity.BOTTOM:
            default:
                path.moveTo(left, bottom);
                path.lineTo(right, bottom);
                path.lineTo(bounds.exactCenterX(), top);
                break;
        }
        path.close();
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
