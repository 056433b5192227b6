/*
 * Single integer flag constant, kept in an object for static-style access.
 */
package com.elvedor.android.commonsdk.arouter

object ARouterExtra {
    /**
     * 用于ARouter 携带的参数，标识是否需要登录 token
     */
    const val EXTRA_NEED_LOGIN_TOKEN = 0x01
}
