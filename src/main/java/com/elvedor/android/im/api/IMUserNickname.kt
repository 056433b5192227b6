/*
 * Response model for the nickname lookup endpoint in IMService.
 */
package com.elvedor.android.im.api

/**
 * @class nick_name昵称
 */

class IMUserNickname {
    var nick_name:String?=null
}
