package com.elvedor.android.usercenter.entity

/**
 * 如何使用的列表
 */
data class UsageHelperList(
    var id: String?,//类别id
    var name: String?//类别名
)
