/*
 * Declares the Retrofit endpoints the IM module calls: group expression categories and
 * expressions, group status, details and member lists, dissolving or leaving a group, RP payment,
 * status, grabbing and records, and nickname lookup. Callers reach them through the single shared
 * instance in the companion object. Every method carries the same Domain-Name header value,
 * API_BASE_URL. POST methods take a RequestBody the caller has already encoded, and GET methods
 * pass query parameters, with page and size defaults on the paged lists. Each call returns an
 * RxJava Observable, so with Retrofit's RxJava adapter the request is sent only when the
 * Observable is subscribed.
 */
package com.elvedor.android.im.api

import com.elvedor.android.commonres.entity.CoreUserInfo
import com.elvedor.android.commonsdk.api.APIPageableResponseListData
import com.elvedor.android.commonsdk.api.APIResponse
import com.elvedor.android.commonsdk.api.APIResponseData
import com.elvedor.android.im.entity.IMGroupInfo
import com.elvedor.android.im.entity.IMGroupMember
import com.elvedor.android.im.entity.IMRPDetail
import com.elvedor.android.im.entity.IMRPRecord
import com.elvedor.android.im.entity.ImExprGroup
import com.elvedor.android.im.entity.ImExprs
import com.elvedor.android.im.entity.OrgStatus
import io.galvafen.library.mvp.BaseContext
import io.galvafen.library.mvp.util.CBaseUtils
import io.reactivex.Observable
import kotlin.LazyThreadSafetyMode
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Paged results come back as APIPageableResponseListData and single objects as APIResponseData.
 * Calls whose only outcome is success or failure return a bare APIResponse.
 */
interface IMService {
    /**
     * Holds the process-wide service instance, so callers write
     * IMService.imServiceAPI.someCall(...) and do not build Retrofit themselves.
     */
    companion object {
        /**
         * With SYNCHRONIZED mode, the first access from any thread runs the initializer under a
         * lock, and every later access returns the cached proxy. If the initializer throws, no
         * value is stored and the next access tries again.
         */
        val imServiceAPI: IMService by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            // The first access depends on BaseContext.getInstance() returning a context that has
            // the app component, because the repository manager obtained from that component
            // creates the service proxy.
            CBaseUtils.obtainAppComponentFromContext(BaseContext.getInstance()).repositoryManager().obtainRetrofitService(
                IMService::class.java
            )
        }
    }

    //创建群中需要的表情分类（群表情）
    @Headers("Domain-Name: API_BASE_URL")
    @POST("v1/create/group")
    fun issueCreateExprGroup(@Body apiParams: RequestBody): Observable<APIResponseData<ImExprGroup>>


    //重命名群表情分类
    @Headers("Domain-Name: API_BASE_URL")
    @POST("v1/rename/cate")
    fun issueRenameExprGroup(@Body apiParams : RequestBody) : Observable<APIResponse>


    //选择群表情分类
    @Headers("Domain-Name: API_BASE_URL")
    @POST("v1/rename/cate")
    fun issueSortExprGroup(
        @Body apiParams : RequestBody
    ) : Observable<APIResponse>


    //获取群表情分类
    @Headers("Domain-Name: API_BASE_URL")
    @GET("v1/face/group")
    fun issueGetExprGroups(
        @Query("page")page : Int = 1 ,
        @Query("size")size: Int = 100
    ) : Observable<APIPageableResponseListData<ImExprGroup>>


    //删除群表情分类
    @Headers("Domain-Name: API_BASE_URL")
    @POST("v1/delete/cate")
    fun issueDeleteExprGroup(
        @Body apiParams : RequestBody
    ) : Observable<APIResponse>


    //群组上传表情
    @Headers("Domain-Name: API_BASE_URL")
    @POST("v1/create/face")
    fun issueCreateExprToGroup( @Body apiParams : RequestBody) : Observable<APIResponseData<ImExprs>>


    //删除表情
    @Headers("Domain-Name: API_BASE_URL")
    @POST("v1/delete/face")
    fun issueDeleteExprs( @Body apiParams : RequestBody) : Observable<APIResponse>


    //获取群表情
    @Headers("Domain-Name: API_BASE_URL")
    @GET("v1/face")
    fun issueGetExprsByGroupId(
        @Query("id")groupId : String,
        @Query("page")page : Int = 1,
        @Query("size")size: Int = 100) : Observable<APIPageableResponseListData<ImExprs>>


    //检测群组封号
    @Headers("Domain-Name: API_BASE_URL")
    @POST("v1/check/group")
    fun issueCheckOrgStatus(@Body apiParams : RequestBody): Observable<APIResponseData<OrgStatus>>


    //支付云群币
    @Headers("Domain-Name: API_BASE_URL")
    @POST("v1/send/package")
    fun issueCreateRPWithPay(@Body params : RequestBody) : Observable<APIResponseData<RPPaymentInfo>>


    //上传云群币支付结果
    @Headers("Domain-Name: API_BASE_URL")
    @POST("v1/red/is/pay")
    fun issueCheckRPIsPay(@Body apiParams : RequestBody) : Observable<APIResponse>


    //获取红包信息
    @Headers("Domain-Name: API_BASE_URL")
    @POST("v1/package/status")
    fun issueCheckRPStatus(@Body params : RequestBody) : Observable<APIResponse>


    //抢云群币
    @Headers("Domain-Name: API_BASE_URL")
    @POST("v1/rob/package")
    fun issueRobRedPacket(@Body params : RequestBody) : Observable<APIResponse>


    //获取抢云群币记录
    @Headers("Domain-Name: API_BASE_URL")
    @GET("v1/rob/record")
    fun issueGetRPRecord(
        @Query("red_order_id") red_order_id: String,
        @Query("page") page: Int = 1,
        @Query("size") size: Int = 20
    ): Observable<APIPageableResponseListData<IMRPRecord>>


    //云群币详情
    @Headers("Domain-Name: API_BASE_URL")
    @GET("v1/rob/detail")
    fun issueGetRPDetailInfo(@Query("red_order_id")red_order_id : String) : Observable<APIResponseData<IMRPDetail>>


    //专属云群币成员列表
    @Headers("Domain-Name: API_BASE_URL")
    @GET("v1/only/yours")
    fun issueGetRPSpecialMembers(
        @Query("red_order_id") red_order_id: String,
        @Query("page") page: Int = 1,
        @Query("size") size: Int = 20
    ): Observable<APIPageableResponseListData<CoreUserInfo>>


    //获取群组详细信息
    @Headers("Domain-Name: API_BASE_URL")
    @GET("v1/group/detail")
    fun issueGetGroupDetailInfo(@Query("hx_group_id") hx_group_id : String, @Query("type") type : String = "1") : Observable<APIResponseData<IMGroupInfo>>


    //获取群组成员
    @Headers("Domain-Name: API_BASE_URL")
    @POST("v1/group/member")
    fun issueGetGroupMembersOrManagers(@Body apiParams : RequestBody
    ) : Observable<APIPageableResponseListData<IMGroupMember>>


    //群主解散群聊
    @Headers("Domain-Name: API_BASE_URL")
    @POST("v1/dissolve/group")
    fun issueDissolveGroup(@Body apiParams : RequestBody) : Observable<APIResponse>

    //成员主动退群
    @Headers("Domain-Name: API_BASE_URL")
    @POST("v1/kick/member")
    fun issueExitGroup(@Body apiParams : RequestBody) : Observable<APIResponse>

    /**
     * 获取用户呢称
     */
    @Headers("Domain-Name: API_BASE_URL")
    @GET("v1/get/nick")
    fun issueGetOtherUserNickname(@Query("hx_user_id") hx_user_id:String):Observable<APIResponseData<IMUserNickname>>


}
