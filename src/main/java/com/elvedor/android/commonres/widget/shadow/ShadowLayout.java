package com.elvedor.android.commonres.widget.shadow;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;

/**
 * FrameLayout that can draw a thin shadow along its bottom edge (used for the app bar).
 */
public class ShadowLayout extends FrameLayout {

    private static final int SHADOW_START_COLOR = 0x00000000;
    private static final int SHADOW_END_COLOR = 0x1F000000;
    private static final float SHADOW_HEIGHT_DP = 3f;

    /**
     * Whether the bottom shadow is drawn; call invalidateShadow() after changing it.
     */
    public boolean showBottomShadow = false;

    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float shadowHeight;

    public ShadowLayout(Context context) {
        this(context, null);
    }

    public ShadowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShadowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        shadowHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SHADOW_HEIGHT_DP,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Rebuilds the shadow for the current size and showBottomShadow value and redraws.
     */
    public void invalidateShadow() {
        updateShader(getHeight());
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateShader(h);
    }

    private void updateShader(int height) {
        float top = Math.max(0, height - shadowHeight);
        shadowPaint.setShader(new LinearGradient(0, top, 0, height,
                SHADOW_START_COLOR, SHADOW_END_COLOR, Shader.TileMode.CLAMP));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (showBottomShadow && getHeight() > 0) {
            // Drawn inside the bottom edge, over the children, since a view cannot draw outside its bounds.
            float top = Math.max(0, getHeight() - shadowHeight);
            canvas.drawRect(0, top, getWidth(), getHeight(), shadowPaint);
        }
    }
}
