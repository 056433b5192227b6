/*
 * Pairs an optional colorful nick product with an optional expiry time.
 */
package com.elvedor.android.commonres

data class ApiColorfulNickData(
        var expire_time: Long?,
        var product: IspColorfulNickData?
)
