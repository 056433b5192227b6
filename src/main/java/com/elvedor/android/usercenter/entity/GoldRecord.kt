package com.elvedor.android.usercenter.entity

/**
 * Description:金币流水
 */
data class GoldRecord(
        var type: Int?,
        var name: String?,
        var remark: String?,
        var create_time: String?
)
