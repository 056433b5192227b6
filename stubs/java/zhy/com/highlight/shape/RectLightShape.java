// Stand-in for the Highlight guide-overlay library (zhy.com.highlight; not served): the members this app uses.
package zhy.com.highlight.shape;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import zhy.com.highlight.HighLight;

/**
 * A (rounded) rectangle hole over the highlighted view, shrunk by dx/dy (negative values grow it).
 */
public class RectLightShape extends BaseLightShape {
    private final float rx;
    private final float ry;

    /**
     * @param rx the corners' x radius
     * @param ry the corners' y radius
     */
    public RectLightShape(float dx, float dy, float blurRadius, float rx, float ry) {
        super(dx, dy, blurRadius);
        this.rx = rx;
        this.ry = ry;
    }

    @Override
    protected void resetRectF4Shape(RectF viewPosInfoRectF, float dx, float dy) {
        viewPosInfoRectF.inset(dx, dy);
    }

    @Override
    protected void drawShape(Bitmap bitmap, HighLight.ViewPosInfo viewPosInfo) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (blurRadius > 0) {
            paint.setMaskFilter(new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.SOLID));
        }
        new Canvas(bitmap).drawRoundRect(viewPosInfo.rectF, rx, ry, paint);
    }
}
