/*
 * Answers first-launch questions from flags and the last recorded version code in Config. Each
 * flag reads as true until something stores false.
 */
package com.elvedor.android.commonres.app

import io.galvafen.library.mvp.Config
import io.galvafen.library.mvp.util.AppUtils

object AppFormStorage {
    fun shouldShowWelcomePage(): kotlin.Boolean {
        return isFirstLaunchAfterDownload()
    }

    fun showIfAfterInstalled(): Boolean {
        return Config.getBoolean(AppConstants.CONFIG_LAUNCH_AFTER_INSTALLED, true)
    }

    fun isFirstLaunchAfterDownload(): Boolean {
        return Config.getBoolean(AppConstants.CONFIG_LAUNCH_AFTER_DOWNLOAD, true)
    }

    /**
     * The stored code is read before it is overwritten, so the comparison still uses the previous
     * value. For example, current 12 against stored "9" gives true, and a second call then sees
     * "12" and gives false. A stored value that fails to parse gives false.
     */
    fun isFirstLaunchAfterUpgrade(changeLocalPreference: Boolean): Boolean {
        val currentVersionCode = AppUtils.getAppVersionCode()
        val lastVersionCode =
            Config.getString(AppConstants.LAST_APP_VERSION_CODE, "0")

        if (changeLocalPreference) {
            Config.putString(
                AppConstants.LAST_APP_VERSION_CODE,
                currentVersionCode.toString() + ""
            )
        }

        try {
            return currentVersionCode > Integer.parseInt(lastVersionCode)
        } catch (ex: NumberFormatException) {
        }

        return false
    }
}
