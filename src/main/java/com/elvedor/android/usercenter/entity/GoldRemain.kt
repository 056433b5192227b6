package com.elvedor.android.usercenter.entity

/**
 * Description:剩余金币
 */
data class GoldRemain(
        var gold: Int?
)
