package com.elvedor.android.im.entity

import com.google.gson.annotations.SerializedName

/**
 * 组织状态信息
 */
data class OrgStatus(
        //是否为冻结状态：
        var is_frost:Int?,
        //警告内容
        @SerializedName("postil")
        var warning_content:String?,
        @SerializedName("postil_freeze")
        //冻结原因
        var freeze_content:String?,
        var is_mutable: Int?,
        var is_shutup: Int?,
        var report_id: String?,
        val fine_cash: String?
)
