package com.elvedor.android.usercenter.ui.profile

/**
 * Request codes for the edit screens; each value must stay distinct.
 */
private const val REQUEST_MODIFY_NICKNAME = 10
private const val REQUEST_MODIFY_QQ = 11
private const val REQUEST_MODIFY_WECHAT = 12
private const val REQUEST_MODIFY_SIGNATURE = 13
private const val REQUEST_MODIFY_HOMETOWN = 17
