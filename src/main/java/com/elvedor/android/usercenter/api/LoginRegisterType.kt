/*
 * Lists the two ways to log in or register: Password and SMS.
 */
package com.elvedor.android.usercenter.api

import java.io.Serializable

enum class LoginRegisterType: Serializable {
    Password, SMS
}
