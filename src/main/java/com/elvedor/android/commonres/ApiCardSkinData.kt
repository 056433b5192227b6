/*
 * Pairs an optional card skin product with an optional expiry time.
 */
package com.elvedor.android.commonres

data class ApiCardSkinData(
        var expire_time: Long?,
        var product: IspCardSkinData?
)
