/*
 * Base response model that Gson maps from the code and msg fields, with null-safe accessors:
 * success means code 10000, a missing code reads as -1 and a missing message as empty.
 */
package com.elvedor.android.commonsdk.api

import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.util.HashMap

/**
 * @desc:默认所有泛型对象都是可以为null的，只要明确注明不可为null（通过注解）
 */
open class APIResponse : Serializable {
    //服务器返回码, 10000 表示成功
    @SerializedName("code")
    var errorCode: Int? = null

    @SerializedName("msg")
    var errorMsg: String? = null

    //服务器返回额外数据
    var extra: Map<String, String>? = null
        get() {
            // Replaces a null extra with an empty map on first read, so readers never get null.
            if (field == null) field = HashMap()
            return field
        }

    val isSuccessful: Boolean get() {
        return this.errorCode?.let {
            return this.errorCode == 10000
        }?: false
    }
    val serverErrorCode: Int get() {
        return if (errorCode != null) errorCode!! else -1
    }

    val serverErrorMsg: String get() {
        return if (errorMsg == null) "" else errorMsg!!
    }
}
