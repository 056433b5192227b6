/*
 * Base RxJava observer for API calls: each onNext goes to success, completion goes to
 * completeObserver, and every error reaches dealError as an APIError. Subclasses override only the
 * hooks they need.
 */
package com.elvedor.android.commonsdk.api

import android.util.Log

import com.google.gson.JsonSyntaxException

import io.galvafen.library.klog.KLog
import io.galvafen.library.mvp.util.ToastHelper
import io.reactivex.Observer
import io.reactivex.disposables.Disposable

abstract class ApiObserver<T> : Observer<T> {

    companion object {
        var DEBUG_MODE = true //是否提示数据解析异常
    }

    /**
     * 请求成功
     * @param apiResponse T
     */
    abstract fun success(apiResponse: T)


    open fun completeObserver() {}

    open fun dealError(apiError: APIError) {}


    override fun onComplete() {
        completeObserver()
    }

    override fun onSubscribe(d: Disposable) {}

    override fun onError(throwable: Throwable) {
        KLog.e("ApiObserver","throwable is $throwable , cause by ${Log.getStackTraceString(throwable)}")
        if (throwable is APIError) {
            dealError(throwable)
        } else {
            if (throwable is JsonSyntaxException) {
                // JSON parse failures are shown as a toast only while DEBUG_MODE is set, and they
                // are still passed on below.
                if (DEBUG_MODE) {
                    ToastHelper.toastMessage(throwable.localizedMessage)
                    KLog.e("ApiObserver",throwable.localizedMessage)

                }
            }
            // Non-API throwables are wrapped with only their message and cause kept, so dealError
            // always receives an APIError.
            dealError(APIError.NormalAPIException(throwable.message, throwable.cause))
        }
    }

    override fun onNext(apiResponse: T) {
        success(apiResponse)
    }
}
