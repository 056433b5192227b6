package com.elvedor.android.shop.entity

/**
 * @desc  商品分类信息数据
 */
data class CommodityItemCategory(
        var id: Int?,
        var name: String?
)
