/*
 * Holds one entry's price, time and member role fields plus a nested CoreUserInfo.
 */
package com.elvedor.android.im.entity

import com.elvedor.android.commonres.entity.CoreUserInfo

data class IMRPRecord(var price:String? ,var create_time:String?, var member_name: String?, var rank: String?,var is_owner:Int? , var is_admin:Int?, var user: CoreUserInfo?)
