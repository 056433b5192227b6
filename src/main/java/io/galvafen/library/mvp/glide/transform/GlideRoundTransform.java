/*
 * Rounds a Glide bitmap's corners and optionally strokes a border just inside its edge, keeping
 * the source's own size. Radius and border width are given in dp and converted with the system
 * display density each time transform runs. All three settings feed equals, hashCode and the disk
 * cache key. Transforms with the same settings therefore share cache entries, and any differing
 * setting gives a separate entry.
 */
package io.galvafen.library.mvp.glide.transform;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Glide transformation that rounds a bitmap's corners and draws a border along its edge.
 * The radius and border width are in dp.
 */
public class GlideRoundTransform extends BitmapTransformation {

    private static final String ID = "io.galvafen.library.mvp.glide.transform.GlideRoundTransform";
    private static final byte[] ID_BYTES = ID.getBytes(Charset.forName("UTF-8"));

    private final int radius;
    private final int borderWidth;
    private final int borderColor;

    /**
     * @param radius      corner radius in dp
     * @param borderWidth border width in dp; 0 draws no border
     * @param borderColor border colour (ARGB)
     */
    public GlideRoundTransform(int radius, int borderWidth, int borderColor) {
        this.radius = radius;
        this.borderWidth = borderWidth;
        this.borderColor = borderColor;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        int width = toTransform.getWidth();
        int height = toTransform.getHeight();
        // Resources.getSystem() gives the device density without needing a Context. For example,
        // radius 8 at density 2.75 gives 22 px.
        float density = Resources.getSystem().getDisplayMetrics().density;
        float radiusPx = radius * density;
        float borderPx = borderWidth * density;

        // The result keeps the source's width and height, and outWidth and outHeight do not affect
        // it.
        Bitmap result = pool.get(width, height, Bitmap.Config.ARGB_8888);
        result.setHasAlpha(true);

        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setShader(new BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        RectF rect = new RectF(0, 0, width, height);
        // The shader paints the source pixel for pixel, so only the four rounded corners become
        // transparent.
        canvas.drawRoundRect(rect, radiusPx, radiusPx, paint);

        if (borderPx > 0) {
            Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(borderPx);
            borderPaint.setColor(borderColor);
            // The stroke is centred on its path, so the path is inset by half the width to keep
            // the whole border inside the bitmap.
            float half = borderPx / 2f;
            RectF borderRect = new RectF(half, half, width - half, height - half);
            // Example: radiusPx 22 and borderPx 4 give half 2 and a border radius of 20, so the
            // stroke's outer edge follows the 22 px corner exactly. The max keeps a border wider
            // than twice the radius from getting a negative radius.
            float borderRadius = Math.max(0f, radiusPx - half);
            canvas.drawRoundRect(borderRect, borderRadius, borderRadius, borderPaint);
        }
        canvas.setBitmap(null);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof GlideRoundTransform)) {
            return false;
        }
        GlideRoundTransform other = (GlideRoundTransform) o;
        // All three settings are compared, matching what hashCode and updateDiskCacheKey use.
        return radius == other.radius && borderWidth == other.borderWidth && borderColor == other.borderColor;
    }

    @Override
    public int hashCode() {
        int result = ID.hashCode();
        result = 31 * result + radius;
        result = 31 * result + borderWidth;
        result = 31 * result + borderColor;
        return result;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ID_BYTES);
        // The three ints take 4 bytes each, 12 in all, written after the ID. Each distinct
        // combination of settings therefore gives a distinct disk cache key.
        messageDigest.update(ByteBuffer.allocate(12).putInt(radius).putInt(borderWidth).putInt(borderColor).array());
    }
}
