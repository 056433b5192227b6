package com.elvedor.android.usercenter.entity

/**
 * Description:功能设置丢失手机
 */
data class AppLoseMobileInfo(
        var lose: String?
)
