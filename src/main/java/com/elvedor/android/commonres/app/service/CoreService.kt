/*
 * Declares the Retrofit endpoints for uploads, wallet balance and purchased store items, while its
 * companion holds shared, lazily built clients. coreServiceAPI is obtained from the app
 * component's repository manager. rxDownloadRetrofit builds a separate Retrofit on the same
 * OkHttpClient, and rxDownload uses it to download files into the chat bubble cache path. Each
 * companion value is created on first access under a lock, so BaseContext and the app must already
 * be set up by then.
 */
package com.elvedor.android.commonres.app.service

import com.elvedor.android.commonres.ApiAvatarBoxData
import com.elvedor.android.commonres.ApiCardSkinData
import com.elvedor.android.commonres.ApiChatBubbleData
import com.elvedor.android.commonres.ApiColorfulNickData
import com.elvedor.android.commonres.ApiRPSkinData
import com.elvedor.android.commonres.IspStoreType
import com.elvedor.android.commonres.UploadFile
import com.elvedor.android.commonres.UserActiveStoreUtil
import com.elvedor.android.commonres.app.AppEnv
import com.elvedor.android.commonres.entity.UserWalletRemain
import com.elvedor.android.commonsdk.api.APIPageableResponseListData
import com.elvedor.android.commonsdk.api.APIResponseData

import io.galvafen.library.mvp.BaseContext
import io.galvafen.library.mvp.util.AppUtils
import io.galvafen.library.mvp.util.CBaseUtils
import io.galvafen.library.rxdownload.RxDownload
import io.reactivex.Observable

import java.io.File

import kotlin.LazyThreadSafetyMode

import okhttp3.MultipartBody

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The store-item endpoints share the path v1/get/store and differ only in the cate_id default
 * taken from IspStoreType, so each item category needs its own request.
 */
interface CoreService {

    companion object {

        val coreServiceAPI: CoreService by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            CBaseUtils.obtainAppComponentFromContext(BaseContext.getInstance()).repositoryManager()
                .obtainRetrofitService(CoreService::class.java)
        }

        /**
         * The base URL ends in /v1/, so relative paths resolve below it. The scalars converter
         * comes before Gson so that String bodies are handled as plain text rather than parsed as
         * JSON.
         */
        val rxDownloadRetrofit: Retrofit by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            Retrofit.Builder()
                .baseUrl("${AppEnv.API_BASE_URL}/v1/")
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(CBaseUtils.obtainAppComponentFromContext(BaseContext.getInstance()).okHttpClient())
                .build()
        }
        /**
         * Allows up to 3 threads per download, 2 retries and 2 downloads at once, and saves by
         * default under the chat bubble cache path.
         */
        val rxDownload: RxDownload by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            RxDownload
                .getInstance(AppUtils.getApp())
                .retrofit(rxDownloadRetrofit)
                .defaultSavePath(UserActiveStoreUtil.getChatBubbleCachePath())
                .maxThread(3)
                .maxRetryCount(2)
                .maxDownloadNumber(2)
        }

        /**
         * Looks up a file already recorded for downloadUrl without starting a transfer. completion
         * receives the first file from getRealFiles if it exists on disk, and null if it is
         * missing from disk.
         */
        fun openExistFileOrDownload(downloadUrl: String, completion: (File?) -> Unit) {
            rxDownload.getRealFiles(downloadUrl)?.let {
                val file = it[0]
                if (file.exists()) {
                    completion.invoke(file)
                } else {
                    completion.invoke(null)
                }
            } ?: run {
                // A null result from getRealFiles also yields null, so completion is called
                // exactly once on every path.
                completion.invoke(null)
            }
        }
    }

    //region 统一上传资源接口
    @Headers("Domain-Name: API_BASE_URL")
    @POST("v1/single/up")
    fun issueUploadSingleFile(@Body file: MultipartBody, @Header("custom-ContentType") contentType: String? = null): Observable<APIResponseData<UploadFile>>
    //endregion

    //region 获取钱包余额
    @GET("v1/curr/money")
    @Headers("Domain-Name: API_BASE_URL")
    fun issueGetWalletRemain(): Observable<APIResponseData<UserWalletRemain>>
    //endregion 获取钱包余额

    //region 获取已购买的商城 item - RP Skin
    @GET("v1/bought/red")
    @Headers("Domain-Name: API_BASE_URL")
    fun issueGetBoughtRpSkins(
        @Query("type") type: String = IspStoreType.RP_SKIN.apiParam(),
        @Query("page") page: Int = 1,
        @Query("size") size: Int = 100,
    ): Observable<APIPageableResponseListData<ApiRPSkinData>>
    //endregion

    //region 获取已购买的商城 item - 聊天气泡
    @GET("v1/get/store")
    @Headers("Domain-Name: API_BASE_URL")
    fun issueGetUserChatBubble(
        @Query("user_id") user_id: String?,
        @Query("cate_id") cate_id: String = IspStoreType.CHAT_BUBBLE.apiParam(),
    ): Observable<APIResponseData<ApiChatBubbleData>>
    //endregion

    //region 获取已购买的商城 item - 头像框
    @GET("v1/get/store")
    @Headers("Domain-Name: API_BASE_URL")
    fun issueGetUserAvatarBox(
        @Query("user_id") user_id: String?,
        @Query("cate_id") cate_id: String = IspStoreType.AVATAR_BOX.apiParam(),
    ): Observable<APIResponseData<ApiAvatarBoxData>>
    //endregion

    //region 获取已购买的商城 item - 昵称
    @GET("v1/get/store")
    @Headers("Domain-Name: API_BASE_URL")
    fun issueGetUserColorfulNick(
        @Query("user_id") user_id: String?,
        @Query("cate_id") cate_id: String = IspStoreType.COLORFUL_NICK.apiParam(),
    ): Observable<APIResponseData<ApiColorfulNickData>>
    //endregion

    //region 获取已购买的商城 item - 名片皮肤
    @GET("v1/get/store")
    @Headers("Domain-Name: API_BASE_URL")
    fun issueGetUserCardSkin(
        @Query("user_id") user_id: String?,
        @Query("cate_id") cate_id: String = IspStoreType.CARD_SKIN.apiParam(),
    ): Observable<APIResponseData<ApiCardSkinData>>
    //endregion

}
