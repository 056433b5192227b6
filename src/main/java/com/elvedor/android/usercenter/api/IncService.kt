/*
 * Declares the Retrofit endpoints for profile, login and registration, account settings, help,
 * gold, wallet and notification requests. Each method maps to one HTTP call and returns an RxJava
 * Observable that a caller subscribes to. Results come wrapped in APIResponse for a plain outcome,
 * APIResponseData for one object, APIResponseListData for a list, or APIPageableResponseListData
 * for a paged list; the login token is the exception and comes back as a bare String. Callers
 * reach the implementation through the lazily built incServiceAPI in the companion, which asks the
 * app's repository manager for a Retrofit proxy of this interface.
 */
package com.elvedor.android.usercenter.api

import android.content.Context
import com.elvedor.android.commonres.entity.PaymentInfo
import com.elvedor.android.commonres.entity.UserCardInfo
import com.elvedor.android.commonres.entity.UserWalletInfo
import com.elvedor.android.commonsdk.api.APIPageableResponseListData
import com.elvedor.android.commonsdk.api.APIResponse
import com.elvedor.android.commonsdk.api.APIResponseData
import com.elvedor.android.commonsdk.api.APIResponseListData
import com.elvedor.android.commonsdk.util.APIDataHelper
import com.elvedor.android.usercenter.entity.AboutUsInfo
import com.elvedor.android.usercenter.entity.AppLoseMobileInfo
import com.elvedor.android.usercenter.entity.AppRecommendInfo
import com.elvedor.android.usercenter.entity.AppUseGuideInfo
import com.elvedor.android.usercenter.entity.GoldInfo
import com.elvedor.android.usercenter.entity.GoldRecord
import com.elvedor.android.usercenter.entity.GoldRemain
import com.elvedor.android.usercenter.entity.IncFriendNotification
import com.elvedor.android.usercenter.entity.IncRefundNotification
import com.elvedor.android.usercenter.entity.IncWithdrawNotification
import com.elvedor.android.usercenter.entity.LikeSomebodyStatusInfo
import com.elvedor.android.usercenter.entity.TransferAccountInfo
import com.elvedor.android.usercenter.entity.UsageHelperList
import com.elvedor.android.usercenter.entity.UsageHelperListItem
import com.elvedor.android.usercenter.entity.WalletRecord
import com.elvedor.android.usercenter.entity.WalletRemain
import com.elvedor.android.usercenter.entity.WithdrawRate
import io.galvafen.library.mvp.BaseContext
import io.galvafen.library.mvp.util.CBaseUtils
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Every method sends the same Domain-Name header value, so moving one group of calls elsewhere
 * means changing that header on each of its methods. POST calls take a prebuilt RequestBody rather
 * than typed fields, so the caller that builds the body decides its field names.
 */
interface IncService {
    // User Center
    @Headers("Domain-Name: API_BASE_URL")
    @POST("v1/my")
    fun issueGetMineUserWalletInfo(): Observable<APIResponseData<UserWalletInfo>>

    /**
     * Both own card info and another user's card info use the v1/user/info path; this call differs
     * only in posting no body.
     */
    @Headers("Domain-Name: API_BASE_URL")
    @POST("v1/user/info")
    fun issueGetMineUserCardInfo(): Observable<APIResponseData<UserCardInfo>>

    /**
     * Posts a caller-built body to the same path as issueGetMineUserCardInfo and returns the same
     * UserCardInfo wrapper.
     */
    @Headers("Domain-Name: API_BASE_URL")
    @POST("v1/user/info")
    fun issueGetOtherUserCardInfo(@Body apiParams: RequestBody): Observable<APIResponseData<UserCardInfo>>

    @Headers("Domain-Name: API_BASE_URL")
    @POST("v1/modify/base")
    fun issueModifyUserInfo(@Body apiParams: RequestBody): Observable<APIResponse>

    /**
     * Same path and signature as issueModifyUserInfo, so what changes on the server depends wholly
     * on the body the caller builds.
     */
    @Headers("Domain-Name: API_BASE_URL")
    @POST("v1/modify/base")
    fun issueModifyUserSignature(@Body apiParams: RequestBody): Observable<APIResponse>

    // Token
    @Headers("Domain-Name: API_BASE_URL")
    @POST("v1/login")
    fun issueGetLoginToken(@Body body: RequestBody): Observable<String>

    @Headers("Domain-Name: API_BASE_URL")
    @POST("v1/send/code")
    fun issueSendOTP(@Body body: RequestBody): Observable<APIResponse>

    // Greeting
    @Headers("Domain-Name: API_BASE_URL")
    @POST("v1/like/she")
    fun issueLikeSomebody(@Body body: RequestBody): Observable<APIResponse>

    /**
     * The user id is sent as the id query parameter of a GET, while the like call above posts a
     * body instead.
     */
    @GET("v1/like/status")
    @Headers("Domain-Name: API_BASE_URL")
    fun issueLikeSomebodyStatus(@Query("id") user_id: String): Observable<APIResponseData<LikeSomebodyStatusInfo>>

    // Login & Register
    @Headers("Domain-Name: API_BASE_URL")
    @POST("v1/register")
    fun register(@Body apiParams: RequestBody): Observable<APIResponse>

    @Headers("Domain-Name: API_BASE_URL")
    @POST("v1/forget")
    fun issueForgetPassword(@Body apiParams: RequestBody): Observable<APIResponse>

    // Change Personal Info
    @Headers("Domain-Name: API_BASE_URL")
    @POST("v1/modify/wx")
    fun issueModifyWechatNumber(@Body apiParams: RequestBody): Observable<APIResponse>

    @Headers("Domain-Name: API_BASE_URL")
    @POST("v1/modify/qq")
    fun issueModifyQQNumber(@Body apiParams: RequestBody): Observable<APIResponse>

    @Headers("Domain-Name: API_BASE_URL")
    @POST("v1/modify/pwd")
    fun issueModifyLoginPassword(@Body apiParams: RequestBody): Observable<APIResponse>

    @Headers("Domain-Name: API_BASE_URL")
    @POST("v1/pay/pwd")
    fun issueModifyPayPassword(@Body apiParams: RequestBody): Observable<APIResponse>

    /**
     * Checking the old number at v1/old/mobile and changing it at v1/modify/mobile are separate
     * requests; nothing here chains them, so any required order is up to the caller.
     */
    @Headers("Domain-Name: API_BASE_URL")
    @POST("v1/old/mobile")
    fun issueVerifyMobileNumber(@Body apiParams: RequestBody): Observable<APIResponse>

    @Headers("Domain-Name: API_BASE_URL")
    @POST("v1/modify/mobile")
    fun issueModifyMobileNumber(@Body apiParams: RequestBody): Observable<APIResponse>

    // Usage Helper
    @GET("v1/help")
    @Headers("Domain-Name: API_BASE_URL")
    fun issueGetUsageHelperList(): Observable<APIResponseListData<UsageHelperList>>

    /**
     * Same v1/help path as the list call, but as a POST with a body, and it returns a single
     * UsageHelperListItem rather than a list.
     */
    @Headers("Domain-Name: API_BASE_URL")
    @POST("v1/help")
    fun issueGetUsageHelperListItem(@Body apiParams: RequestBody): Observable<APIResponseData<UsageHelperListItem>>

    @Headers("Domain-Name: API_BASE_URL")
    @POST("v1/suggest")
    fun issueSendFeedback(@Body apiParams: RequestBody): Observable<APIResponse>

    // Gold Center
    @Headers("Domain-Name: API_BASE_URL")
    @POST("v1/pay")
    fun issueBuyGoldWithWxOrAliPay(@Body params: RequestBody): Observable<APIResponseData<PaymentInfo>>

    /**
     * When called from Kotlin without an argument, type defaults to "2" and is sent as the type
     * query parameter; Retrofit always receives an explicit value.
     */
    @GET("v1/get/gold")
    @Headers("Domain-Name: API_BASE_URL")
    fun issueGetGoldInfo(@Query("type") type: String = "2"): Observable<APIResponseListData<GoldInfo>>

    @GET("v1/curr/gold")
    @Headers("Domain-Name: API_BASE_URL")
    fun issueGetGoldRemain(): Observable<APIResponseData<GoldRemain>>

    /**
     * Paging defaults to page 1 with 20 rows; for the second page a caller passes pageNum = 2, and
     * the request carries page=2 and size=20.
     */
    @GET("v1/gold/log")
    @Headers("Domain-Name: API_BASE_URL")
    fun issueGetGoldRecord(@Query("page") pageNum: Int = 1, @Query("size") pageSize: Int = 20):
            Observable<APIPageableResponseListData<GoldRecord>>

    // Gold Center and Wallet Center
    @Headers("Domain-Name: API_BASE_URL")
    @POST("v1/get/account")
    fun issueGetTransferAccountInfo(@Body apiParams: RequestBody =
                                            APIDataHelper.generateRequestBody(mapOf())): Observable<APIResponseData<TransferAccountInfo>>

    // Wallet Center
    @Headers("Domain-Name: API_BASE_URL")
    @POST("v1/withdraw")
    fun issueWithdraw(@Body apiParams: RequestBody): Observable<APIResponse>

    /**
     * Binding posts a body, while reading the account back through issueGetAliAccountInfo is a GET
     * that yields the same TransferAccountInfo type as issueGetTransferAccountInfo.
     */
    @Headers("Domain-Name: API_BASE_URL")
    @POST("v1/bind/ali/account")
    fun issueBindAliAccountInfo(@Body apiParams: RequestBody): Observable<APIResponse>

    @GET("v1/get/ali/account")
    @Headers("Domain-Name: API_BASE_URL")
    fun issueGetAliAccountInfo(): Observable<APIResponseData<TransferAccountInfo>>

    @GET("v1/curr/money")
    @Headers("Domain-Name: API_BASE_URL")
    fun issueGetWalletRemain(): Observable<APIResponseData<WalletRemain>>

    @GET("v1/withdraw/rate")
    @Headers("Domain-Name: API_BASE_URL")
    fun issueGetWithdrawRate(): Observable<APIResponseData<WithdrawRate>>

    /**
     * Uses the same paging defaults as the gold record: page 1, size 20.
     */
    @GET("v1/money/log")
    @Headers("Domain-Name: API_BASE_URL")
    fun issueGetWalletRecord(@Query("page") pageNum: Int = 1, @Query("size") pageSize: Int = 20):
            Observable<APIPageableResponseListData<WalletRecord>>

    // My Notification
    @Headers("Domain-Name: API_BASE_URL")
    @POST("v1/check/withdraw")
    fun issueCheckWithdraw(@Body apiParams: RequestBody = APIDataHelper.generateRequestBody(mapOf())):
            Observable<APIResponse>

    /**
     * The three notification lists differ only in path and item type, and each pages with the same
     * page and size defaults.
     */
    @GET("v1/friend/msg")
    @Headers("Domain-Name: API_BASE_URL")
    fun issueGetFriendNotifications(@Query("page") pageNum: Int = 1, @Query("size") pageSize: Int = 20):
            Observable<APIPageableResponseListData<IncFriendNotification>>

    @GET("v1/back/msg")
    @Headers("Domain-Name: API_BASE_URL")
    fun issueGetRefundNotifications(@Query("page") pageNum: Int = 1, @Query("size") pageSize: Int = 20):
            Observable<APIPageableResponseListData<IncRefundNotification>>

    @GET("v1/with/msg")
    @Headers("Domain-Name: API_BASE_URL")
    fun issueGetWithdrawNotifications(@Query("page") pageNum: Int = 1, @Query("size") pageSize: Int = 20):
            Observable<APIPageableResponseListData<IncWithdrawNotification>>

    @GET("v1/recommend")
    @Headers("Domain-Name: API_BASE_URL")
    fun issueGetAppRecommend(): Observable<APIResponseData<AppRecommendInfo>>

    @GET("v1/lead")
    @Headers("Domain-Name: API_BASE_URL")
    fun issueGetAppUseGuide(): Observable<APIResponseData<AppUseGuideInfo>>

    @GET("v1/about")
    @Headers("Domain-Name: API_BASE_URL")
    fun issueGetAboutUsInfo(): Observable<APIResponseData<AboutUsInfo>>

    @GET("v1/lose/mobile")
    @Headers("Domain-Name: API_BASE_URL")
    fun issueGetLoseMobileTips(): Observable<APIResponseData<AppLoseMobileInfo>>

    companion object {
        // lazy with no mode argument synchronizes its first access, so the service is built once,
        // on first use, and then reused; it must not be read before BaseContext holds an instance,
        // because reading it runs this block.
        val incServiceAPI: IncService by lazy {
            // BaseContext.getInstance() is cast to Context; if it is not one, the cast throws
            // ClassCastException, and because lazy keeps only a successful result, the next access
            // runs the block again.
            val appComponent =
                    CBaseUtils.obtainAppComponentFromContext(BaseContext.getInstance() as Context)
            val repositoryManager = appComponent.repositoryManager()
            // The repository manager builds the Retrofit proxy for this interface, and the lazy
            // property keeps that one instance for the life of the process.
            repositoryManager.obtainRetrofitService(IncService::class.java)
        }
    }
}
