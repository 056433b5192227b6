/*
 * Holds a token with hx_user, hx_pwd and user_id, all nullable and defaulting to null.
 */
package com.elvedor.android.commonres.entity

data class Token(var token: String? = null,
                 var hx_user: String? = null,
                 var hx_pwd: String? = null,
                 var user_id: String? = null)
