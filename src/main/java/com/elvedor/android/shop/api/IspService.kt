/*
 * Declares the shop's HTTP endpoints as one Retrofit interface, and callers reach them through the
 * shared instance in the companion object. The endpoints cover a payment-password check, commodity
 * lists (recommended, by category, the user's store, notifications), commodity detail and equip
 * state, buying or renewing, equipping or unequipping, and setting a nickname colour. Each method
 * returns an RxJava Observable typed with the response wrappers and the nullable-field entities
 * from the entity package. Every endpoint sends the same "Domain-Name: API_BASE_URL" header. The
 * list endpoints default to page 1 with a size of 1000, except notifications, which default to 20
 * per page. The password check defaults to a body generated from an empty map, so callers can
 * invoke it without arguments.
 */
package com.elvedor.android.shop.api

import android.content.Context
import com.elvedor.android.commonsdk.api.APIPageableResponseListData
import com.elvedor.android.commonsdk.api.APIResponse
import com.elvedor.android.commonsdk.api.APIResponseData
import com.elvedor.android.commonsdk.api.APIResponseListData
import com.elvedor.android.commonsdk.util.APIDataHelper
import com.elvedor.android.shop.entity.CommodityAdornInfo
import com.elvedor.android.shop.entity.CommodityDetailResponse
import com.elvedor.android.shop.entity.CommodityItem
import com.elvedor.android.shop.entity.CommodityItemCategory
import com.elvedor.android.shop.entity.IspCommodityNotification
import com.elvedor.android.shop.entity.MyStoreItem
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
* @desc  internet service provider service 营运商API
*/
interface IspService {
    /**
     * Holds one shared service object, so callers write
     * IspService.ispServiceAPI.issueGetCommodityDetail(id) instead of building a Retrofit service
     * themselves.
     */
    companion object {

        //运营商 服务实例
        val ispServiceAPI: IspService by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            // Runs once, on first access to ispServiceAPI, under a lock because of SYNCHRONIZED
            // mode, so threads racing on that first access all receive the same instance. The
            // unchecked cast throws ClassCastException if BaseContext.getInstance() is not a
            // Context. If the initializer throws, Kotlin's lazy stores no value, so the next
            // access runs the initializer again.
            CBaseUtils.obtainAppComponentFromContext(BaseContext.getInstance() as Context).repositoryManager()
                    .obtainRetrofitService(IspService::class.java)
        }
    }

    /**
     * 查询用户是否设置支付密码
     */
    @POST("v1/check/pwd")
    @Headers("Domain-Name: API_BASE_URL")
    fun issueCheckPayPassword(@Body apiParams: RequestBody = APIDataHelper.generateRequestBody(mapOf()))
            : Observable<APIResponse>

    /**
     * 查询运营商优品列表
     */
    @GET("v1/last/recommend")
    @Headers("Domain-Name: API_BASE_URL")
    fun issueGetLatestRecommendCommodity(
                                       @Query("type") type: String,
                                       @Query("page") pageNum: Int = 1,
                                       @Query("size") pageSize: Int = 1000)
            : Observable<APIPageableResponseListData<CommodityItem>>

    /**
     * 查询运营商优品分类列表
     */
    @GET("v1/cate")
    @Headers("Domain-Name: API_BASE_URL")
    fun issueGetAllItemCategories()
            : Observable<APIResponseListData<CommodityItemCategory>>

    /**
     * 查询指定分类下的商品数据
     */
    @GET("v1/product/cate")
    @Headers("Domain-Name: API_BASE_URL")
    fun issueGetCommodityForCategory(@Query("id") category_id: String)
            : Observable<APIResponseListData<CommodityItem>>

    /**
     * 查询运营商商品详情数据
     */
    @GET("v1/detail")
    @Headers("Domain-Name: API_BASE_URL")
    fun issueGetCommodityDetail(@Query("id") id: String)
            : Observable<APIResponseData<CommodityDetailResponse>>

    /**
     * 查询商品装备使用状态
     */
    @GET("v1/product/adorn")
    @Headers("Domain-Name: API_BASE_URL")
    fun issueGetCommodityAdornState(@Query("id") id: String, @Query("cate_id") cate_id: String)
            : Observable<APIResponseData<CommodityAdornInfo>>

    /**
     * 用户购买或续费商品
     */
    @POST("v1/buy/product")
    @Headers("Domain-Name: API_BASE_URL")
    fun issueBuyOrRenewalProduct(@Body body: RequestBody)
            : Observable<APIResponse>

    /**
     * 装备商品
     */
    @POST("v1/set/adorn")
    @Headers("Domain-Name: API_BASE_URL")
    fun issueEquipCommodity(@Body body: RequestBody)
            : Observable<APIResponse>

    /**
     * 取消装备商品
     */
    @POST("v1/cancel/adorn")
    @Headers("Domain-Name: API_BASE_URL")
    fun issueUnsetEquipCommodity(@Body body: RequestBody)
            : Observable<APIResponse>

    /**
     * 查询我的商店商品列表
     */
    @GET("v1/my/house")
    @Headers("Domain-Name: API_BASE_URL")
    fun issueGetMyStoreList(@Query("page") pageNum: Int = 1,
                                       @Query("size") pageSize: Int = 1000)
            : Observable<APIPageableResponseListData<MyStoreItem>>

    /**
     * 查询商品操作消息提醒
     */
    @GET("v1/store/msg")
    @Headers("Domain-Name: API_BASE_URL")
    fun issueGetIspNotifications(@Query("page") pageNum: Int = 1,
                             @Query("size") pageSize: Int = 20)
            : Observable<APIPageableResponseListData<IspCommodityNotification>>

    /**
     * 为用户昵称设置颜色
     */
    @POST("v1/set/nick/color")
    @Headers("Domain-Name: API_BASE_URL")
    fun issueSetNickColorful(@Body body: RequestBody)
            : Observable<APIResponse>
}
