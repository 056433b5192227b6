/*
 * Lists the payment methods and maps each one to the string it sends as an API parameter.
 */
package com.elvedor.android.commonres.app.service

enum class AppPayType {
    Wallet,
    AliPay,
    WeChat;


    fun apiParam(): String {
        return when (this) {
            Wallet -> {
                ""
            }
            AliPay -> {
                ""
            }
            WeChat -> {
                ""
            }
        }
    }

}
