package io.galvafen.library.mvp.util;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Holds the Application and tracks live activities and foreground state through lifecycle callbacks.
 */
public final class AppUtils {

    /** Called when the app as a whole moves between foreground and background. */
    public interface OnAppStatusChangedListener {
        void onForeground();

        void onBackground();
    }

    private static Application sApp;
    /** Live activities, the most recently created/started/resumed one last. */
    private static final LinkedList<Activity> sActivityStack = new LinkedList<>();
    private static final Map<Object, OnAppStatusChangedListener> sStatusListeners = new LinkedHashMap<>();
    /** Activities between onStart and onStop, not counting stops caused by a configuration change. */
    private static int sStartedCount = 0;
    /** Negative while activities stopped for a configuration change have not restarted yet. */
    private static int sConfigChangeCount = 0;

    private AppUtils() {
    }

    /**
     * Stores the application and starts tracking its activities. Calling it again with the same
     * application has no effect; a new application (a new process) starts the tracking afresh.
     */
    public static synchronized void init(Application app) {
        if (app == null || app == sApp) {
            return;
        }
        sApp = app;
        sActivityStack.clear();
        sStartedCount = 0;
        sConfigChangeCount = 0;
        app.registerActivityLifecycleCallbacks(new LifecycleCallbacks());
    }

    /**
     * The application given to {@link #init(Application)}.
     *
     * @throws IllegalStateException if init has not been called yet
     */
    public static Application getApp() {
        if (sApp == null) {
            throw new IllegalStateException("AppUtils.init(Application) has not been called");
        }
        return sApp;
    }

    /** True while at least one activity of the app is started (visible). */
    public static boolean isAppForeground() {
        return sStartedCount > 0;
    }

    /** versionName from the package manager, "" if it cannot be read. */
    public static String getAppVersionName() {
        PackageInfo info = getPackageInfo();
        if (info == null || info.versionName == null) {
            return "";
        }
        return info.versionName;
    }

    /** versionCode from the package manager, -1 if it cannot be read. */
    @SuppressWarnings("deprecation")
    public static int getAppVersionCode() {
        PackageInfo info = getPackageInfo();
        if (info == null) {
            return -1;
        }
        if (Build.VERSION.SDK_INT >= 28) {
            return (int) info.getLongVersionCode();
        }
        return info.versionCode;
    }

    /**
     * Registers a listener under {@code key}; a later registration with the same key replaces it.
     */
    public static void registerAppStatusChangedListener(Object key, OnAppStatusChangedListener listener) {
        if (key == null || listener == null) {
            return;
        }
        synchronized (sStatusListeners) {
            sStatusListeners.put(key, listener);
        }
    }

    /**
     * The top live activity that is not finishing (or the top one if all are finishing), null if
     * there is none.
     */
    static Activity getTopActivityOrNull() {
        synchronized (sActivityStack) {
            for (int i = sActivityStack.size() - 1; i >= 0; i--) {
                Activity activity = sActivityStack.get(i);
                if (!activity.isFinishing()) {
                    return activity;
                }
            }
            return sActivityStack.isEmpty() ? null : sActivityStack.getLast();
        }
    }

    private static PackageInfo getPackageInfo() {
        try {
            Application app = getApp();
            return app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException | IllegalStateException e) {
            return null;
        }
    }

    private static void moveToTop(Activity activity) {
        synchronized (sActivityStack) {
            sActivityStack.remove(activity);
            sActivityStack.addLast(activity);
        }
    }

    private static void notifyStatusChanged(boolean foreground) {
        List<OnAppStatusChangedListener> listeners;
        synchronized (sStatusListeners) {
            listeners = new ArrayList<>(sStatusListeners.values());
        }
        for (OnAppStatusChangedListener listener : listeners) {
            if (foreground) {
                listener.onForeground();
            } else {
                listener.onBackground();
            }
        }
    }

    private static final class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            moveToTop(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            moveToTop(activity);
            if (sConfigChangeCount < 0) {
                // The restart that follows a configuration change is not a foreground change.
                sConfigChangeCount++;
                return;
            }
            sStartedCount++;
            if (sStartedCount == 1) {
                notifyStatusChanged(true);
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            moveToTop(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (activity.isChangingConfigurations()) {
                sConfigChangeCount--;
                return;
            }
            if (sStartedCount <= 0) {
                return;
            }
            sStartedCount--;
            if (sStartedCount == 0) {
                notifyStatusChanged(false);
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            synchronized (sActivityStack) {
                sActivityStack.remove(activity);
            }
        }
    }
}
