package com.elvedor.android.usercenter.entity

/**
 * Description:功能设置应用推荐
 */
data class AppRecommendInfo(
        var recommend: String?
)
