package com.elvedor.android.commonsdk.api

/**
 * @desc: 接口请求失败 toast类型
 */
enum class APIErrorToast {
    TimeoutError, //请求超时错误
    ServerError,  //服务器错误
    PathNotFoundError,//页面请求错误
    /**
     * UnknownError is the catch-all for failures outside the other three kinds.
     */
    UnknownError;// 其它未知错误
}
