package com.elvedor.android.commonres.helper

import io.galvafen.library.mvp.util.ToastHelper

/**
 * Run when a permission was declined with "don't ask again": tells the user to grant it in the
 * system settings.
 */
class PermissionReallyDeclinedImpl : (String) -> Unit {
    override fun invoke(permissionName: String) {
        ToastHelper.toastMessage("权限已被拒绝，请在系统设置中开启：$permissionName")
    }
}
