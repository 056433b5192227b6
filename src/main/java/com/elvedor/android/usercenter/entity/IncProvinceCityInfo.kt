package com.elvedor.android.usercenter.entity

/**
 *
 * 省份及其城市列表
 * provinceName:"" 省份名字
 * citys:[]        省份对应的城市列表
 *
 */
data class IncProvinceCityInfo(
        val provinceName: String,
        val citys: List<CityInfo>
)
