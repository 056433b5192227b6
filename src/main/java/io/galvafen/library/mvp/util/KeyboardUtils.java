package io.galvafen.library.mvp.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Hides/shows the soft keyboard and reports changes of its height for an activity.
 */
public final class KeyboardUtils {

    /** Called with the keyboard height in px, 0 when it is hidden. */
    public interface OnSoftInputChangedListener {
        void onSoftInputChanged(int height);
    }

    /**
     * One layout listener per activity; registering again replaces the previous one. The listener
     * is held weakly (the window's view tree holds it), so the entry of a destroyed activity clears.
     */
    private static final Map<Activity, WeakReference<ViewTreeObserver.OnGlobalLayoutListener>> sLayoutListeners =
            new WeakHashMap<>();

    private KeyboardUtils() {
    }

    /** Hides the keyboard of the activity's window; null does nothing. */
    public static void hideSoftInput(Activity activity) {
        if (activity == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        hideSoftInput(view);
    }

    /** Hides the keyboard of the window that holds {@code view}; null does nothing. */
    public static void hideSoftInput(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = inputMethodManager(view.getContext());
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Shows the keyboard for the activity's focused view; without a focused view the keyboard
     * is toggled on.
     */
    @SuppressWarnings("deprecation")
    public static void showSoftInput(Activity activity) {
        if (activity == null) {
            return;
        }
        InputMethodManager imm = inputMethodManager(activity);
        if (imm == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        if (view != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        } else {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    /**
     * Calls {@code listener} whenever the keyboard height of {@code activity}'s window changes.
     * The height is measured from the window's visible frame, so the window should resize for
     * the keyboard (adjustResize or adjustPan).
     */
    public static void registerSoftInputChangedListener(Activity activity,
                                                        final OnSoftInputChangedListener listener) {
        if (activity == null || listener == null) {
            return;
        }
        unregisterSoftInputChangedListener(activity);
        final View decorView = activity.getWindow().getDecorView();
        ViewTreeObserver.OnGlobalLayoutListener layoutListener =
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    private int lastHeight = softInputHeight(decorView);

                    @Override
                    public void onGlobalLayout() {
                        int height = softInputHeight(decorView);
                        if (height != lastHeight) {
                            lastHeight = height;
                            listener.onSoftInputChanged(height);
                        }
                    }
                };
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        sLayoutListeners.put(activity, new WeakReference<>(layoutListener));
    }

    public static void unregisterSoftInputChangedListener(Activity activity) {
        if (activity == null) {
            return;
        }
        WeakReference<ViewTreeObserver.OnGlobalLayoutListener> ref = sLayoutListeners.remove(activity);
        ViewTreeObserver.OnGlobalLayoutListener layoutListener = ref == null ? null : ref.get();
        if (layoutListener != null) {
            activity.getWindow().getDecorView().getViewTreeObserver()
                    .removeOnGlobalLayoutListener(layoutListener);
        }
    }

    /**
     * Height hidden below the visible frame; gaps under 15% of the window (navigation bar) count as
     * no keyboard.
     */
    private static int softInputHeight(View decorView) {
        Rect visible = new Rect();
        decorView.getWindowVisibleDisplayFrame(visible);
        int rootHeight = decorView.getRootView().getHeight();
        int hidden = rootHeight - visible.bottom;
        return hidden > rootHeight * 0.15f ? hidden : 0;
    }

    private static InputMethodManager inputMethodManager(Context context) {
        return (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
