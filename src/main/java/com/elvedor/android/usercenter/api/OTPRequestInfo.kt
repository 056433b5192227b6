/*
 * Describes each purpose for which a one-time code can be requested, with one data class per
 * purpose. Every variant holds a country code and a local number and builds the same two-field
 * parameter map. The variants differ only in the "type" string, which tells the server why the
 * code is wanted. The Login variant shares type 2 with LoginRequestInfo.SMS, which later submits
 * the received code.
 */
package com.elvedor.android.usercenter.api

sealed class OTPRequestInfo {
    // requested with full country code
    abstract fun apiParameters(): Map<String, String>

    /**
     * 1 注册
     * 2 登录
     * 3 忘记登录密码
     * 4 修改登录密码
     * 5 修改支付密码
     * 6 修改手机号(输入旧手机号)
     * 7 修改手机号(输入新手机号)
     */
    data class Register(val countryCode: String, val number: String) : OTPRequestInfo() {
        // Concatenation adds no separator or plus sign, so "+44" and "7700900123" send
        // "+447700900123", and any prefix has to be inside countryCode itself.
        override fun apiParameters(): Map<String, String> {
            return mapOf(
                "type" to "1",
                "mobile" to countryCode + number
            )
        }
    }

    data class Login(val countryCode: String, val number: String) : OTPRequestInfo() {
        override fun apiParameters(): Map<String, String> {
            return mapOf(
                "type" to "2",
                "mobile" to countryCode + number
            )
        }
    }

    data class ForgetPassword(val countryCode: String, val number: String) : OTPRequestInfo() {
        override fun apiParameters(): Map<String, String> {
            return mapOf(
                "type" to "3",
                "mobile" to countryCode + number
            )
        }
    }

    data class ModifyLoginPassword(val countryCode: String, val number: String) : OTPRequestInfo() {
        override fun apiParameters(): Map<String, String> {
            return mapOf(
                "type" to "4",
                "mobile" to countryCode + number
            )
        }
    }

    data class ModifyPayPassword(val countryCode: String, val number: String) : OTPRequestInfo() {
        override fun apiParameters(): Map<String, String> {
            return mapOf(
                "type" to "5",
                "mobile" to countryCode + number
            )
        }
    }

    /**
     * OldModifyPhone and NewModifyPhone have identical fields and differ only in type 6 versus 7,
     * so the class chosen decides which number is being verified.
     */
    data class OldModifyPhone(val countryCode: String, val number: String) : OTPRequestInfo() {
        override fun apiParameters(): Map<String, String> {
            return mapOf(
                "type" to "6",
                "mobile" to countryCode + number
            )
        }
    }

    data class NewModifyPhone(val countryCode: String, val number: String) : OTPRequestInfo() {
        override fun apiParameters(): Map<String, String> {
            return mapOf(
                "type" to "7",
                "mobile" to countryCode + number
            )
        }
    }
}
