package com.elvedor.android.usercenter.entity

/**
 * 是否喜欢对方及对方的联系方式
 */
data class LikeSomebodyStatusInfo(
        var is_like: Int?,//是否喜欢对方
        var we_chat: String?,//微信号
        var qq: String?//qq号
)
