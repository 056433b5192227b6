/*
 * Plugs the IM module into the app framework. It adds only one app lifecycle hook, which starts IM
 * setup. The activity, fragment and global options are left unchanged.
 */
package com.elvedor.android.im.app

import android.app.Application
import android.content.Context
import androidx.fragment.app.FragmentManager
import io.galvafen.library.mvp.ui.mvp.base.delegate.AppLifecycles
import io.galvafen.library.mvp.ui.mvp.di.module.GlobalConfigModule
import io.galvafen.library.mvp.ui.mvp.integration.ConfigModule

class IMConfiguration : ConfigModule {

    override fun injectAppLifecycle(context: Context, lifecycles: MutableList<AppLifecycles>) {
        // Appends a new instance to the list the framework supplies, so IM initialization runs
        // from that lifecycle's onCreate.
        lifecycles.add(IMAppLifecyclesImple())
    }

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

    override fun applyOptions(context: Context, builder: GlobalConfigModule.Builder) {
    }

    override fun priority(): Int {
        // A fixed value of 10. The framework decides how this orders the module against other
        // ConfigModules.
        return 10
    }

}
