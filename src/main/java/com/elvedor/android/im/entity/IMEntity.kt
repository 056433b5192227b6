/*
 * Extension properties that give display name, avatar and nickname color for IMGroupMember and
 * IMRPRecord, using the same fallbacks for both.
 */
package com.elvedor.android.im.entity

import android.text.TextUtils

import com.elvedor.android.commonres.entity.colorfulNickInt
import com.elvedor.android.im.R

import io.galvafen.library.mvp.util.UIUtils

/**
 * Uses member_name when it is non-empty, otherwise the user's nick_name, otherwise an empty
 * string, so the result is never null.
 */
val IMGroupMember.user_name: String
    get() {
        return if (this.member_name != null && this.member_name?.isNotEmpty() == true) {
            this.member_name ?: ""
        } else {
            if (TextUtils.isEmpty(this.user?.nick_name)) "" else this.user?.nick_name ?: ""
        }
    }

val IMGroupMember.user_avatar: String
    get() {
        return this.user?.avatar ?: ""
    }

/**
 * Falls back to the primary text color when user or its colorfulNickInt is null.
 */
val IMGroupMember.colorfulNick: Int
    get() {
        return this.user?.colorfulNickInt ?: UIUtils.getColor(R.color.common_text_primary)
    }

val IMRPRecord.user_name: String
    get() {
        return if (this.member_name != null && this.member_name?.isNotEmpty() == true) {
            this.member_name ?: ""
        } else {
            if (TextUtils.isEmpty(this.user?.nick_name)) "" else this.user?.nick_name ?: ""
        }
    }

val IMRPRecord.colorfulNick: Int
    get() {
        return this.user?.colorfulNickInt ?: UIUtils.getColor(R.color.common_text_primary)
    }

/**
 * An empty string stands in for a missing user or avatar.
 */
val IMRPRecord.user_avatar: String
    get() {
        return this.user?.avatar ?: ""
    }
