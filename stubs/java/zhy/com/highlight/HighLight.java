// Stand-in for the Highlight guide-overlay library (zhy.com.highlight, com.isanwenyu.highlight:highlight; not served): the members this app uses.
package zhy.com.highlight;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import zhy.com.highlight.interfaces.HighLightInterface;

/**
 * A novice-guide overlay: a dark mask over the anchor view with holes over the highlighted views,
 * each with a tip layout placed by its position callback. With enableNext() the highlights are
 * shown one at a time, next() moving on. The anchor must be a ViewGroup, e.g. a FrameLayout,
 * RelativeLayout or ConstraintLayout (the overlay is added to it as a child filling it).
 */
public class HighLight {

    /** A highlighted view: its rectangle in the anchor, its tip layout and the tip's margins. */
    public static class ViewPosInfo {
        public int layoutId = -1;
        public RectF rectF;
        public MarginInfo marginInfo;
        public LightShape lightShape;
    }

    /** A tip's margins in the anchor (px). */
    public static class MarginInfo {
        public float topMargin;
        public float leftMargin;
        public float rightMargin;
        public float bottomMargin;
    }

    /** Fills in a tip's margins from the highlighted view's rectangle. */
    public interface OnPosCallback {
        void getPos(float rightMargin, float bottomMargin, RectF rectF, MarginInfo marginInfo);
    }

    /** Draws a highlight's hole into a bitmap the size of the overlay. */
    public interface LightShape {
        void shape(Bitmap bitmap, ViewPosInfo viewPosInfo);
    }

    private static final int MASK_COLOR = 0xCC000000;

    private final Context context;
    private final List<ViewPosInfo> viewPosInfos = new ArrayList<>();
    private View anchor;
    private boolean autoRemove = true;
    private boolean nextMode;
    private int current;
    private HighLightInterface.OnClickCallback clickCallback;
    private HighLightView highLightView;

    /** The anchor defaults to an activity's content view. */
    public HighLight(Context context) {
        this.context = context;
        if (context instanceof Activity) {
            anchor = ((Activity) context).findViewById(android.R.id.content);
        }
    }

    public HighLight anchor(View anchor) {
        this.anchor = anchor;
        return this;
    }

    /** Whether a click on the overlay removes it (default true). */
    public HighLight autoRemove(boolean autoRemove) {
        this.autoRemove = autoRemove;
        return this;
    }

    /** Shows the highlights one at a time; next() moves on. */
    public HighLight enableNext() {
        nextMode = true;
        return this;
    }

    public HighLight setClickCallback(HighLightInterface.OnClickCallback clickCallback) {
        this.clickCallback = clickCallback;
        return this;
    }

    /** Calls back once, after the anchor's next layout (asks for one). Set the anchor first. */
    public HighLight setOnLayoutCallback(final HighLightInterface.OnLayoutCallback layoutCallback) {
        final View layoutAnchor = anchor;
        layoutAnchor.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                layoutAnchor.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                layoutCallback.onLayouted();
            }
        });
        layoutAnchor.requestLayout();
        return this;
    }

    /**
     * Highlights the anchor's child with this id, with a tip inflated from decorLayoutId placed by
     * onPosCallback; the view's position is taken now, so call it after layout.
     */
    public HighLight addHighLight(int viewId, int decorLayoutId, OnPosCallback onPosCallback, LightShape lightShape) {
        View view = anchor.findViewById(viewId);
        if (view == null) {
            throw new IllegalArgumentException("no view with this id in the anchor: " + viewId);
        }
        int[] anchorLocation = new int[2];
        int[] viewLocation = new int[2];
        anchor.getLocationInWindow(anchorLocation);
        view.getLocationInWindow(viewLocation);
        float left = viewLocation[0] - anchorLocation[0];
        float top = viewLocation[1] - anchorLocation[1];
        RectF rectF = new RectF(left, top, left + view.getWidth(), top + view.getHeight());

        ViewPosInfo viewPosInfo = new ViewPosInfo();
        viewPosInfo.layoutId = decorLayoutId;
        viewPosInfo.rectF = rectF;
        viewPosInfo.lightShape = lightShape;
        viewPosInfo.marginInfo = new MarginInfo();
        onPosCallback.getPos(anchor.getWidth() - rectF.right, anchor.getHeight() - rectF.bottom, rectF,
                viewPosInfo.marginInfo);
        viewPosInfos.add(viewPosInfo);
        return this;
    }

    public HighLight show() {
        if (highLightView != null) {
            return this;
        }
        if (!(anchor instanceof ViewGroup)) {
            throw new IllegalStateException("the anchor must be a ViewGroup");
        }
        current = 0;
        highLightView = new HighLightView(context);
        highLightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (autoRemove) {
                    remove();
                }
                if (clickCallback != null) {
                    clickCallback.onClick();
                }
            }
        });
        ((ViewGroup) anchor).addView(highLightView,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        highLightView.showHighLights(shownHighLights());
        return this;
    }

    /** With enableNext(): shows the next highlight, or removes the overlay after the last. */
    public HighLight next() {
        if (highLightView == null) {
            return this;
        }
        current++;
        if (current >= viewPosInfos.size()) {
            remove();
        } else {
            highLightView.showHighLights(shownHighLights());
        }
        return this;
    }

    public HighLight remove() {
        if (highLightView == null) {
            return this;
        }
        ViewGroup parent = (ViewGroup) highLightView.getParent();
        if (parent != null) {
            parent.removeView(highLightView);
        }
        highLightView = null;
        return this;
    }

    private List<ViewPosInfo> shownHighLights() {
        if (!nextMode) {
            return viewPosInfos;
        }
        List<ViewPosInfo> shown = new ArrayList<>();
        if (current < viewPosInfos.size()) {
            shown.add(viewPosInfos.get(current));
        }
        return shown;
    }

    /** The overlay: the mask with holes, and the tips as children. */
    private static class HighLightView extends FrameLayout {
        private final Paint holePaint = new Paint();
        private List<ViewPosInfo> shown = new ArrayList<>();
        private Bitmap mask;

        HighLightView(Context context) {
            super(context);
            setWillNotDraw(false);
            holePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        }

        void showHighLights(List<ViewPosInfo> highLights) {
            shown = highLights;
            removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            for (ViewPosInfo info : highLights) {
                if (info.layoutId == -1) {
                    continue;
                }
                View tip = inflater.inflate(info.layoutId, this, false);
                LayoutParams lp = (LayoutParams) tip.getLayoutParams();
                lp.leftMargin = (int) info.marginInfo.leftMargin;
                lp.topMargin = (int) info.marginInfo.topMargin;
                lp.rightMargin = (int) info.marginInfo.rightMargin;
                lp.bottomMargin = (int) info.marginInfo.bottomMargin;
                // Without left and top margins the tip is placed from the bottom right.
                if (lp.leftMargin == 0 && lp.topMargin == 0) {
                    lp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
                }
                addView(tip, lp);
            }
            mask = null;
            invalidate();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            mask = null;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (getWidth() <= 0 || getHeight() <= 0) {
                return;
            }
            if (mask == null) {
                mask = buildMask();
            }
            canvas.drawBitmap(mask, 0, 0, null);
        }

        private Bitmap buildMask() {
            Bitmap maskBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            maskBitmap.eraseColor(MASK_COLOR);
            Bitmap holes = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            for (ViewPosInfo info : shown) {
                if (info.lightShape == null) {
                    continue;
                }
                // Shapes adjust the rectangle they are given, so each draw gets a fresh copy.
                ViewPosInfo copy = new ViewPosInfo();
                copy.layoutId = info.layoutId;
                copy.rectF = new RectF(info.rectF);
                copy.marginInfo = info.marginInfo;
                copy.lightShape = info.lightShape;
                info.lightShape.shape(holes, copy);
            }
            new Canvas(maskBitmap).drawBitmap(holes, 0, 0, holePaint);
            holes.recycle();
            return maskBitmap;
        }
    }
}
