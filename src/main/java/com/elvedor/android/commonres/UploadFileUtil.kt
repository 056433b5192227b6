/*
 * Uploads one image file through CoreService and hands the resulting url, or null, to a callback.
 * doUploadFile creates one observer and passes it into generateUploadFileBody so the file part can
 * report progress. The same observer then subscribes to the response. getValueEncoded cleans the
 * file name before it goes into the form part.
 */
package com.elvedor.android.commonres

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

import com.elvedor.android.commonres.app.service.CoreService
import com.elvedor.android.commonsdk.api.APIResponseData
import com.elvedor.android.commonsdk.api.GlobalErrorProcessor

import io.galvafen.library.mvp.http.RxSchedulers
import io.galvafen.library.mvp.http.upload.FileUploadObserver
import io.galvafen.library.mvp.http.upload.ProgressRequestBody
import io.galvafen.library.mvp.util.RxLifecycleUtils
import io.galvafen.library.mvp.util.ToastHelper

import java.io.File
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

object UploadFileUtil {
    /**
     * completion gets the url on a successful response. It gets null on an unsuccessful response,
     * and on error after a toast. The subscription is bound to lifecycleOwner until ON_DESTROY.
     */
    @JvmStatic
    fun doUploadFile(lifecycleOwner: LifecycleOwner, pendingUploadFile: File, uploadType: UploadType, completion: (String?) -> Unit) {
        val observer = object : FileUploadObserver<APIResponseData<UploadFile>>() {
            override fun onProgress(progress: Int) {}

            override fun onNext(result: APIResponseData<UploadFile>) {
                super.onNext(result)
                if (result.isSuccessful) {
                    completion(result.data?.url)
                } else {
                    completion(null)
                }
            }

            override fun onError(e: Throwable) {
                super.onError(e)
                ToastHelper.toastMessage("上传图片失败，请稍后重试")

                completion(null)
            }
        }

        // The request passes through RxSchedulers.networkRequest and then
        // GlobalErrorProcessor.processGlobalError(true), and is bound to the lifecycle last.
        CoreService.coreServiceAPI.issueUploadSingleFile(generateUploadFileBody(pendingUploadFile,
                "image/*",
                mapOf("type" to uploadType.apiType()),
                observer))
                .compose(RxSchedulers.networkRequest())
                .compose(GlobalErrorProcessor.processGlobalError(true))
                .`as`(RxLifecycleUtils.bindUntilEvent(lifecycleOwner, Lifecycle.Event.ON_DESTROY))
                .subscribe(observer)
    }

    /**
     * Builds a FORM multipart body. Each extra param becomes a text part, added before the file.
     * The file becomes the "image" part, wrapped in ProgressRequestBody so that writing it reports
     * to observer. A null map adds no params.
     */
    @JvmStatic
    fun <Result> generateUploadFileBody(uploadFile: File,
                                    mimeType: String,
                                    additionalParams: Map<String, String>?,
                                    observer: FileUploadObserver<Result>): MultipartBody {
        val bodyBuilder = MultipartBody.Builder()
        val requestBody = RequestBody.create(MediaType.parse(mimeType), uploadFile)
        val uploadFileRequestBody = ProgressRequestBody(requestBody, observer)

        additionalParams?.let {
            it.forEach {
                bodyBuilder.addFormDataPart(it.key, it.value)
            }
        }

        bodyBuilder.addFormDataPart("image", getValueEncoded(uploadFile.name), uploadFileRequestBody)
        bodyBuilder.setType(MultipartBody.FORM)
        return bodyBuilder.build()
    }

    /**
     * Strips newlines, then returns the name as is if every char lies in 32..126. Otherwise the
     * whole string is URL-encoded as UTF-8. Example: "a\nb.png" becomes "ab.png". A null value
     * gives the text "null".
     */
    private fun getValueEncoded(value: String?): String {
        if (value == null) {
            return "null"
        }
        //去掉所有换行
        var strEmpty = value.replace("\n", "")
        val size = strEmpty.length
        for (index in 0 until size) {
            val charAt = strEmpty[index]
            if (charAt.toInt() > 31 && charAt.toInt() < 127) {
                continue
            }
            try {
                strEmpty = URLEncoder.encode(strEmpty, "UTF-8")
                return strEmpty
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }
        }
        return strEmpty
    }
}
