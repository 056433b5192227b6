package com.elvedor.android.shop.entity

/**
 * <p>Description  : com.elvedor.android.shop.entity.IspCommodityNotification.</p>
 */
data class IspCommodityNotification(var create_time: String?,
                                    var product: CommodityItem?,
                                    var postil: String?,
                                    var type: Int?)
