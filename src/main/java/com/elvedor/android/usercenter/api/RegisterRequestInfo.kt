/*
 * Models a registration request as serializable variants; each one supplies the form fields for
 * the registration API and a matching login request built from the same credentials.
 */
package com.elvedor.android.usercenter.api

import java.io.Serializable

import kotlin.collections.mapOf

sealed class RegisterRequestInfo : Serializable {

    data class mobile(val countryCode: String,
                      val number: String,
                      val password: String,
                      val mobileOTP: String) : RegisterRequestInfo() {
        override fun loginRequestInfo(): LoginRequestInfo {
            // The one-time code is left out, so the login uses only country code, number and
            // password.
            return LoginRequestInfo.Password(countryCode, number, password)
        }

        override fun apiParameters(): Map<String, String> {
            // The mobile field joins country code and number with no separator, e.g. "+1" and
            // "5550100" give "+15550100".
            return mapOf<String, String>(
                    "mobile" to (countryCode + number),
                    "password" to password,
                    "code" to mobileOTP
            )
        }
    }


    abstract fun loginRequestInfo(): LoginRequestInfo
    abstract fun apiParameters(): Map<String, String>
}
