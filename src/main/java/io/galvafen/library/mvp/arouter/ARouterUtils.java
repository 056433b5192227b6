package io.galvafen.library.mvp.arouter;

import android.app.Activity;
import android.os.Bundle;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.launcher.ARouter;

import io.galvafen.library.mvp.util.ActivityUtils;

/**
 * Static shortcuts for opening ARouter paths, optionally with extras, a request code and a transition.
 */
public final class ARouterUtils {

    /** Enter animation used by {@link #navigationWithDefaultAnim(String, int, Bundle)}. */
    private static final int DEFAULT_ENTER_ANIM = android.R.anim.slide_in_left;
    /** Exit animation used by {@link #navigationWithDefaultAnim(String, int, Bundle)}. */
    private static final int DEFAULT_EXIT_ANIM = android.R.anim.slide_out_right;

    private ARouterUtils() {
    }

    /**
     * Opens the path without extras, request code or custom transition.
     */
    public static void navigation(String path) {
        Activity activity = ActivityUtils.getTopActivity();
        Postcard postcard = ARouter.getInstance().build(path);
        if (activity != null) {
            postcard.navigation(activity);
        } else {
            postcard.navigation();
        }
    }

    /**
     * Opens the path with the given extras (may be null) and transition. A requestCode of zero or
     * more starts the target for a result from the top activity; a negative one starts it plainly.
     * Without a live activity the application context is used, and then neither the request code
     * nor the transition applies.
     */
    public static void navigation(String path, int requestCode, Bundle bundle, int enterAnim, int exitAnim) {
        Postcard postcard = ARouter.getInstance().build(path);
        if (bundle != null) {
            postcard.with(bundle);
        }
        postcard.withTransition(enterAnim, exitAnim);
        Activity activity = ActivityUtils.getTopActivity();
        if (activity == null) {
            postcard.navigation();
        } else if (requestCode < 0) {
            postcard.navigation(activity);
        } else {
            postcard.navigation(activity, requestCode);
        }
    }

    /**
     * Same as {@link #navigation(String, int, Bundle, int, int)} with the default slide transition.
     */
    public static void navigationWithDefaultAnim(String path, int requestCode, Bundle bundle) {
        navigation(path, requestCode, bundle, DEFAULT_ENTER_ANIM, DEFAULT_EXIT_ANIM);
    }
}
