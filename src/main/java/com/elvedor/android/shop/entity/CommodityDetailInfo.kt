package com.elvedor.android.shop.entity

/**
 * @desc  运营商商品详细信息数据
 */
data class CommodityDetailInfo(
        var id: Int?,
        var name: String?,
        var image: String?,
        var demonstration: String?,//展示动态图
        var category_id: String?,
        var desc: String?,
        var stock: Int?
)
