/*
 * Holds profile fields as nullable strings, all null until set, so even numeric-looking fields
 * such as height, weight and salary stay text.
 */
package com.elvedor.android.commonres.entity

/**
 * The user's profile card.
 */
class UserCardInfo {
    var nick_name: String? = null
    var avatar: String? = null
    var birthday: String? = null
    var education: String? = null
    var height: String? = null
    var home: String? = null
    var location: String? = null
    var profession: String? = null
    var qq: String? = null
    var salary: String? = null
    var sex: String? = null
    var signature: String? = null
    var wechat: String? = null
    var weight: String? = null
}
