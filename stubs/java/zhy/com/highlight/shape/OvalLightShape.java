// Stand-in for the Highlight guide-overlay library (zhy.com.highlight; not served): the members this app uses.
package zhy.com.highlight.shape;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import zhy.com.highlight.HighLight;

/**
 * An oval hole filling the highlighted view's rectangle, shrunk by dx/dy, with a blurred edge.
 */
public class OvalLightShape extends BaseLightShape {

    public OvalLightShape(float dx, float dy) {
        super(dx, dy);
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
        new Canvas(bitmap).drawOval(viewPosInfo.rectF, paint);
    }
}
