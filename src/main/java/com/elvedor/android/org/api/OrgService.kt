/*
 * Declares the Retrofit endpoints used by the group features: creating and searching groups,
 * paging through joined or created groups and notifications, member and moderation actions,
 * join-way settings and payments. Every method returns an RxJava Observable of a response wrapper,
 * and every POST method takes a RequestBody that the caller has already built. When called from
 * Kotlin, the paged GETs default to page 1 and size 20. Some methods share a path: group/detail
 * differs only by its type default ("2" for manage info, "1" for detail info), while group/modify
 * and kick/member each serve several methods, so those calls differ only in the body the caller
 * passes.
 */
package com.elvedor.android.org.api

import android.content.Context
import com.elvedor.android.commonres.entity.PaymentInfo
import com.elvedor.android.commonsdk.api.APIPageableResponseListData
import com.elvedor.android.commonsdk.api.APIResponse
import com.elvedor.android.commonsdk.api.APIResponseData
import com.elvedor.android.org.entity.OrgCreateGroup
import com.elvedor.android.org.entity.OrgFreezeNotification
import com.elvedor.android.org.entity.OrgGroupCode
import com.elvedor.android.org.entity.OrgGroupInfo
import com.elvedor.android.org.entity.OrgGroupMember
import com.elvedor.android.org.entity.OrgGroupNotification
import com.elvedor.android.org.entity.OrgGroupShareInfo
import com.elvedor.android.org.entity.OrgLookGroupJoinWayEntity
import com.elvedor.android.org.entity.OrgRPRecord
import com.elvedor.android.org.entity.OrgSearchGroup
import com.elvedor.android.org.entity.OrgSysNotificationDetail
import com.elvedor.android.org.entity.OrgSystemNotification
import com.elvedor.android.org.entity.OrgUpgradeNotification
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
 * API 服务
 */
interface OrgService {

    /**
     * 创建群组
     */
    @POST("v1/create/org")
    @Headers("Domain-Name: API_BASE_URL")
    fun issueCreateGroup(@Body apiParams: RequestBody): Observable<APIResponseData<OrgCreateGroup>>

    /**
     * 搜索群组
     */
    @POST("v1/search")
    @Headers("Domain-Name: API_BASE_URL")
    fun issueSearchGroup(@Body apiParams: RequestBody): Observable<APIResponseData<OrgSearchGroup>>

    /**
     * 加入的群组
     */
    @GET("v1/join/org")
    @Headers("Domain-Name: API_BASE_URL")
    fun issueGetMineJoinGroup(
            @Query("page") pageNum: Int = 1,
            @Query("size") pageSize: Int = 20)
            : Observable<APIPageableResponseListData<OrgCreateGroup>>

    /**
     * 我创建的群组
     */
    @GET("v1/my/create")
    @Headers("Domain-Name: API_BASE_URL")
    fun issueGetMineCreateGroup(
            @Query("page") pageNum: Int = 1,
            @Query("size") pageSize: Int = 20)
            : Observable<APIPageableResponseListData<OrgCreateGroup>>

    /**
     * 随机生成群组码
     */
    @POST("v1/make/code")
    @Headers("Domain-Name: API_BASE_URL")
    fun issueRandomMakeGroupCode(@Body apiParams: RequestBody): Observable<APIResponseData<OrgGroupCode>>

    /**
     * 付费获取随机群组码
     */
    @POST("v1/pay/code")
    @Headers("Domain-Name: API_BASE_URL")
    fun issuePayRandomGroupCode(@Body apiParams: RequestBody): Observable<APIResponseData<OrgGroupCode>>

    /**
     * 给群主红包
     *
     * @PS: 给群主发红包后加入群组
     */
    @POST("v1/pay/group")
    @Headers("Domain-Name: API_BASE_URL")
    fun issuePayForJoinGroup(@Body params: RequestBody): Observable<APIResponseData<PaymentInfo>>

    /**
     * 群组付费
     *
     * @PS: 群组解冻
     */
    @POST("v1/pay/freeze/group")
    @Headers("Domain-Name: API_BASE_URL")
    fun issuePayForFreezeGroup(@Body params: RequestBody): Observable<APIResponseData<PaymentInfo>>

    /**
     * 申请入群
     */
    @POST("v1/apply")
    @Headers("Domain-Name: API_BASE_URL")
    fun issueApplyJoinGroup(@Body apiParams: RequestBody): Observable<APIResponse>

    /**
     * 申请通知
     */
    @GET("v1/apply/msg")
    @Headers("Domain-Name: API_BASE_URL")
    fun issueGetApplierNotifications(
            @Query("page") pageNum: Int = 1,
            @Query("size") pageSize: Int = 20)
            : Observable<APIPageableResponseListData<OrgGroupNotification>>

    /**
     * 申请通知详情
     */
    @GET("v1/user/msg")
    @Headers("Domain-Name: API_BASE_URL")
    fun issueGetApplierNotificationDetailInfo(@Query("apply_id") id: String): Observable<APIResponseData<OrgGroupNotification>>

    /**
     * 群组通知
     */
    @GET("v1/notice")
    @Headers("Domain-Name: API_BASE_URL")
    fun issueGetGroupNotifications(
            @Query("page") pageNum: Int = 1,
            @Query("size") pageSize: Int = 20)
            : Observable<APIPageableResponseListData<OrgGroupNotification>>

    /**
     * 解冻通知
     */
    @GET("v1/frost/msg")
    @Headers("Domain-Name: API_BASE_URL")
    fun issueGetFreezeNotifications(
            @Query("page") pageNum: Int = 1,
            @Query("size") pageSize: Int = 20)
            : Observable<APIPageableResponseListData<OrgFreezeNotification>>

    /**
     * 系统通知
     */
    @GET("v2/office")
    @Headers("Domain-Name: API_BASE_URL")
    fun issueGetSystemNotifications(
            @Query("page") pageNum: Int = 1,
            @Query("size") pageSize: Int = 20)
            : Observable<APIPageableResponseListData<OrgSystemNotification>>

    /**
     * 升级通知
     */
    @GET("v2/version")
    @Headers("Domain-Name: API_BASE_URL")
    fun issueGetUpgradeNotifications(
            @Query("page") pageNum: Int = 1,
            @Query("size") pageSize: Int = 20)
            : Observable<APIPageableResponseListData<OrgUpgradeNotification>>

    /**
     * 系统通知详情
     */
    @GET("v2/info/detail")
    @Headers("Domain-Name: API_BASE_URL")
    fun issueGetSystemNotifications(@Query("office_id") office_id: String): Observable<APIResponseData<OrgSysNotificationDetail>>


    /**
     * 升级通知详情
     */
    @GET("v2/ver/detail")
    @Headers("Domain-Name: API_BASE_URL")
    fun issueGetUpgradeNotifications(@Query("version_id") version_id: String): Observable<APIResponseData<OrgSysNotificationDetail>>

    /**
     * 群组通知详情
     */
    @GET("v1/apply/detail")
    @Headers("Domain-Name: API_BASE_URL")
    fun issueGetGroupNotificationDetailInfo(@Query("apply_id") id: String): Observable<APIResponseData<OrgGroupNotification>>

    /**
     * 群组分享详情
     */
    @GET("v1/share/group")
    @Headers("Domain-Name: API_BASE_URL")
    fun issueGetGroupShareInfo(@Query("hx_group_id") hx_group_id: String): Observable<APIResponseData<OrgGroupShareInfo>>

    /**
     * 群管理 - 群组状态
     */
    @GET("v1/group/detail")
    @Headers("Domain-Name: API_BASE_URL")
    fun issueGetGroupManageInfo(@Query("hx_group_id") hx_group_id: String, @Query("type") type: String = "2")
            : Observable<APIResponseData<OrgGroupInfo>>

    /**
     * 群组详情
     */
    @GET("v1/group/detail")
    @Headers("Domain-Name: API_BASE_URL")
    fun issueGetGroupDetailInfo(@Query("hx_group_id") hx_group_id: String, @Query("type") type: String = "1")
            : Observable<APIResponseData<OrgGroupInfo>>

    /**
     * 修改群组信息
     */
    @POST("v1/group/modify")
    @Headers("Domain-Name: API_BASE_URL")
    fun issueModifyGroupInfo(@Body apiParams: RequestBody): Observable<APIResponse>

    /**
     * 修改群组介绍
     */
    @POST("v1/group/modify")
    @Headers("Domain-Name: API_BASE_URL")
    fun issueModifyGroupIntroductionInfo(@Body apiParams: RequestBody): Observable<APIResponse>

    /**
     * 修改群组公告
     */
    @POST("v1/group/modify")
    @Headers("Domain-Name: API_BASE_URL")
    fun issueModifyGroupAnnouncementInfo(@Body apiParams: RequestBody): Observable<APIResponse>

    /**
     * 获取群组聊天成员 or 管理员
     */
    @POST("v1/group/member")
    @Headers("Domain-Name: API_BASE_URL")
    fun issueGetGroupMembersOrManagers(@Body apiParams: RequestBody): Observable<APIPageableResponseListData<OrgGroupMember>>

    /**
     * 获取群组禁言列表
     */
    @POST("v1/shut/list")
    @Headers("Domain-Name: API_BASE_URL")
    fun issueGetGroupMuteListMembers(@Body apiParams: RequestBody): Observable<APIPageableResponseListData<OrgGroupMember>>

    /**
     * 移除 | 黑名单
     */
    @POST("v1/cancel/block")
    @Headers("Domain-Name: API_BASE_URL")
    fun issueRemoveFromBlackList(@Body apiParams: RequestBody): Observable<APIResponse>

    /**
     * 踢出群组
     */
    @POST("v1/kick/member")
    @Headers("Domain-Name: API_BASE_URL")
    fun issueKickoutSomeone(@Body apiParams: RequestBody): Observable<APIResponse>

    /**
     * 解散群组
     */
    @POST("v1/dissolve/group")
    @Headers("Domain-Name: API_BASE_URL")
    fun issueDissolveGroup(@Body apiParams: RequestBody): Observable<APIResponse>

    /**
     * 退出群组
     */
    @POST("v1/kick/member")
    @Headers("Domain-Name: API_BASE_URL")
    fun issueExitGroup(@Body apiParams: RequestBody): Observable<APIResponse>

    /**
     * 移除 | 禁言
     */
    @POST("v1/cancel/shut")
    @Headers("Domain-Name: API_BASE_URL")
    fun issueRemoveFromMuteList(@Body apiParams: RequestBody): Observable<APIResponse>

    /**
     * 加入黑名单
     */
    @POST("v1/block/member")
    @Headers("Domain-Name: API_BASE_URL")
    fun issueAddSomeoneToBlackList(@Body apiParams: RequestBody): Observable<APIResponse>

    /**
     * 加入禁言
     */
    @POST("v1/shut/up")
    @Headers("Domain-Name: API_BASE_URL")
    fun issueAddSomeoneToMuteList(@Body apiParams: RequestBody): Observable<APIResponse>

    /**
     * 设置会话免打扰
     */
    @POST("v1/set/mutable")
    @Headers("Domain-Name: API_BASE_URL")
    fun issueMuteConversation(@Body apiParams: RequestBody): Observable<APIResponse>

    /**
     * 取消管理员
     */
    @POST("v1/cancel/manager")
    @Headers("Domain-Name: API_BASE_URL")
    fun issueUnsetSomeoneToManager(@Body apiParams: RequestBody): Observable<APIResponse>

    /**
     * 设置管理员
     */
    @POST("v1/set/manager")
    @Headers("Domain-Name: API_BASE_URL")
    fun issueSetSomeoneToManager(@Body apiParams: RequestBody): Observable<APIResponse>

    /**
     * 设置成员头衔
     */
    @POST("v1/set/title")
    @Headers("Domain-Name: API_BASE_URL")
    fun issueSetMemberRank(@Body apiParams: RequestBody): Observable<APIResponse>

    /**
     * 设置个人群昵称
     */
    @POST("v1/set/nick/name")
    @Headers("Domain-Name: API_BASE_URL")
    fun issueSetGroupNickname(@Body apiParams: RequestBody): Observable<APIResponse>

    /**
     * 同意 | 拒绝
     */
    @POST("v1/rec/deny")
    @Headers("Domain-Name: API_BASE_URL")
    fun issueRecOrDenyGroup(@Body apiParams: RequestBody): Observable<APIResponse>

    /**
     * 举报群组
     */
    @POST("v1/report/group")
    @Headers("Domain-Name: API_BASE_URL")
    fun issueSendGroupReport(@Body apiParams: RequestBody): Observable<APIResponse>

    /**
     * 设置群组入群方式
     */
    @POST("v1/set/way")
    @Headers("Domain-Name: API_BASE_URL")
    fun issueSetGroupJoinWay(@Body apiParams: RequestBody): Observable<APIResponse>

    /**
     * 设置群组入群方式(查看)
     */
    @GET("v1/look/way")
    @Headers("Domain-Name: API_BASE_URL")
    fun issueLookGroupJoinWay(@Query("hx_group_id") hx_group_id: String): Observable<APIResponseData<OrgLookGroupJoinWayEntity>>

    /**
     * 获取群组红包详情
     */
    @GET("v1/send/detail")
    @Headers("Domain-Name: API_BASE_URL")
    fun issueGetRPLeaderRecord(@Query("hx_group_id") hx_group_id: String, @Query("page") page: Int = 1, @Query("size") size: Int = 20): Observable<APIPageableResponseListData<OrgRPRecord>>

    /**
     * 获取黑名单列表
     */
    @POST("v1/block/list")
    @Headers("Domain-Name: API_BASE_URL")
    fun issueGetGroupBlackListMembers(@Body apiParams: RequestBody): Observable<APIPageableResponseListData<OrgGroupMember>>

    /**
     * Holds one shared OrgService instance, so callers use OrgService.orgServiceAPI instead of
     * building their own.
     */
    companion object {

        // The service is created on first access under a lock, so concurrent first reads from
        // several threads all get the same object, and later reads return the cached value. If the
        // initializer throws, Kotlin's lazy stores nothing and the next access runs it again.
        val orgServiceAPI: OrgService by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            // BaseContext.getInstance() must already return a Context by the first access, or the
            // cast throws ClassCastException. The app component reached from it supplies the
            // repository manager, which is given this interface's class, and its result becomes
            // the shared instance.
            CBaseUtils.obtainAppComponentFromContext(BaseContext.getInstance() as Context)
                    .repositoryManager()
                    .obtainRetrofitService(OrgService::class.java)
        }

    }

}
