/*
 * Models the two ways to log in, password and one-time SMS code, as a serializable sealed
 * hierarchy. Each variant reports its LoginRegisterType, builds the form map for the login call,
 * and gives the mobile number. The "type" value, 1 for password and 2 for SMS, is what tells the
 * two requests apart in the map.
 */
package com.elvedor.android.usercenter.api

import java.io.Serializable

sealed class LoginRequestInfo(
) : Serializable {

    abstract fun transferLoginType(): LoginRegisterType

    abstract fun apiParameters(): Map<String, String>

    abstract fun loginMobileNumber(): String


    data class Password(
        val countryCode: String,
        val number: String,
        val password: String,
    ) : LoginRequestInfo() {
        override fun transferLoginType(): LoginRegisterType = LoginRegisterType.Password

        /**
         * The mobile field joins country code and number with no separator, so "+1" and "5551234"
         * are sent as "+15551234", the same string loginMobileNumber returns.
         */
        override fun apiParameters(): Map<String, String> {
            return mapOf(
                "type" to "1",
                "mobile" to countryCode + number,
                "password" to password,
            )
        }

        override fun loginMobileNumber(): String {
            return countryCode + number
        }
    }

    data class SMS(
        val countryCode: String,
        val number: String,
        val mobileOTP: String,
    ) : LoginRequestInfo() {
        override fun transferLoginType(): LoginRegisterType = LoginRegisterType.SMS

        override fun apiParameters(): Map<String, String> {
            return mapOf(
                "type" to "2",
                "mobile" to countryCode + number,
                "code" to mobileOTP
            )
        }

        override fun loginMobileNumber(): String {
            return countryCode + number
        }

    }
}
