/*
 * Handles the server's reply to an avatar change. On success it hides the loading indicator,
 * writes the new URL into the cached user's card and wallet info, and broadcasts an avatar-update
 * event. On failure it runs the base error handling, then hides the indicator.
 */
package com.elvedor.android.usercenter.ui.profile

import com.elvedor.android.commonres.app.AppAccount
import com.elvedor.android.commonres.util.UIHelper
import com.elvedor.android.commonsdk.api.APIError
import com.elvedor.android.commonsdk.api.APIResponse
import com.elvedor.android.commonsdk.api.ApiObserver
import com.elvedor.android.commonsdk.event.BusProvider
import com.elvedor.android.commonsdk.event.CommonBusEvent

class AvatarSaveObserver(private val avatarUrl: String) :
    ApiObserver<APIResponse>() {

    override fun success(apiResponse: APIResponse) {
        UIHelper.hideLoading()
        AppAccount.incUserInfo?.let { userInfo ->
            userInfo.userCardInfo?.avatar = avatarUrl
            userInfo.userWalletInfo?.avatar = avatarUrl
            AppAccount.incUserInfo = userInfo
        }

        // Posted even when no user info is cached, because it sits outside the let block.
        BusProvider.getInstance().post(CommonBusEvent.UpdateUserAvatarEvent())
    }

    override fun dealError(apiError: APIError) {
        super.dealError(apiError)
        UIHelper.hideLoading()
    }
}
