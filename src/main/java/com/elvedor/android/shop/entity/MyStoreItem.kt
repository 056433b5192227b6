package com.elvedor.android.shop.entity

/**
 * <p>Description  : com.elvedor.android.shop.entity.MyStoreItem.</p>
 */
data class MyStoreItem(var expire_time: String?, var product: CommodityItem?)
