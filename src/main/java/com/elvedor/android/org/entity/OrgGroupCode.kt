package com.elvedor.android.org.entity

/**
 * 群标识
 */
data class OrgGroupCode(


        var code: String?

)
