package com.elvedor.android.usercenter.entity

/**
 * 转账账户信息
 */
data class TransferAccountInfo(
        var ali_account: String?,//支付宝账户信息
        var wx_account: String?//微信账户信息
)
