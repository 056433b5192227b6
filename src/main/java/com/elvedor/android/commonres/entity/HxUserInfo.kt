/*
 * Pairs an hx_user with an hx_pwd; both default to null, so it can be built with no arguments.
 */
package com.elvedor.android.commonres.entity

data class HxUserInfo(var hx_user: String? = null, var hx_pwd: String? = null)
