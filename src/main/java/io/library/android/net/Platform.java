package io.library.android.net;

import android.os.Handler;
import android.os.Looper;

/**
 * Thread dispatcher for network observers: every task is posted to the main thread.
 */
public class Platform {

    private static volatile Platform platform;

    private final Handler mainHandler;

    private Platform() {
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Returns the process-wide instance, created on first use.
     */
    public static Platform get() {
        if (platform == null) {
            synchronized (Platform.class) {
                if (platform == null) {
                    platform = new Platform();
                }
            }
        }
        return platform;
    }

    /**
     * Posts the task to the main looper; it runs later even when called from the main thread.
     */
    public void execute(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
