package androidx.fragment.app;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;

/**
 * Base for the app's layout-based dialogs: subclasses give a layout, bind it in initView/initData
 * and may override the window size and gravity.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    /**
     * Layout inflated as the dialog's content.
     */
    @LayoutRes
    protected abstract int getLayoutResId();

    /**
     * Called with the inflated layout, right after inflation. The dialog already exists here.
     */
    protected abstract void initView(@NonNull View dialogView);

    /**
     * Called after initView, before the dialog is shown.
     */
    protected abstract void initData();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, getTheme());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View dialogView = inflater.inflate(getLayoutResId(), container, false);
        initView(dialogView);
        initData();
        return dialogView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialogWindow();
        if (window == null) {
            return;
        }
        // The layout draws its own background; the theme's frame and insets are removed.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setSize(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setLocation(Gravity.CENTER);
    }

    /**
     * Window enter/exit animation style; takes effect when called before the dialog is shown
     * (from initView or initData).
     */
    public void setAnim(@StyleRes int styleRes) {
        Window window = getDialogWindow();
        if (window != null) {
            window.setWindowAnimations(styleRes);
        }
    }

    /**
     * Window size in pixels or LayoutParams constants. onStart calls it with WRAP_CONTENT for
     * both; overrides pass their own values to super.
     */
    public void setSize(int width, int height) {
        Window window = getDialogWindow();
        if (window != null) {
            window.setLayout(width, height);
        }
    }

    /**
     * Window gravity. onStart calls it with Gravity.CENTER; overrides pass their own value to super.
     */
    public void setLocation(int gravity) {
        Window window = getDialogWindow();
        if (window != null) {
            window.setGravity(gravity);
        }
    }

    /**
     * Sets a click listener on a view of the dialog.
     */
    protected void onClick(View view, View.OnClickListener listener) {
        view.setOnClickListener(listener);
    }

    @Nullable
    private Window getDialogWindow() {
        Dialog dialog = getDialog();
        return dialog == null ? null : dialog.getWindow();
    }
}
