package com.elvedor.android.shop.entity

/**
 * @desc 运营商商品数据条目
 */
data class CommodityItem(
        var id: Int?,
        var name: String?,// 名称
        var image: String?,// 图标
        var expire_time:String?//商品有效期
)
