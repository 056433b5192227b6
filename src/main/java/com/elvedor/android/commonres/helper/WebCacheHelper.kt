/*
 * Clears WebView storage through WebUICacheHelper, then removes all cookies, using the application
 * from AppUtils.getApp().
 */
package com.elvedor.android.commonres.helper

import android.webkit.CookieManager
import android.webkit.CookieSyncManager

import io.galvafen.library.dswebview.WebUICacheHelper
import io.galvafen.library.mvp.util.AppUtils

import kotlin.jvm.JvmStatic

object WebCacheHelper {


    @JvmStatic
    fun clearWebStorageAndCookie() {
        WebUICacheHelper.clearWebKitCache(AppUtils.getApp())
        clearCookie()
    }

    /**
     * createInstance runs first so that sync() can push the removals. Cookies stay accepted
     * afterwards.
     */
    private fun clearCookie() {
        val syncManager = CookieSyncManager.createInstance(AppUtils.getApp())
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        cookieManager.removeSessionCookie()
        cookieManager.removeAllCookie()
        syncManager.sync()
    }
}
