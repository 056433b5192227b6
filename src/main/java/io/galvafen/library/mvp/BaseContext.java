package io.galvafen.library.mvp;

import android.content.Context;

import io.galvafen.library.mvp.util.AppUtils;

/**
 * The application context, for code that has no context of its own.
 */
public final class BaseContext {
    private BaseContext() {
    }

    public static Context getInstance() {
        return AppUtils.getApp();
    }
}
