package io.galvafen.library.mvp.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Handler bound to the main looper, shared app-wide, for posting work to the UI thread.
 */
public final class MainLooper extends Handler {

    private static final MainLooper INSTANCE = new MainLooper();

    private MainLooper() {
        super(Looper.getMainLooper());
    }

    public static MainLooper getInstance() {
        return INSTANCE;
    }

    /** Runs {@code runnable} at once when called on the main thread, otherwise posts it there. */
    public static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            INSTANCE.post(runnable);
        }
    }
}
