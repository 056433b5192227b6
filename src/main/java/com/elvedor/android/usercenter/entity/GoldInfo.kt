/*
 * A gold entry with nullable id, name, price text and product_id.
 */
package com.elvedor.android.usercenter.entity

data class GoldInfo(
        var id: Int?,
        var name: String?,
        var price: String?,
        var product_id: String?
)
