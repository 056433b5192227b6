/*
 * Extension properties give OrgRPRecord and OrgGroupMember display values that are never null. The
 * name prefers member_name over the user's nick_name, avatar and hx_user_id fall back to empty
 * strings, and the nick color falls back to the primary text color when there is no user.
 */
package com.elvedor.android.org.entity

import android.text.TextUtils
import com.elvedor.android.commonres.entity.colorfulNickInt
import com.elvedor.android.org.R
import io.galvafen.library.mvp.util.UIUtils

/**
 * 优先使用群内成员名称，否则使用用户昵称
 */
val OrgRPRecord.user_name: String
    get() {

        // A null or empty member_name falls through to nick_name, so member_name "" with nick_name
        // "Ann" yields "Ann".
        if (this.member_name?.isNotEmpty()==true) {

            return this.member_name ?: ""

        } else if (TextUtils.isEmpty(user?.nick_name)) {

            return ""

        } else {

            return this.user?.nick_name ?: ""

        }

    }


/**
 * 获取用户昵称的颜色
 */
val OrgRPRecord.colorfulNick: Int
    get() {
        val user = this.user
        return if (user != null)
            user.colorfulNickInt
        else
            UIUtils.getColor(R.color.common_text_primary)
    }


/**
 * Same precedence as OrgRPRecord.user_name.
 */
val OrgGroupMember.user_name: String
    get() {

        if (this.member_name?.isNotEmpty()==true) {

            return this.member_name ?: ""

        } else if (TextUtils.isEmpty(user?.nick_name)) {

            return ""

        } else {

            return this.user?.nick_name ?: ""

        }

    }

val OrgGroupMember.user_avatar: String
    get() {
        // Empty when either user or its avatar is null.
        return (this.user?.avatar)?: ""
    }

val OrgGroupMember.hx_user_id: String
    get() {
        return (this.user?.hx_user_id)?: ""
    }


/**
 * 获取用户昵称的颜色
 */
val OrgGroupMember.colorfulNick: Int
    get() {
        val user = this.user
        return if (user != null)
            user.colorfulNickInt
        else
            UIUtils.getColor(R.color.common_text_primary)
    }
