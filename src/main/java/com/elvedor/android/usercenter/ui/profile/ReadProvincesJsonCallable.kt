/*
 * Reads the app's provinces.json asset into a single string each time call() runs.
 */
package com.elvedor.android.usercenter.ui.profile

import io.galvafen.library.mvp.util.AppUtils
import io.galvafen.library.mvp.util.FileUtils

import java.util.concurrent.Callable

object ReadProvincesJsonCallable : Callable<String> {
    override fun call() = FileUtils.getAssetsToString(AppUtils.getApp(), "provinces.json")
}
