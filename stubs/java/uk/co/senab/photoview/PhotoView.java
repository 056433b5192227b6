// Stand-in for Chris Banes' PhotoView 1.3 (uk.co.senab.photoview, not served): a zoomable ImageView.
package uk.co.senab.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that fits its picture in the view and zooms it: pinch between the minimum and
 * maximum scale, double tap steps minimum → medium → maximum → minimum. A single tap reports
 * whether it hit the picture; a long press goes to the view's long-click listener.
 */
public class PhotoView extends ImageView {

    private float minimumScale = 1f;
    private float mediumScale = 1.75f;
    private float maximumScale = 3f;
    private float scale = 1f;
    private float focusX;
    private float focusY;
    private PhotoViewAttacher.OnPhotoTapListener onPhotoTapListener;
    private final GestureDetector gestures;
    private final ScaleGestureDetector scaleGestures;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setScaleType(ScaleType.MATRIX);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (onPhotoTapListener == null) {
                    return false;
                }
                RectF bounds = getDisplayRect();
                if (bounds != null && bounds.contains(e.getX(), e.getY())) {
                    onPhotoTapListener.onPhotoTap(PhotoView.this, (e.getX() - bounds.left) / bounds.width(),
                            (e.getY() - bounds.top) / bounds.height());
                } else {
                    onPhotoTapListener.onOutsidePhotoTap();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                float next = scale < mediumScale ? mediumScale : scale < maximumScale ? maximumScale : minimumScale;
                setScale(next, e.getX(), e.getY());
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                performLongClick();
            }
        });
        scaleGestures = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                setScale(scale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    public void setOnPhotoTapListener(PhotoViewAttacher.OnPhotoTapListener listener) {
        onPhotoTapListener = listener;
    }

    public void setMinimumScale(float minimumScale) {
        this.minimumScale = minimumScale;
    }

    public void setMediumScale(float mediumScale) {
        this.mediumScale = mediumScale;
    }

    public void setMaximumScale(float maximumScale) {
        this.maximumScale = maximumScale;
    }

    /** The zoom over the fitted picture (1 = fitted). */
    public float getScale() {
        return scale;
    }

    /** Zooms to scale (kept between the minimum and maximum) about the view point (x, y). */
    public void setScale(float scale, float x, float y) {
        this.scale = Math.max(minimumScale, Math.min(maximumScale, scale));
        focusX = x;
        focusY = y;
        updateMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        scale = minimumScale;
        updateMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleGestures.onTouchEvent(event);
        gestures.onTouchEvent(event);
        return true;
    }

    /** Where the picture is drawn in the view, or null without a picture or size. */
    private RectF getDisplayRect() {
        Drawable drawable = getDrawable();
        if (drawable == null || getWidth() == 0 || getHeight() == 0) {
            return null;
        }
        RectF rect = new RectF(0, 0, Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()));
        getImageMatrix().mapRect(rect);
        return rect;
    }

    /** Fits the picture centred in the view, then applies the zoom about its focus point. */
    private void updateMatrix() {
        Drawable drawable = getDrawable();
        if (drawable == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float dw = Math.max(1, drawable.getIntrinsicWidth());
        float dh = Math.max(1, drawable.getIntrinsicHeight());
        Matrix matrix = new Matrix();
        matrix.setRectToRect(new RectF(0, 0, dw, dh), new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        matrix.postScale(scale, scale, focusX, focusY);
        setImageMatrix(matrix);
    }
}
