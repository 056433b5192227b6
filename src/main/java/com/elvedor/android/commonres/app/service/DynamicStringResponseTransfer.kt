/*
 * Turns a raw JSON string response into a typed value for an RxJava flatMap. The string is parsed
 * twice: first as the generic APIResponse envelope to check for success, then as cls. An
 * unsuccessful response becomes an APIError.ServerError emission instead of a value.
 */
package com.elvedor.android.commonres.app.service

import com.elvedor.android.commonsdk.api.APIError
import com.elvedor.android.commonsdk.api.APIResponse

import io.galvafen.library.mvp.util.GsonUtils
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function

class DynamicStringResponseTransfer<R>(private val cls: Class<R>) : Function<String, ObservableSource<R>> {

    @Throws(Exception::class)
    override fun apply(stringResponse: String): ObservableSource<R> {
        val response = GsonUtils.fromJson(stringResponse, APIResponse::class.java)
        return if (response != null && response.isSuccessful) {
            Observable.just(GsonUtils.fromJson(stringResponse, cls))
        } else {
            // When the first parse gives null, an empty object is parsed instead, so the error
            // code and message come from an empty envelope.
            val envelope = response ?: GsonUtils.fromJson("{}", APIResponse::class.java)
            Observable.error(APIError.ServerError(envelope.serverErrorCode, envelope.serverErrorMsg))
        }
    }

}
