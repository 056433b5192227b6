package com.elvedor.android.shop.entity

/**
 * @desc  商品详细响应数据
 */
data class CommodityDetailResponse(
        var product: CommodityDetailInfo?,
        var price_list: List<CommodityPriceItem>? // 有效购买期限表
)
