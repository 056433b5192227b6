/*
 * ARouter serialization service that keeps no state and hands every conversion straight to
 * GsonUtils.
 */
package com.elvedor.android.commonsdk.arouter

import com.alibaba.android.arouter.facade.annotation.Route
import android.content.Context

import com.alibaba.android.arouter.facade.service.SerializationService

import io.galvafen.library.mvp.util.GsonUtils

import java.lang.reflect.Type

/**
 * 类功能描述：支持将对象以json的方式通过 ARouter  传递到另一个界面上
 */
@Route(path = "/commonSdk/JsonService")
class JsonServiceImpl : SerializationService {

    override fun init(context: Context) {}

    /**
     * Overload taking a Class token, so generic type arguments are not carried.
     */
    override fun <T> json2Object(text: String, clazz: Class<T>): T {
        return GsonUtils.fromJson(text, clazz)
    }

    override fun object2Json(instance: Any): String {
        return GsonUtils.toJson(instance)
    }

    /**
     * Takes a reflect Type instead of a Class, so a parameterized type such as a list can be
     * passed through.
     */
    override fun <T> parseObject(input: String, clazz: Type): T {
        return GsonUtils.fromJson(input, clazz)
    }
}
