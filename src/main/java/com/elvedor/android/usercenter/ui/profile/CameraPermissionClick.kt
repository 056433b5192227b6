/*
 * Click handler for the avatar view that chains two runtime permission requests and calls back
 * into the activity only when both are granted.
 */
package com.elvedor.android.usercenter.ui.profile

import android.Manifest
import android.view.View

// Asks for camera access, then storage access, before letting the user pick an avatar.
class CameraPermissionClick(private val activity: IncUserProfileActivity) :
    ((View) -> Unit) {
    override fun invoke(view: View) {
        activity.requestSinglePermission(Manifest.permission.CAMERA, "") { authorized ->
            if (authorized) {
                // Storage access is requested only inside the camera callback, so a camera denial
                // ends the flow with no further prompt.
                activity.requestSinglePermission(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    ""
                ) { storageAuthorized ->
                    if (storageAuthorized) {
                        activity.chooseUserAvatar()
                    }
                }
            }
        }
    }
}
