/*
 * Pairs a colorful nick string with an expire time, both nullable.
 */
package com.elvedor.android.commonres

data class IspColorfulNickData(var colorful_nick: String?,
                               var expire_time: Long?)
