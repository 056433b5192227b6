package com.elvedor.android.usercenter.entity

/**
 * 钱包余额
 */
data class WalletRemain(
        var money: String?,//余额
        var withdraw: String?//可提现
)
