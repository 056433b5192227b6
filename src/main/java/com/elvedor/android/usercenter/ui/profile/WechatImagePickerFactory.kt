/*
 * Builds a WechatImagePicker through RxImagePicker.create on every invoke, for callers that take a
 * no-argument function.
 */
package com.elvedor.android.usercenter.ui.profile

import com.elvedor.android.commonres.util.WechatImagePicker
import com.qingmei2.rximagepicker.core.RxImagePicker

object WechatImagePickerFactory : Function0<WechatImagePicker> {
    override fun invoke() = RxImagePicker.create(WechatImagePicker::class.java)
}
