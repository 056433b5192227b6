package com.elvedor.android.commonres.widget.popwindow;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A PopupWindow made with a Builder around a content view; it closes on a touch outside or Back,
 * and reports its content's measured size from getWidth()/getHeight() when sized WRAP_CONTENT,
 * so callers can place it before it is shown.
 */
public class CommonPopupWindow extends PopupWindow {

    private CommonPopupWindow(Context context) {
        super(context);
    }

    /**
     * The width in px: the set width, or for WRAP_CONTENT / MATCH_PARENT the content's measured
     * width.
     */
    @Override
    public int getWidth() {
        int width = super.getWidth();
        if (width >= 0 || getContentView() == null) {
            return width;
        }
        measureContent();
        return getContentView().getMeasuredWidth();
    }

    /** The height in px, like {@link #getWidth()}. */
    @Override
    public int getHeight() {
        int height = super.getHeight();
        if (height >= 0 || getContentView() == null) {
            return height;
        }
        measureContent();
        return getContentView().getMeasuredHeight();
    }

    private void measureContent() {
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        getContentView().measure(unspecified, unspecified);
    }

    public static class Builder {
        private final Context context;
        private View view;
        private int width = ViewGroup.LayoutParams.WRAP_CONTENT;
        private int height = ViewGroup.LayoutParams.WRAP_CONTENT;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        /** Sizes in px, or ViewGroup.LayoutParams.WRAP_CONTENT / MATCH_PARENT (the default is WRAP_CONTENT). */
        public Builder setWidthAndHeight(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public CommonPopupWindow create() {
            if (view == null) {
                throw new IllegalStateException("CommonPopupWindow needs a view");
            }
            CommonPopupWindow popupWindow = new CommonPopupWindow(context);
            popupWindow.setContentView(view);
            popupWindow.setWidth(width);
            popupWindow.setHeight(height);
            // A background is needed for touches outside to close the window on older platforms.
            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            popupWindow.setOutsideTouchable(true);
            popupWindow.setFocusable(true);
            return popupWindow;
        }
    }
}
