package com.elvedor.android.usercenter.entity

/**
 * 钱包流水
 */
data class WalletRecord(
    var type: Int?,//类型
    var name: String?,//名称
    var remark: String?,//备注
    var create_time: String?//创建时间
)
