package com.elvedor.android.commonres.widget.hkd;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Progress / status HUD: a small dimmed dialog with an indicator view and an optional label.
 */
public class KProgressHUD {

    /**
     * iLoading shows a spinning indicator (a ProgressBar unless a custom view is set); Status shows
     * the custom view, for example a result icon.
     */
    public enum Style {
        iLoading, Status
    }

    private static final int DEFAULT_BACKGROUND_COLOR = 0xB0000000;

    private final Context context;
    private final Dialog dialog;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable autoDismissTask = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    private Style style = Style.iLoading;
    private View customView;
    private String label;
    private int backgroundColor = DEFAULT_BACKGROUND_COLOR;
    private float cornerRadius;
    private boolean autoDismiss;
    private int autoDismissTime = 2000;
    private float dimAmount = 0f;
    private DialogInterface.OnDismissListener dismissListener;

    private KProgressHUD(Context context) {
        this.context = context;
        this.cornerRadius = dp(10);
        this.dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                handler.removeCallbacks(autoDismissTask);
                if (dismissListener != null) {
                    dismissListener.onDismiss(d);
                }
            }
        });
    }

    /**
     * The context must be able to show a dialog (an Activity).
     */
    public static KProgressHUD create(Context context) {
        return new KProgressHUD(context);
    }

    public KProgressHUD setStyle(Context context, Style style) {
        this.style = style == null ? Style.iLoading : style;
        return this;
    }

    /**
     * View shown above the label; replaces the default indicator of the loading style.
     */
    public KProgressHUD setCustomView(View view) {
        this.customView = view;
        return this;
    }

    /**
     * Text under the indicator; null or empty hides it.
     */
    public KProgressHUD setLabel(String label) {
        this.label = label;
        return this;
    }

    /**
     * Colour of the rounded box behind indicator and label.
     */
    public KProgressHUD setBackgroundColor(int color) {
        this.backgroundColor = color;
        return this;
    }

    public KProgressHUD setAutoDismiss(boolean autoDismiss) {
        this.autoDismiss = autoDismiss;
        return this;
    }

    /**
     * Delay in milliseconds before an auto-dismissing HUD closes itself.
     */
    public KProgressHUD setAutoDismissTime(int autoDismissTime) {
        this.autoDismissTime = autoDismissTime;
        return this;
    }

    /**
     * Whether the back key closes the HUD.
     */
    public KProgressHUD setCancellable(boolean cancellable) {
        dialog.setCancelable(cancellable);
        return this;
    }

    public KProgressHUD setDismissListener(DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
        return this;
    }

    /**
     * Dimming of the screen behind the HUD, 0 (none) to 1 (black).
     */
    public KProgressHUD setDimAmount(float dimAmount) {
        if (dimAmount >= 0 && dimAmount <= 1) {
            this.dimAmount = dimAmount;
        }
        return this;
    }

    /**
     * Builds the content and shows the dialog. Does nothing when already showing or when the
     * activity is finishing.
     */
    public KProgressHUD show() {
        if (isShowing()) {
            return this;
        }
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return this;
        }
        dialog.setContentView(buildContent());
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.dimAmount = dimAmount;
            attributes.gravity = Gravity.CENTER;
            window.setAttributes(attributes);
        }
        dialog.show();
        handler.removeCallbacks(autoDismissTask);
        if (autoDismiss) {
            handler.postDelayed(autoDismissTask, autoDismissTime);
        }
        return this;
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        handler.removeCallbacks(autoDismissTask);
        if (dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException ignored) {
                // The window was already removed together with its activity.
            }
        }
    }

    /**
     * A full-size transparent frame with the rounded HUD box centred in it, so a dialog theme's
     * minimum width does not stretch the box.
     */
    private View buildContent() {
        FrameLayout root = new FrameLayout(context);

        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        int padding = (int) dp(16);
        box.setPadding(padding, padding, padding, padding);
        box.setMinimumWidth((int) dp(100));
        box.setMinimumHeight((int) dp(100));
        GradientDrawable background = new GradientDrawable();
        background.setColor(backgroundColor);
        background.setCornerRadius(cornerRadius);
        box.setBackground(background);

        View indicator = customView;
        if (indicator == null && style == Style.iLoading) {
            indicator = new ProgressBar(context);
        }
        if (indicator != null) {
            if (indicator.getParent() instanceof ViewGroup) {
                ((ViewGroup) indicator.getParent()).removeView(indicator);
            }
            box.addView(indicator, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        if (!TextUtils.isEmpty(label)) {
            TextView labelView = new TextView(context);
            labelView.setText(label);
            labelView.setTextColor(Color.WHITE);
            labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            labelView.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (indicator != null) {
                params.topMargin = (int) dp(8);
            }
            box.addView(labelView, params);
        }

        root.addView(box, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return root;
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }
}
