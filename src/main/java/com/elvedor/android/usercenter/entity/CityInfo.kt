package com.elvedor.android.usercenter.entity

/**
 * Description:位置信息实体
 */
data class CityInfo(val citysName: String)
