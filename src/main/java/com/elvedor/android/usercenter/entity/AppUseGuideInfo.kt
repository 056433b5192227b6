/*
 * Holds a guide's time value and its image items, both nullable.
 */
package com.elvedor.android.usercenter.entity

data class AppUseGuideInfo(
        var time: Int?,
        var list: List<AppUseGuideItem>?
)
