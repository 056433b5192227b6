package com.elvedor.android.usercenter.entity

/**
 * 如何使用的子选项列表对象
 */
data class UsageHelperListItem(
    var content: String?//子选项内容
)
