// Stand-in for the app's WeChat-style RxImagePicker interface (its picker screens, from
// RxImagePicker's WeChat theme, are not served); RxImagePicker.create implements it with the
// system's document picker.
package com.elvedor.android.commonres.util;

import android.content.Context;

import com.qingmei2.rximagepicker.entity.Result;
import com.qingmei2.rximagepicker.ui.ICustomPickerConfiguration;

import io.reactivex.Observable;

/** Picks images from the device's storage. */
public interface WechatImagePicker {
    Observable<Result> openGallery(Context context, ICustomPickerConfiguration config);
}
