package com.elvedor.android.usercenter.entity

/**
 * 退款通知
 */
data class IncRefundNotification(
    var remark: String?,
    var create_time: String?//创建时间
)
