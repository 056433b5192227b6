/*
 * Shows a caller-supplied view in a PopupWindow next to an anchor view, with an optional arrow
 * pointing at the anchor. A Builder collects the settings, and the private constructor builds a
 * LinearLayout that holds the user view and the arrow, then measures it. show() registers a
 * global-layout listener and posts showAsDropDown. On the first layout, mLocationLayoutListener
 * picks a side by comparing the anchor's centre with half the screen, reorders the children, sets
 * the arrow direction and moves the window. mArrowLayoutListener then slides the arrow along the
 * popup edge to line up with the anchor's centre. Dismissing restores the window alpha and removes
 * the anchor listeners.
 */
package com.elvedor.android.commonres.widget.pop;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.ViewTreeObserver.OnScrollChangedListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.annotation.ColorInt;
import androidx.annotation.DimenRes;
import androidx.annotation.IntDef;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

import com.elvedor.android.commonres.widget.popmenu.ArrowDrawable;
import com.elvedor.android.commonres.widget.popmenu.Util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 自定义PopMenu
 */
final public class PopMenuController {


    /**
     * Created once in the constructor. Its content view is mPopContentView.
     */
    private final PopupWindow mPopupWindow;
    /**
     * Root LinearLayout holding the user view and the arrow. Its child order is rebuilt each time
     * a side is chosen.
     */
    private LinearLayout mPopContentView;
    /**
     * Null when the arrow is disabled. mArrowLayoutListener is only registered when this is
     * non-null.
     */
    private ImageView mArrowView;
    /**
     * Arrow size in pixels. build() replaces zero with 5dp (height) and 12dp (width). In
     * horizontal mode the two are swapped when sizing the arrow view.
     */
    private float mArrowHeight;
    private float mArrowWidth;
    private View mAnchorView;
    private View mUserContentView;
    /**
     * Shared by the rounded content background and the arrow drawable, so the two look like one
     * shape.
     */
    private int mBackgroundColor;
    private int mOrientation;
    /**
     * Side chosen at layout time: BOTTOM, TOP, END or START. Until the first layout it stays 0,
     * which equals Gravity.NO_GRAVITY.
     */
    private int mGravity;
    /**
     * Must be an Activity: setBackGroundLevel casts it, and the dismiss listener calls that on
     * every dismiss.
     */
    private Context context;
    /**
     * Whether show() dims the activity window, and the alpha to apply when it does.
     */
    private boolean mIsShowBg;
    private float mBgLevel;

    /**
     * The minimum margin with the edge of the screen
     */
    private static final float EDGE_MARGIN_DP = 2;

    /**
     * VERTICAL is 0, so it is also the Builder's default orientation.
     */
    public static final int VERTICAL = 0;
    public static final int HORIZONTAL = 1;

    /**
     * Screen size is read once in the constructor. The side choice compares the anchor centre with
     * half of these values.
     */
    private final int mScreenHeightPixels;
    private final int mScreenWidthPixels;

    /**
     * Lint-time restriction on int orientation arguments. It has no runtime effect.
     */
    @IntDef({
            VERTICAL,
            HORIZONTAL
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface OrientationMode {
    }

    /**
     * Runs after the popup's first layout, when the anchor position and popup size are known.
     */
    private final OnGlobalLayoutListener mLocationLayoutListener = new OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Removed at once because the child changes and update() below trigger further
            // layouts, which would otherwise call this again.
            Util.removeOnGlobalLayoutListener(mPopContentView, this);
            RectF anchorViewRectInWindow = Util.calculateRectOnScreen(mAnchorView);
            // The >>1 halves the screen size. For example, with a 1920px height and an anchor
            // centre at y=500, 500<=960, so the popup goes below the anchor (BOTTOM).
            if (isVertical(mOrientation)) {
                //top or bottom
                if (anchorViewRectInWindow.centerY() <= mScreenHeightPixels >> 1) {
                    //to bottom
                    mGravity = Gravity.BOTTOM;
                } else {
                    //to top
                    mGravity = Gravity.TOP;
                }
            } else {
                //left or right
                if (anchorViewRectInWindow.centerX() <= mScreenWidthPixels >> 1) {
                    //to right
                    mGravity = Gravity.END;
                } else {
                    //to left
                    mGravity = Gravity.START;
                }
            }
            //show in screen first, then assign arrow position
            mPopContentView.removeAllViews();
            // Keeps the arrow between the content and the anchor. For TOP/START the arrow comes
            // after the content (bottom or right end); for BOTTOM/END it comes first.
            if (mGravity == Gravity.TOP || mGravity == Gravity.START) {
                mPopContentView.addView(mUserContentView);
                if (mArrowView != null) {
                    mPopContentView.addView(mArrowView);
                }
            } else {
                if (mArrowView != null) {
                    mPopContentView.addView(mArrowView);
                }
                mPopContentView.addView(mUserContentView);
            }
            //set arrow direction
            if (mArrowView != null) {
                // A new drawable is needed because the arrow direction is only known now; the one
                // made in generateUserContentView used gravity 0.
                mArrowView.setImageDrawable(new ArrowDrawable(mBackgroundColor, mGravity));
                // Arrow placement needs the sizes from the layout caused by the reordering, so it
                // waits for the next pass.
                mPopContentView.getViewTreeObserver().addOnGlobalLayoutListener(mArrowLayoutListener);
            }
            //calculate PopContentView location
            PointF location = calculateLocation();
            // The constructor disabled clipping for the initial drop-down; it is turned on once
            // the computed location applies.
            mPopupWindow.setClippingEnabled(true);
            // Moves the already-showing window and keeps its current size. The x/y offsets passed
            // to show() are not reused here.
            mPopupWindow.update((int) location.x, (int) location.y, mPopupWindow.getWidth(), mPopupWindow.getHeight());
        }
    };


    /**
     * Second layout pass: positions the arrow inside the popup along the edge facing the anchor.
     */
    private final OnGlobalLayoutListener mArrowLayoutListener = new OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Util.removeOnGlobalLayoutListener(mPopContentView, this);
            //calculate arrow show in the center of anchorView
            RectF anchorRect = Util.calculateRectOnScreen(mAnchorView);
            RectF popRect = Util.calculateRectOnScreen(mPopContentView);
            float x;
            float y;
            if (mGravity == Gravity.BOTTOM || mGravity == Gravity.TOP) {
                // Smallest allowed gap between the arrow and the popup's left edge: the left
                // padding plus 2dp.
                float paddingLeft = mPopContentView.getPaddingLeft() + Util.dpToPx(2);
                // Arrow left edge that centres the arrow on the anchor. Example: popup width 200
                // with centre 300, arrow 24, anchor centre 250 gives x = 100 - 12 - 50 = 38.
                x = popRect.width() / 2.0f - mArrowView.getWidth() / 2.0f - (popRect.centerX() - anchorRect.centerX());

                // Clamps x into [inset, width - arrow - inset]. Example: width 200, arrow 24,
                // inset 10, x=180: 180+24+10 > 200, so x becomes 166.
                if (x > paddingLeft) {
                    if (x + mArrowView.getWidth() + paddingLeft > popRect.width()) {
                        x = popRect.width() - mArrowView.getWidth() - paddingLeft;
                    }
                } else {
                    x = paddingLeft;
                }

                // Keeps the laid-out top but shifts one pixel toward the content: up when the
                // arrow sits below it (TOP), down when above (BOTTOM).
                y = mArrowView.getTop() +(mGravity == Gravity.TOP ? -1 : 1);

            } else {
                float paddingTop = mPopContentView.getPaddingTop() + Util.dpToPx(2);
                // Same centring and clamping as above, along the vertical axis for side placement.
                y = popRect.height() / 2.0f - mArrowView.getHeight() / 2.0f - (popRect.centerY() - anchorRect.centerY());

                if (y > paddingTop) {
                    if (y + mArrowView.getHeight() + paddingTop > popRect.height()) {
                        y = popRect.height() - mArrowView.getHeight() - paddingTop;
                    }
                } else {
                    y = paddingTop;
                }

                // One-pixel shift toward the content: left when the arrow follows it (START),
                // right when it precedes it (END).
                x = mArrowView.getLeft() + (mGravity == Gravity.START ? -1 : 1);

            }

            mArrowView.setX(x);
            mArrowView.setY(y);
            // Only resets the popup's scale and alpha to 1.
            startAnim(x, y);
        }
    };

    /**
     *  anchor的滚动兼听
     */
    private final OnScrollChangedListener mOnScrollChangedListener = new OnScrollChangedListener() {

        // Recomputes the window position with the side already chosen, then moves the window
        // without resizing it.
        @Override
        public void onScrollChanged() {
            PointF location = calculateLocation();
            mPopupWindow.update((int) location.x, (int) location.y, mPopupWindow.getWidth(), mPopupWindow.getHeight());
        }
    };

    /**
     * UNSPECIFIED lets the content report its natural size, which getWidth/getHeight return before
     * the popup is shown.
     */
    private static void measureWidthAndHeight(View view) {
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        view.measure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Changes the alpha of the whole activity window; 1f restores it.
     */
    private void setBackGroundLevel(float level) {
        Window window = ((Activity) context).getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.alpha = level;
        window.setAttributes(attributes);
    }

    /**
     * Field order matters: the arrow sizes must be set before generateUserContentView reads them,
     * and the content must exist before it is measured.
     */
    private PopMenuController(@NonNull Builder builder) {
        //get screen info
        context = builder.mContext;
        DisplayMetrics displayMetrics = builder.mContext.getResources().getDisplayMetrics();
        mScreenHeightPixels = displayMetrics.heightPixels;
        mScreenWidthPixels = displayMetrics.widthPixels;

        mAnchorView = builder.anchorView;
        mArrowHeight = builder.mArrowHeight;
        mArrowWidth = builder.mArrowWidth;
        mOrientation = builder.mOrientation;

        mPopupWindow = new PopupWindow(builder.mContext);

        mPopupWindow.setBackgroundDrawable(new ColorDrawable(0));//take effect touch outside
        // Starts unclipped so the first drop-down at the anchor is not constrained by screen
        // edges; the location listener re-enables clipping.
        mPopupWindow.setClippingEnabled(false);
        mPopupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);

        // Fills mUserContentView, mPopContentView, mArrowView and mBackgroundColor as side
        // effects.
        mPopupWindow.setContentView(generateUserContentView(builder));

        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(builder.isTouchable);
        // Resets the window alpha even when dimming was never enabled, then drops the anchor
        // listeners added by show().
        mPopupWindow.setOnDismissListener(() -> {
            setBackGroundLevel(1f);
            mAnchorView.getViewTreeObserver().removeOnScrollChangedListener(mOnScrollChangedListener);
            mAnchorView.removeOnAttachStateChangeListener(mOnAttachStateChangeListener);
        });

        mIsShowBg = builder.isShowBg;
        mBgLevel = builder.bg_level;
        // Without a style from the builder, the PopupWindow keeps its default animation.
        if (builder.isShowAnim) {
            mPopupWindow.setAnimationStyle(builder.animationStyle);
        }

        // Gives getWidth/getHeight values before the first show.
        measureWidthAndHeight(mPopContentView);
    }

    /**
     * Fluent builder. Defaults: black background, outside touch on, arrow on, VERTICAL, no
     * dimming, no custom animation.
     */
    public static final class Builder {

        private int animationStyle;
        private boolean isShowAnim;
        private float bg_level;
        private boolean isShowBg;

        private Context mContext;
        private View anchorView;
        private int layoutResId;
        private View contentView;
        private int mBackgroundColor = Color.BLACK;
        private float mCornerRadius;
        private float mArrowHeight;
        private float mArrowWidth;
        private boolean isTouchable = true;
        @OrientationMode
        private int mOrientation;
        private boolean isArrowEnabled = true;


        public Builder(@NonNull Context context) {
            this.mContext = context;
        }

        /**
         * 设置Anchor
         *
         * @param anchorView
         * @return
         */
        public Builder setAnchorView(@NonNull View anchorView) {
            this.anchorView = anchorView;
            return this;
        }


        public Builder setOrientation(@OrientationMode int orientation) {
            this.mOrientation = orientation;
            return this;
        }

        public Builder setOutsideTouchable(boolean touchable) {
            this.isTouchable = touchable;
            return this;
        }

        public Builder setArrowEnabled(boolean enabled) {
            this.isArrowEnabled = enabled;
            return this;
        }

        public Builder setBackgroundColor(@ColorInt int color) {
            this.mBackgroundColor = color;
            return this;
        }

        /**
         * The two setView overloads clear each other, so the last call decides the content.
         */
        public Builder setView(@LayoutRes int layoutResId) {
            this.contentView = null;
            this.layoutResId = layoutResId;
            return this;
        }

        public Builder setView(@NonNull View view) {
            this.contentView = view;
            this.layoutResId = 0;
            return this;
        }

        /**
         * getDimension converts the resource to pixels as a float.
         */
        public Builder setCornerRadius(@DimenRes int dimenResId) {
            return setCornerRadius(mContext.getResources().getDimension(dimenResId));
        }

        public Builder setCornerRadius(float cornerRadius) {
            this.mCornerRadius = cornerRadius;
            return this;
        }

        public Builder setArrowHeight(@DimenRes int dimenResId) {
            return setArrowHeight(mContext.getResources().getDimension(dimenResId));
        }

        public Builder setArrowHeight(float arrowHeight) {
            this.mArrowHeight = arrowHeight;
            return this;
        }

        public Builder setArrowWidth(@DimenRes int dimenResId) {
            return setArrowWidth(mContext.getResources().getDimension(dimenResId));
        }

        public Builder setArrowWidth(float arrowWidth) {
            this.mArrowWidth = arrowWidth;
            return this;
        }

        /**
         * Setting a style also turns custom animation on.
         */
        public Builder setAnimationStyle(int animationStyle) {
            this.isShowAnim = true;
            this.animationStyle = animationStyle;
            return this;
        }

        /**
         * Turns dimming on; level is the window alpha applied while showing, for example 0.5f.
         */
        public Builder setBackGroundLevel(float level) {
            this.isShowBg = true;
            this.bg_level = level;
            return this;
        }

        /**
         * Zero counts as unset, so arrow sizes left at 0 get the 5dp by 12dp defaults.
         */
        public PopMenuController build() {
            if (mArrowHeight == 0) {
                mArrowHeight = Util.dpToPx(5);
            }
            if (mArrowWidth == 0) {
                mArrowWidth = Util.dpToPx(12);
            }
            return new PopMenuController(this);
        }
    }

    /**
     * Builds the popup content: the user view with a rounded background plus the optional arrow.
     */
    private View generateUserContentView(Builder builder) {
        // Rounded background in the popup colour. It replaces any background the user view had.
        GradientDrawable backgroundDrawable = new GradientDrawable();
        mBackgroundColor = builder.mBackgroundColor;
        backgroundDrawable.setColor(mBackgroundColor);
        backgroundDrawable.setCornerRadius(builder.mCornerRadius);

        // A given view takes priority over a layout id. If neither is set, an
        // IllegalArgumentException is thrown.
        if (builder.contentView != null) {
            mUserContentView = builder.contentView;
        } else {
            if (builder.layoutResId != 0) {
                // Inflated with no parent, so the XML root's layout params are dropped;
                // contentParams below replaces them.
                mUserContentView = LayoutInflater.from(builder.mContext).inflate(builder.layoutResId, null);
            } else {
                throw new IllegalArgumentException("PopupView's contentView is null");
            }
        }

        // The rounded background replaces any background of the user view, so the content matches
        // the arrow's colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mUserContentView.setBackground(backgroundDrawable);
        } else {
            mUserContentView.setBackgroundDrawable(backgroundDrawable);
        }

        // Padding equals the corner radius, truncated to int (8.6px becomes 8), which keeps the
        // content inside the rounded corners.
        int cornerRadius = (int) builder.mCornerRadius;
        mUserContentView.setPadding(cornerRadius, cornerRadius, cornerRadius, cornerRadius);
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0);
        contentParams.gravity = Gravity.CENTER;
        mUserContentView.setLayoutParams(contentParams);

        mPopContentView = new LinearLayout(builder.mContext);

        mPopContentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The layout axis follows the orientation, so the arrow stacks above/below the content or
        // beside it.
        mPopContentView.setOrientation(isVertical(builder.mOrientation) ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);

        if (builder.isArrowEnabled) {
            mArrowView = new ImageView(builder.mContext);
            // mGravity is still 0 here; the location listener replaces this drawable once the side
            // is known.
            mArrowView.setImageDrawable(new ArrowDrawable(builder.mBackgroundColor, mGravity));
            LinearLayout.LayoutParams params;
            // A sideways arrow uses the height as its width and the width as its height.
            if (isVertical(builder.mOrientation)) {
                params = new LinearLayout.LayoutParams((int) mArrowWidth, (int) mArrowHeight, 0);
            } else {
                params = new LinearLayout.LayoutParams((int) mArrowHeight, (int) mArrowWidth, 0);
            }
            params.gravity = Gravity.CENTER;
            mArrowView.setLayoutParams(params);

            // This first order only serves the constructor's measure; the location listener
            // rebuilds it.
            if (isVertical(builder.mOrientation)) {
                mPopContentView.addView(mArrowView);
                mPopContentView.addView(mUserContentView);
            } else {
                mPopContentView.addView(mUserContentView);
                mPopContentView.addView(mArrowView);
            }
        } else {
            mPopContentView.addView(mUserContentView);
        }

        return mPopContentView;
    }

    /**
     * Last measured size, first set by the constructor's UNSPECIFIED measure.
     */
    public int getWidth() {
        return mPopContentView.getMeasuredWidth();
    }

    public int getHeight() {
        return mPopContentView.getMeasuredHeight();
    }

    public boolean isShowing() {
        return mPopupWindow.isShowing();
    }

    /**
     * Shows with no offset from the anchor.
     */
    public void show() {
        show(0, 0);
    }

    /**
     * 弹出
     *
     * @param xOff
     * @param yOff
     */
    @SuppressWarnings("deprecation")
    public void show(final int xOff, final int yOff) {
        // A second call while showing does nothing, so listeners are not added twice.
        if (isShowing()) {
            return;
        } else {

            // Registered before the window appears; it fires once the popup content is first laid
            // out.
            mPopContentView.getViewTreeObserver().addOnGlobalLayoutListener(mLocationLayoutListener);
            // Lets the popup dismiss itself when the anchor leaves its window.
            mAnchorView.addOnAttachStateChangeListener(mOnAttachStateChangeListener);
            // Posting runs after pending work on the anchor's queue. isShown requires the anchor
            // and its ancestors to be visible and attached.
            mAnchorView.post(() -> {
                if (mAnchorView.isShown()) {
                    if (mIsShowBg) {
                        setBackGroundLevel(mBgLevel);
                    }
                    // The popup first appears below the anchor with the given offsets; the
                    // location listener then moves it to the chosen side.
                    mPopupWindow.showAsDropDown(mAnchorView, xOff, yOff);
                } else {
                    Log.e("PopMenuController", " Tooltip cannot be shown, root view is invalid or has been closed");
                }
            });
        }
    }

    /**
     * Triggers the dismiss listener, which restores alpha and removes the anchor listeners.
     */
    public void dismiss() {
        mPopupWindow.dismiss();
    }

    /**
     * Computes the popup's top-left corner in the anchor's window coordinates. Example for BOTTOM:
     * anchor centre x 300 and popup width 200 give x=200, with y at the anchor's bottom edge.
     */
    private PointF calculateLocation() {
        PointF rawPoint = new PointF();
        RectF anchorRect = Util.calculateRectInWindow(mAnchorView);
        PointF anchorPoint = new PointF(anchorRect.centerX(), anchorRect.centerY());
        switch (mGravity) {
            case Gravity.BOTTOM:
                rawPoint.x = anchorPoint.x - mPopContentView.getWidth() / 2.0f;
                rawPoint.y = anchorRect.bottom;
                break;
            case Gravity.TOP:
                rawPoint.x = anchorPoint.x - mPopContentView.getWidth() / 2.0f;
                rawPoint.y = anchorRect.top - mPopContentView.getHeight();

                break;
            case Gravity.END:
                rawPoint.x = anchorRect.right;
                rawPoint.y = anchorPoint.y - mPopContentView.getHeight() / 2.0f;

                break;
            case Gravity.START:
                rawPoint.x = anchorRect.left - mPopContentView.getWidth();
                rawPoint.y = anchorPoint.y - mPopContentView.getHeight() / 2.0f;
                break;

            // With no side chosen, the point stays at (0,0) before clamping.
            case Gravity.NO_GRAVITY:
            default:
        }
        //the popContentLocX value must more than edgeMargin value
        float edgeMargin = Util.dpToPx(EDGE_MARGIN_DP);
        // Only x is clamped to screen width minus the edge margin. Example: screen 1080, popup
        // 300, x=800 leaves -20, below a 6px margin, so x becomes 774.
        if (mScreenWidthPixels - rawPoint.x - mPopContentView.getWidth() < edgeMargin) {
            rawPoint.x = mScreenWidthPixels - mPopContentView.getWidth() - edgeMargin;
        } else if (rawPoint.x < edgeMargin) {
            rawPoint.x = edgeMargin;
        }

        return rawPoint;
    }

    private boolean isVertical(@OrientationMode int orientation) {
        return orientation == VERTICAL;
    }

    /**
     * Resets the popup to full scale and full opacity.
     */
    private void startAnim(float x, float y) {
        mPopContentView.setScaleX(1);
        mPopContentView.setScaleY(1);
        mPopContentView.setAlpha(1);
    }

    /**
     * Added by show() and removed by the dismiss listener.
     */
    private final View.OnAttachStateChangeListener mOnAttachStateChangeListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View view) {
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            // Closes the popup when the anchor detaches from its window.
            dismiss();
        }
    };


}
