package com.elvedor.android.usercenter.entity

/**
 * Description:关于我们
 */
data class AboutUsInfo(
        var name: String?,
        var version: String?,
        var image: String?,
        var content: String?
)
