package com.elvedor.android.usercenter.entity

/**
 * 提现费率
 */
data class WithdrawRate(
        var withdraw_rate: String?
)
