/*
 * Chooses how an API request authenticates and builds the matching AccessHeader. getAPITokenType
 * turns a type name, such as the per-request header read by AuthorizationInterceptor, back into a
 * constant. headers then fills accept, client name and version, and the token for the chosen type,
 * reading the stored token from AppAccount.
 */
package com.elvedor.android.commonres.app

import com.elvedor.android.commonres.entity.Token
import io.galvafen.library.mvp.util.AppUtils

enum class APITokenType{
    // 优先使用登录用户的 token 访问 API
    loginTokenPreferred,
    // 以访客身份访问 API（当前不带 token）
    anonymousTokenPreferred,
    // 不需要使用 token 访问
    noTokenNeeded;

    companion object {
        /**
         * Matching uses the exact enum name, and any other string falls back to
         * loginTokenPreferred. For example, "noTokenNeeded" maps to noTokenNeeded, but
         * "NOTOKENNEEDED" maps to loginTokenPreferred.
         */
        fun getAPITokenType(typeName:String):APITokenType {
            when(typeName) {
                APITokenType.loginTokenPreferred.name ->{
                    return APITokenType.loginTokenPreferred
                }

                APITokenType.anonymousTokenPreferred.name->{
                    return APITokenType.anonymousTokenPreferred
                }

                APITokenType.noTokenNeeded.name->{
                    return APITokenType.noTokenNeeded
                }

                else ->{
                    return APITokenType.loginTokenPreferred
                }
            }
        }

        fun headers(tokenType: APITokenType=APITokenType.loginTokenPreferred): AccessHeader {
            val header= AccessHeader()
            // Starting from "" means anonymousTokenPreferred, which leaves token unchanged, ends
            // with an empty authorization, just as a logged-out loginTokenPreferred does.
            var token:String? = ""
            when(tokenType) {
                APITokenType.loginTokenPreferred->{
                    token= AppAccount.loginToken?.token ?:""
                }

                APITokenType.anonymousTokenPreferred->{
                }

                APITokenType.noTokenNeeded->{
                    token=null
                }
            }

            header.accept = "application/json"
            // Only noTokenNeeded makes token null, so it is the only case that leaves
            // authorization at its default.
            if(token!=null){
                header.authorization =token!!
            }
            header.xClientName="android"
            header.xClientVersion= AppUtils.getAppVersionName()
            return header
        }
    }
}
