/*
 * Keeps the signed-in account's token, mobile number and user info in Config, so they survive
 * process restarts. Each getter reads and parses the stored value on every access, and each setter
 * writes the serialized value or removes the key when given null. As a result, the in-memory
 * backing field is written but never read back. clear() wipes the token and user info and the web
 * storage.
 */
package com.elvedor.android.commonres.app

import com.elvedor.android.commonres.entity.IncUserInfo
import com.elvedor.android.commonres.entity.Token
import com.elvedor.android.commonres.helper.WebCacheHelper
import io.galvafen.library.mvp.Config
import io.galvafen.library.mvp.util.GsonUtils
import io.galvafen.library.mvp.util.StringUtils

object AppAccount {
    var loginToken: Token? = null
        get() {
            // Because the value is parsed on every read, frequent callers pay a JSON decode each
            // time.
            val tokenJson = Config.getString(AppConstants.config_Token)

            if (StringUtils.isNotEmpty(tokenJson)) {
                return GsonUtils.fromJson(tokenJson, Token::class.java)
            }

            return null
        }
        set(value) {
            field = value

            if (value != null) {
                Config.putString(AppConstants.config_Token, GsonUtils.toJson(value))
                return
            }

            Config.remove(AppConstants.config_Token)
        }

    var loginMobileNumber: String? = null
        get() {
            // Unlike the other getters, this returns Config's value with no emptiness check.
            return Config.getString(AppConstants.config_loginMobile)
        }
        set(value) {
            field = value

            if (value != null) {
                Config.putString(AppConstants.config_loginMobile, value)
                return
            }

            Config.remove(AppConstants.config_loginMobile)
        }

    var incUserInfo: IncUserInfo? = null
        get() {
            val userJson = Config.getString(AppConstants.config_loginUser)

            if (StringUtils.isNotEmpty(userJson)) {
                return GsonUtils.fromJson(userJson, IncUserInfo::class.java)
            }
            return null
        }
        set(value) {
            field = value

            if (value != null) {
                Config.putString(AppConstants.config_loginUser, GsonUtils.toJson(value))
                return
            }

            Config.remove(AppConstants.config_loginUser)
        }

    fun clearLoginToken() {
        loginToken = null
    }

    /**
     * Both the user info and a non-null token string are required, so a stored token alone is not
     * enough.
     */
    fun isAuthenticated(): Boolean {
        return incUserInfo != null && loginToken?.token != null
    }

    /**
     * loginMobileNumber is left in place, so the last mobile number outlives a logout.
     */
    fun clear() {
        clearLoginToken()
        incUserInfo = null

        //删除Web相关的本地数据
        WebCacheHelper.clearWebStorageAndCookie()
    }
}
