/*
 * Describes a parameterized type that uses the given class as both its raw type and its only type
 * argument.
 */
package com.elvedor.android.commonsdk.api

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

//模型类对象转换方式,和java一样
class APIParameterizedType<R>(val cls:Class<R>):ParameterizedType {
    override fun getRawType(): Type = cls
    override fun getOwnerType(): Type? = null
    override fun getActualTypeArguments(): Array<Type> = arrayOf(cls)
}
