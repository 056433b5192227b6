/*
 * Runs app-wide startup as an AppLifecycles delegate. attachBaseContext installs MultiDex before
 * anything else loads. onCreate first gives each non-main process its own WebView data directory
 * on Android 9 and later. It then does the remaining setup only in the main process: it registers
 * a foreground/background listener, picks the log priority from AppEnv.DEV_MODE, runs the library
 * initialisation in doAppInitial and finally starts NetworkManager.
 */
package com.elvedor.android.commonres.app.configuration

import android.app.Application
import android.content.Context
import android.os.Build
import android.webkit.WebView

import androidx.multidex.MultiDex

import cat.ereza.customactivityoncrash.CustomActivityOnCrash

import com.alibaba.android.arouter.launcher.ARouter
import com.elvedor.android.commonres.app.AppEnv
import com.elvedor.android.commonres.widget.loading.GLoadingDefaultAdapter
import com.elvedor.android.commonsdk.event.BusProvider
import com.elvedor.android.commonsdk.event.CommonBusEvent
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure

import io.galvafen.library.klog.KLog
import io.galvafen.library.mvp.ui.mvp.base.delegate.AppLifecycles
import io.galvafen.library.mvp.util.AppUtils
import io.galvafen.library.mvp.util.CBaseUtils
import io.library.android.loading.Gloading
import io.library.android.net.NetworkManager
import io.realm.Realm

class BaseAppLifecyclesImpl : AppLifecycles {

    override fun attachBaseContext(base: Context) {
        MultiDex.install(base)
    }

    override fun onCreate(application: Application) {

        // Android 9.0 后要解决webview重建导致数据目录冲突问题
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The process name becomes the WebView directory suffix, so each secondary process
            // gets a distinct directory, since Android 9 does not let several processes share one
            // WebView data directory.
            val processName = CBaseUtils.getCurProcessName(application)
            KLog.i("iQmi_Log", "processName is $processName")
            if (!CBaseUtils.isMainProcess(application)) {
                WebView.setDataDirectorySuffix(processName)
            }
        }

        // Skipping this block in other processes keeps routing, the database, analytics and the
        // status listener from being set up once per process.
        if (CBaseUtils.isMainProcess(application)) {
            registerActivityLifecycle(application)
            if (AppEnv.DEV_MODE) {
                KLog.setLogPriority(1)
            } else {
                KLog.setLogPriority(3)
            }
            doAppInitial(application)
            NetworkManager.getDefault().init(application)
        }
    }

    override fun onTerminate(application: Application) {
    }

    private fun registerActivityLifecycle(application: Application) {
        AppUtils.registerAppStatusChangedListener(
            "iFund",
            object : AppUtils.OnAppStatusChangedListener {
                override fun onForeground() {
                    KLog.d("iQmi_Log", "app comes to foreground")
                    // Only the move to the foreground is posted on the bus; going to the
                    // background is just logged.
                    BusProvider.getInstance().post(CommonBusEvent.AppComeForegroundEvent())
                }

                override fun onBackground() {
                    KLog.d("iQmi_Log", "app comes to background")
                }
            })
    }

    private fun doAppInitial(context: Application) {
        if (AppEnv.DEV_MODE) {
            // ARouter's log and debug modes have to be switched on before ARouter.init for them to
            // take effect.
            ARouter.openLog()
            ARouter.openDebug()
        }
        ARouter.init(context)

        // 初始化 Realm 数据库
        Realm.init(context)

        CustomActivityOnCrash.install(context)

        // 初始化 Umeng 友盟打点
        UMConfigure.init(context, AppEnv.UMENG_APP_KEY, AppEnv.APP_FLAVOR, 1, null)
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO)
        UMConfigure.setLogEnabled(AppEnv.DEV_MODE)

        Gloading.debug(AppEnv.DEV_MODE)
        Gloading.initDefault(GLoadingDefaultAdapter())
    }

}
