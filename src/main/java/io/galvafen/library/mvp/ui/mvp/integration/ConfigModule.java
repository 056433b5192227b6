package io.galvafen.library.mvp.ui.mvp.integration;

import android.app.Application;
import android.content.Context;

import androidx.fragment.app.FragmentManager;

import io.galvafen.library.mvp.ui.mvp.base.delegate.AppLifecycles;
import io.galvafen.library.mvp.ui.mvp.di.module.GlobalConfigModule;

import java.util.List;

/**
 * A module's contribution to the app's start: global options and lifecycle callbacks. Modules are
 * declared as manifest meta-data with the value "ConfigModule" and read by {@link ManifestParser}.
 */
public interface ConfigModule {
    void applyOptions(Context context, GlobalConfigModule.Builder builder);

    void injectAppLifecycle(Context context, List<AppLifecycles> lifecycles);

    void injectActivityLifecycle(Context context, List<Application.ActivityLifecycleCallbacks> lifecycles);

    void injectFragmentLifecycle(Context context, List<FragmentManager.FragmentLifecycleCallbacks> lifecycles);

    /** Higher runs first. */
    int priority();
}
