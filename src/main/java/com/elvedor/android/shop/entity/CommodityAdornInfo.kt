package com.elvedor.android.shop.entity

/**
 * @desc  商品使用信息
 */
data class CommodityAdornInfo(
        var adorn_id: Int?,
        var is_adorn: Int?,
        var expire_time: Long?
)
