/*
 * Builds a GlobalErrorTransformer that turns failed API responses and network exceptions into
 * APIError values, decides retries and reports errors globally. An APIResponse with a code other
 * than 10000 becomes a ServerError, HTTP errors become a ServerError with a mapped message, and
 * connect or timeout failures become a ConnectFailedException. Only connection failures get a
 * retry config, and it depends on whether the network is connected. The final error handling runs
 * on the main thread.
 */
package com.elvedor.android.commonsdk.api

import com.elvedor.android.commonsdk.event.BusProvider
import com.elvedor.android.commonsdk.event.CommonBusEvent
import com.elvedor.android.commonsdk.util.APIDataHelper
import com.elvedor.android.commonsdk.weaver.core.GlobalErrorTransformer
import com.elvedor.android.commonsdk.weaver.retry.RetryConfig

import io.galvafen.library.klog.KLog
import io.galvafen.library.mvp.util.MainLooper
import io.galvafen.library.mvp.util.NetworkUtils
import io.reactivex.Observable
import io.reactivex.Single

import java.net.ConnectException
import java.net.SocketTimeoutException

import kotlin.jvm.JvmStatic

import retrofit2.HttpException

object GlobalErrorProcessor {
    //usage:newObservable.compose(GlobalErrorProcessor.processGlobalError<String>(true))
    @JvmStatic
    fun <T> processGlobalError(noticeErrorInfo: Boolean = true): GlobalErrorTransformer<T> {
        return GlobalErrorTransformer<T>(valueMapper = { value ->
            //value:Any
            if (value is APIResponse) {
                if (value.isSuccessful) {
                    Observable.just(value)
                } else {
                    // A response with code 40002, for example, becomes ServerError(40002, msg) and
                    // later triggers the token event below.
                    Observable.error(APIError.ServerError(value.serverErrorCode, value.serverErrorMsg))
                }
            } else {
                Observable.just(value)
            }
        },
            throwableMapper = { throwable ->
                when (throwable) {
                    is HttpException -> {
                        val message: String =
                            when (throwable.code()) {
                                // Known status codes get a fixed message; any other code uses the
                                // raw error body text, or empty if there is none.
                                400 -> "请求参数错误，请检查请求参数是否正确"
                                404 -> "服务器找不到请求页面（页面已被移除）"
                                500, 502, 504 -> "服务器错误，请稍后重试"
                                415 -> "不支持的请求类型"
                                416 -> "请求Http数据流范围错误"
                                else -> throwable.response()?.errorBody()?.string() ?: ""
                            }
                        // The HTTP status code itself becomes the error code, so a 404 yields
                        // ServerError(404, fixed message).
                        Observable.error(APIError.ServerError(throwable.code(), message))
                    }
                    //连接失败及超时处理
                    is ConnectException, is SocketTimeoutException -> {
                        Observable.error(APIError.ConnectFailedException(throwable))
                    }
                    else -> {
                        Observable.error(throwable)
                    }
                }
            }, retrySupplier =  { retrySupplierError->
                if (retrySupplierError is APIError.ServerError) {
                    //服务器返回异常不需要重试,直接结束
                    RetryConfig.none()
                } else if (retrySupplierError is APIError.ConnectFailedException) {
                    // The supplied Single answers whether to retry: false when the network is
                    // down, true otherwise.
                    RetryConfig.simpleInstance {
                        //根据网络连接状态决定是否重试
                        if (NetworkUtils.isNetworkConnected().not()) {
                            return@simpleInstance Single.just(false)
                        } else {
                            Single.just(true)
                        }
                    }
                } else {
                    RetryConfig.none()
                }
            }, onGlobalErrorAction = { error->
            MainLooper.runOnUiThread { //显示在主线程
                //API错误做全局处理,其他异常只打印日志
                if (error is APIError.ServerError) {
                    //显示服务器异常信息, 如果错误代码是 40002说明token过期,发送token失效事件
                    if (error.errorCode == 40002) {
                        // Token expiry always posts the event, even when noticeErrorInfo is false,
                        // and skips the error toast.
                        BusProvider.getInstance().post(CommonBusEvent.TokenInvalidEvent())
                    } else if (noticeErrorInfo) {
                        APIDataHelper.showAPIError(error)
                    }
                } else {
                    // Everything except ServerError, connection failures included, is only logged
                    // here and never shown to the user.
                    KLog.w("rx stream Exception", "其它异常:${error.message}")
                }
            }
        })
    }


}
