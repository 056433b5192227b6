package com.elvedor.android.usercenter.entity

/**
 * 提现通知
 */
data class IncWithdrawNotification(
    var type: String?,//类型
    var remark: String?,//备注
    var amount: String?,//金额
    var status: String?,//状态
    var create_time: String?//创建时间
)
