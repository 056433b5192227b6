package com.elvedor.android.commonres.entity

import com.elvedor.android.commonres.app.AppAccount

/**
 * mobile_number is read from AppAccount when the instance is created; a change of number assigns it.
 */
class IncUserInfo {
    /**聚合用户ID*/
    var user_id: String? = null
    /**聚合用户手机号码*/
    var mobile_number: String? = AppAccount.loginMobileNumber

    /**聚合用户环信信息*/
    var hxUserInfo: HxUserInfo? = null
    /**聚合用户银行卡信息*/
    var userCardInfo: UserCardInfo? = null
    /**聚合用户钱包信息*/
    var userWalletInfo: UserWalletInfo? = null
}
