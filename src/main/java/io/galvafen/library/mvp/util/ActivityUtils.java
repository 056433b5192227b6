package io.galvafen.library.mvp.util;

import android.app.Activity;
import android.content.Intent;

/**
 * Looks up the app's top activity and starts activities from it.
 */
public final class ActivityUtils {

    private ActivityUtils() {
    }

    /** Simple class name of the top live activity, "" if there is none. */
    public static String getCurrentActivityName() {
        Activity top = AppUtils.getTopActivityOrNull();
        return top == null ? "" : top.getClass().getSimpleName();
    }

    /** The top live activity, or null if the app has none. */
    public static Activity getTopActivity() {
        return AppUtils.getTopActivityOrNull();
    }

    /**
     * Starts {@code intent} from the top activity, or from the application context with
     * FLAG_ACTIVITY_NEW_TASK when there is no activity. ActivityNotFoundException is not caught.
     */
    public static void startActivity(Intent intent) {
        Activity top = AppUtils.getTopActivityOrNull();
        if (top != null && !top.isFinishing()) {
            top.startActivity(intent);
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppUtils.getApp().startActivity(intent);
    }
}
