/*
 * Pairs an optional avatar box product with an optional expiry time.
 */
package com.elvedor.android.commonres

data class ApiAvatarBoxData(
        var expire_time: Long?,
        var product: IspAvatarBoxData?
)
