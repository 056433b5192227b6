/*
 * Reaches the AppComponent through the Application object, which must implement App, and finds the
 * name of the running process so the main process can be told apart from others.
 */
package io.galvafen.library.mvp.util;

import android.app.ActivityManager;
import android.content.Context;

import io.galvafen.library.mvp.ui.mvp.base.App;
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent;

/**
 * Access to the AppComponent and the current process.
 */
public final class CBaseUtils {
    private CBaseUtils() {
    }

    public static AppComponent obtainAppComponentFromContext(Context context) {
        Context app = context.getApplicationContext();
        if (!(app instanceof App)) {
            throw new IllegalStateException("Application does not implement App: " + app);
        }
        return ((App) app).getAppComponent();
    }

    public static String getCurProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Looks for the running-process entry whose pid matches this one; if the list is
        // unavailable or has no match, the manifest's process name is used instead.
        if (manager != null && manager.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        return context.getApplicationInfo().processName;
    }

    public static boolean isMainProcess(Context context) {
        // True only when the process name equals the package name exactly.
        return context.getPackageName().equals(getCurProcessName(context));
    }
}
