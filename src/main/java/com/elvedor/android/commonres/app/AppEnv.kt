package com.elvedor.android.commonres.app

import io.galvafen.library.klog.KLog

object AppEnv {
    @JvmField
    var versionInfo: String = ""

    @JvmField
    var UMENG_APP_KEY: String = ""

    @JvmField
    var API_BASE_URL: String = "http://my.example/api"

    @JvmField
    var DEV_MODE: Boolean = true

    @JvmField
    var DATA_PATH: String = "QiMi"
    @JvmField
    var APP_FLAVOR = ""

    // 基础层初始化优先级
    const val PRORITY_OF_BASE = 10

    // 应用层初始化优先级
    const val PRORITY_OF_APP = 1

    const val USER_SCHEME_URL = "http://qm.example/index/index/index.html"

    // 用户协议
    const val ORG_SERVICE_DISCLAIMER_URL =
        "http://qm.example/index/system/protocol.html"

    /**
     * Logs every setting except APP_FLAVOR and the priority constants.
     */
    @JvmStatic
    fun printEnv() {
        KLog.i(AppConstants.LOG_TAG, "==================")
        KLog.i(AppConstants.LOG_TAG, "versionInfo : $versionInfo ")
        KLog.i(AppConstants.LOG_TAG, "API_BASE_URL : $API_BASE_URL ")
        KLog.i(AppConstants.LOG_TAG, "DEV_MODE : $DEV_MODE ")
        KLog.i(AppConstants.LOG_TAG, "DATA_PATH : $DATA_PATH ")
        KLog.i(AppConstants.LOG_TAG, "USER_SCHEME_URL : ${USER_SCHEME_URL} ")
        KLog.i(AppConstants.LOG_TAG, "ORG_SERVICE_DISCLAIMER_URL : ${ORG_SERVICE_DISCLAIMER_URL} ")
        KLog.i(AppConstants.LOG_TAG, "UMENG_APP_KEY : ${UMENG_APP_KEY} ")

        KLog.i(AppConstants.LOG_TAG, "==================")
    }
}
