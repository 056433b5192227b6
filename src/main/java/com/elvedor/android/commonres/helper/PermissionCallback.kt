package com.elvedor.android.commonres.helper

/**
 * Receives whether a requested permission was granted.
 */
typealias PermissionCallback = (Boolean) -> Unit
