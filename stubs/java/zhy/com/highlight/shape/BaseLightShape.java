// Stand-in for the Highlight guide-overlay library (zhy.com.highlight; not served): the members this app uses.
package zhy.com.highlight.shape;

import android.graphics.Bitmap;
import android.graphics.RectF;

import zhy.com.highlight.HighLight;

/**
 * The shape of a highlight's hole in the overlay: the highlighted rectangle is first adjusted by
 * {@link #resetRectF4Shape}, then {@link #drawShape} paints the hole (opaque pixels become the
 * hole) into a bitmap the size of the overlay.
 */
public abstract class BaseLightShape implements HighLight.LightShape {
    /** Blur radius (px) a shape may give its edge; 0 draws it sharp. */
    protected static final float DEFAULT_BLUR_RADIUS = 15;

    protected float dx;
    protected float dy;
    protected float blurRadius = DEFAULT_BLUR_RADIUS;

    public BaseLightShape(float dx, float dy) {
        this.dx = dx;
        this.dy = dy;
    }

    public BaseLightShape(float dx, float dy, float blurRadius) {
        this(dx, dy);
        this.blurRadius = blurRadius;
    }

    @Override
    public void shape(Bitmap bitmap, HighLight.ViewPosInfo viewPosInfo) {
        resetRectF4Shape(viewPosInfo.rectF, dx, dy);
        drawShape(bitmap, viewPosInfo);
    }

    protected abstract void resetRectF4Shape(RectF viewPosInfoRectF, float dx, float dy);

    protected abstract void drawShape(Bitmap bitmap, HighLight.ViewPosInfo viewPosInfo);
}
