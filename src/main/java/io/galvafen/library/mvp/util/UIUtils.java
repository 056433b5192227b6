/*
 * Static helpers that all work from the application context returned by AppUtils.getApp():
 * resource lookups, dp/sp/px conversions based on display metrics fetched anew on each call, and
 * two AlertDialog builders bound to an Activity. The dialog methods return at once when the
 * activity is null or finishing, and they report the user's choice only through the callback
 * interfaces. Callers must therefore act inside those callbacks rather than after the call
 * returns.
 */
package io.galvafen.library.mvp.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

/**
 * Resource, size and screen helpers plus two simple AlertDialogs (confirm and text input).
 */
public final class UIUtils {

    /** Result of {@link #showConfirmDialog}. */
    public interface ConfirmDialogResult {
        void cancel();

        void confirm();
    }

    /** Result of {@link #showInputDialog}: called with the entered text on confirm. */
    public interface OnInputResult {
        void onFinish(String text);
    }

    private UIUtils() {
    }

    public static Context getContext() {
        return AppUtils.getApp();
    }

    public static int getColor(int colorResId) {
        return ContextCompat.getColor(getContext(), colorResId);
    }

    public static String getString(int stringResId) {
        return getContext().getString(stringResId);
    }

    /**
     * Adding 0.5 before the int cast rounds positive values to the nearest whole number: with
     * density 2.75, 3 dip gives 8.25 + 0.5 = 8.75, cast to 8.
     */
    public static int dip2Px(int dip) {
        return (int) (dip * metrics().density + 0.5f);
    }

    @SuppressWarnings("deprecation")
    public static int sp2px(int sp) {
        // scaledDensity includes the user's font-scale setting, so the result follows it; rounding
        // works as in dip2Px.
        return (int) (sp * metrics().scaledDensity + 0.5f);
    }

    /**
     * Inverse of dip2Px with the same rounding: 100 px at density 3 gives 33.33 + 0.5, cast to 33.
     */
    public static int px2dip(int px) {
        return (int) (px / metrics().density + 0.5f);
    }

    /** Screen width in pixels. */
    public static int getDisplayWidth() {
        return metrics().widthPixels;
    }

    /** Screen height in pixels. */
    public static int getDisplayHeight() {
        return metrics().heightPixels;
    }

    /**
     * Shows a title/message dialog with a cancel button and a {@code confirmLabel} button. Cancel,
     * back and touching outside call {@code cancel()}; the confirm button calls {@code confirm()}.
     */
    public static void showConfirmDialog(Activity activity, String title, String message,
                                         String confirmLabel, final ConfirmDialogResult result) {
        // When the activity is null or finishing, nothing is shown and neither callback is called.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(confirmLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (result != null) {
                            result.confirm();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel() rather than dismiss() sends the button through the
                        // OnCancelListener, so the cancel button, back and an outside touch all
                        // end in a single result.cancel().
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (result != null) {
                            result.cancel();
                        }
                    }
                })
                .show();
    }

    /**
     * Shows a dialog titled {@code title} with the text {@code label} above a single-line input
     * pre-filled with {@code preText}. OK passes the entered text to {@code result}; cancel does
     * nothing.
     */
    public static void showInputDialog(Activity activity, String title, String label, String preText,
                                       final OnInputResult result) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // The side padding is computed once and used for left and right; the top gets 8 dp and the
        // bottom none.
        int padding = dip2Px(20);

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, dip2Px(8), padding, 0);

        // The label is added only for non-empty text, so a missing label leaves no blank row above
        // the input.
        if (label != null && !label.isEmpty()) {
            TextView labelView = new TextView(activity);
            labelView.setText(label);
            content.addView(labelView, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        final EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        if (preText != null) {
            input.setText(preText);
            // Moves the cursor to the end of the pre-filled text so typing continues after it.
            input.setSelection(input.getText().length());
        }
        content.addView(input, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(content)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (result != null) {
                            // The text is read when OK is pressed, so it holds whatever the user
                            // typed, not only preText.
                            result.onFinish(input.getText().toString());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private static DisplayMetrics metrics() {
        // Looked up on every call, so conversions follow configuration changes such as a new
        // display density.
        return getContext().getResources().getDisplayMetrics();
    }
}
