/*
 * Supplies the base layer's settings through the ConfigModule hooks. applyOptions resolves the API
 * address, stores it back into AppEnv, and then hands it to the builder. priority reports
 * AppEnv.PRORITY_OF_BASE.
 */
package com.elvedor.android.commonres.app.configuration

import android.app.Application
import android.content.Context
import androidx.fragment.app.FragmentManager
import com.elvedor.android.commonres.app.AppEnv
import com.elvedor.android.commonres.app.AuthorizationInterceptor
import io.galvafen.library.mvp.ui.mvp.base.delegate.AppLifecycles
import io.galvafen.library.mvp.ui.mvp.di.module.GlobalConfigModule
import io.galvafen.library.mvp.ui.mvp.integration.ConfigModule

/**
 * The base layer's ConfigModule: the API address (the system property api.base.url overrides
 * AppEnv's), the token header on every request, and BaseAppLifecyclesImpl's start.
 */
class BaseConfiguration : ConfigModule {

    override fun applyOptions(context: Context, builder: GlobalConfigModule.Builder) {
        // Writing the result back into AppEnv.API_BASE_URL means later readers of that field see
        // the overriding value. When the property is unset, the current value is kept.
        AppEnv.API_BASE_URL = System.getProperty("api.base.url") ?: AppEnv.API_BASE_URL
        builder.baseurl(AppEnv.API_BASE_URL)
            .addInterceptor(AuthorizationInterceptor())
    }

    override fun injectAppLifecycle(context: Context, lifecycles: MutableList<AppLifecycles>) {
        lifecycles.add(BaseAppLifecyclesImpl())
    }

    /**
     * No activity or fragment callbacks are added here; both lists are left unchanged.
     */
    override fun injectActivityLifecycle(
        context: Context,
        lifecycles: MutableList<Application.ActivityLifecycleCallbacks>
    ) {
    }

    override fun injectFragmentLifecycle(
        context: Context,
        lifecycles: MutableList<FragmentManager.FragmentLifecycleCallbacks>
    ) {
    }

    override fun priority(): Int = AppEnv.PRORITY_OF_BASE
}
