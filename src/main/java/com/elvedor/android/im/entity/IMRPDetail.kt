/*
 * Nullable data holder mixing Int counts and flags with amounts kept as Strings.
 */
package com.elvedor.android.im.entity

data class IMRPDetail(var red_sum:Int? ,var red_price_sum:String? ,var rob_price:String? ,var rob_finish_time:Int? , var surplus_red:Int?,var is_expire:Int? , var expire_surplus_red:Int?, var expire_surplus_price:String?)
