/*
 * Shows short toasts through the application context, routed through MainLooper.runOnUiThread so
 * the toast is always made on the main thread.
 */
package io.galvafen.library.mvp.util;

import android.widget.Toast;

import androidx.annotation.StringRes;

/**
 * Shows short toasts from any thread; null or empty messages are ignored.
 */
public final class ToastHelper {

    private ToastHelper() {
    }

    public static void toastMessage(final String message) {
        if (message == null || message.isEmpty()) {
            return;
        }
        MainLooper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AppUtils.getApp(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void toastMessage(@StringRes int messageId) {
        // The id is resolved first, so an empty string resource is dropped by the same check.
        toastMessage(AppUtils.getApp().getString(messageId));
    }
}
