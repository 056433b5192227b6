/*
 * Pairs an optional chat bubble product with an optional expiry time.
 */
package com.elvedor.android.commonres

data class ApiChatBubbleData(
        var expire_time: Long?,
        var product: IspChatBubbleData?
)
