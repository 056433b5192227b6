/*
 * Lists two payment methods, each mapped to a request value.
 */
package com.elvedor.android.usercenter.api

enum class PayType {
    AliPay,
    WeChat
    ;

    fun apiParam(): String {
        return when (this) {
            AliPay -> ""
            WeChat -> ""
        }
    }
}
