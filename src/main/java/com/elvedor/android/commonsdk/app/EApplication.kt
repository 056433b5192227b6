package com.elvedor.android.commonsdk.app

import android.app.Application
import android.content.Context
import com.alibaba.android.arouter.core.LogisticsCenter
import io.galvafen.library.mvp.ui.mvp.base.App
import io.galvafen.library.mvp.ui.mvp.base.delegate.AppDelegate
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent

/**
 * The app's Application. The ConfigModules named in the manifest's meta-data run through the
 * framework's AppDelegate, which builds the AppComponent and calls each module's AppLifecycles.
 */
class EApplication : Application(), App {

    private lateinit var appDelegate: AppDelegate

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        appDelegate = AppDelegate(base)
        appDelegate.attachBaseContext(base)
    }

    override fun onCreate() {
        super.onCreate()
        application = this
        registerRouteTables()
        appDelegate.onCreate(this)
    }

    override fun onTerminate() {
        super.onTerminate()
        appDelegate.onTerminate(this)
    }

    override fun getAppComponent(): AppComponent = appDelegate.appComponent

    /**
     * Hands ARouter the route tables that arouter-compiler generated, before ARouter.init. On a
     * device ARouter would find them by scanning the dex files; this build has none, so the tables
     * are registered by name, as the arouter-register build plugin does.
     */
    private fun registerRouteTables() {
        val register = LogisticsCenter::class.java.getDeclaredMethod("register", String::class.java)
        register.isAccessible = true
        for (module in ROUTE_MODULES) {
            for (table in ROUTE_TABLES) {
                val className = "com.alibaba.android.arouter.routes.ARouter$$$table$$$module"
                if (runCatching { Class.forName(className) }.isSuccess) {
                    register.invoke(null, className)
                }
            }
        }
    }

    companion object {
        private val ROUTE_MODULES = listOf("arouterapi", "app")
        private val ROUTE_TABLES = listOf("Root", "Providers", "Interceptors")

        lateinit var application: EApplication
    }
}
