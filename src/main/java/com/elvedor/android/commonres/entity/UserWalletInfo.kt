package com.elvedor.android.commonres.entity

/**
 * The user's wallet summary: balance, gold and seniority.
 */
class UserWalletInfo {
    var avatar: String? = null
    var nick_name: String? = null
    var create_time: String? = null
    var money: String? = null
    var gold: Int? = null
    var seniority: Int? = null
}
