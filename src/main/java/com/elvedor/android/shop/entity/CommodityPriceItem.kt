package com.elvedor.android.shop.entity

/**
 * @desc  商品有效期购买价格信息
 */
data class CommodityPriceItem(
        var day: String?,
        var price: String?
)
