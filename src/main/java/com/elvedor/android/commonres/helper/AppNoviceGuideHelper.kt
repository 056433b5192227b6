package com.elvedor.android.commonres.helper

import com.elvedor.android.commonres.entity.AppNoviceGuideConfig
import io.galvafen.library.mvp.Config
import io.galvafen.library.mvp.util.GsonUtils

/**
 * Keeps which novice guides have been shown, as JSON in Config, so each guide shows once.
 */
object AppNoviceGuideHelper {
    private const val CONFIG_APP_NOVICE_GUIDE = "config_app_novice_guide"

    /**
     * Property form of getAppNoviceGuideConfig(), which some callers read instead.
     */
    val appNoviceGuideConfig: AppNoviceGuideConfig
        @JvmName("appNoviceGuideConfig") get() = getAppNoviceGuideConfig()

    /**
     * A new object read from Config each time (all flags false when nothing is stored); changes
     * persist only through updateAppNoviceGuideConfig.
     */
    fun getAppNoviceGuideConfig(): AppNoviceGuideConfig {
        return GsonUtils.fromJson(Config.getString(CONFIG_APP_NOVICE_GUIDE), AppNoviceGuideConfig::class.java)
            ?: AppNoviceGuideConfig()
    }

    fun updateAppNoviceGuideConfig(config: AppNoviceGuideConfig) {
        Config.putString(CONFIG_APP_NOVICE_GUIDE, GsonUtils.toJson(config))
    }
}
