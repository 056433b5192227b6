/*
 * Starts IM SDK setup when the application is created. The attach and terminate hooks do nothing.
 */
package com.elvedor.android.im.app

import android.app.Application
import android.content.Context
import com.elvedor.android.im.IMInitialHelper
import io.galvafen.library.mvp.ui.mvp.base.delegate.AppLifecycles

class IMAppLifecyclesImple : AppLifecycles {

    override fun attachBaseContext(base: Context) {
    }

    override fun onCreate(application: Application) {
        // The Application is passed straight to the IM initializer.
        IMInitialHelper.initEaseIM(application)
    }

    override fun onTerminate(application: Application) {
    }

}
