/*
 * Finishes a profile-update request. Both outcomes hide the loading indicator and report to the
 * completion callback, with true on success and false on error.
 */
package com.elvedor.android.usercenter.ui.profile

import com.elvedor.android.commonres.util.UIHelper
import com.elvedor.android.commonsdk.api.APIError
import com.elvedor.android.commonsdk.api.APIResponse
import com.elvedor.android.commonsdk.api.ApiObserver

import io.galvafen.library.mvp.util.ToastHelper

class ModifyUserInfoObserver(private val completion: (Boolean) -> Unit) : ApiObserver<APIResponse>() {

    override fun success(apiResponse: APIResponse) {
        UIHelper.hideLoading()
        // The toast shows the response's serverErrorMsg text even on success.
        ToastHelper.toastMessage(apiResponse.serverErrorMsg)
        completion(true)
    }

    override fun dealError(apiError: APIError) {
        super.dealError(apiError)

        UIHelper.hideLoading()

        completion(false)
    }
}
