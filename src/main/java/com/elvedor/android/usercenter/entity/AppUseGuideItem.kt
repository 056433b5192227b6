/*
 * One guide entry with a nullable image; listPNGs skips empty ones.
 */
package com.elvedor.android.usercenter.entity

data class AppUseGuideItem(
        var image: String?
)
