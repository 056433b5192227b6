/*
 * Declares the instant-messaging operations other modules can call without depending on the module
 * that implements them, since it extends ARouter's IProvider and can be looked up through
 * ARouter's service lookup. The operations cover group lifecycle, per-conversation mute and pin
 * flags, group and member profile updates, notification clearing, sticker and purchase sync, chat
 * cosmetics and login. Most calls return nothing. createEMGroup and loginHX deliver their outcome
 * through a completion callback, and the two check methods answer synchronously with a Boolean.
 */
package com.elvedor.android.commonres.aidl

import com.alibaba.android.arouter.facade.template.IProvider

interface IMServiceAIDL:IProvider {
    // 创建群
    fun createEMGroup(groupName:String, completion:(String)->Unit)
    // 开启群接收群消息
    fun openEMGroup(groupId:String)
    // 退出并删除群
    fun exitAndDeleteEMGroup(groupId:String)
    // 禁止群接收群消息
    fun blockEmGroupMessage(groupId:String)
    // 恢复群接收群消息
    fun unblockEmGroupMessage(groupId:String)
   // 会话设为免打扰
    fun setConversationToMute(groupId: String)
   // 取消会话免打扰
    fun cancelConversationMute(groupId: String)
    // 对会话置顶
    fun setConversationToTop(groupId: String)
   //关闭会话置顶
    fun cancelConversationTop(groupId: String)
   //判断会话是否免打扰
    fun checkConversationIsMutable(groupId: String):Boolean
   //判断会话是否置顶
    fun checkConversationIsTop(groupId: String):Boolean
    //修改群名称
    fun changeEMGroupName(groupId: String,groupName: String)
    //修改群头像
    fun changeEMGroupAvatar(groupId: String,groupAvatar: String)
    // 退出群
    fun exitEMGroup(groupId: String)
    // 发送群举报指令
    fun sendGroupReportCMD(hx_group_id: String)
    //发送群公告
    fun sendGroupAnnouncement(hx_group_id: String)
    //发送群内角色变更消息
    fun sendGroupRoleChangeMessage(hx_group_id: String, hx_user_id: String, userGroupNickname: String,roleChangeContent:String, roleChangeType:String)
    //发送群成员等级消息
    fun sendGroupRankMessage(hx_group_id: String, userGroupNickname: String,userHxUserId:String,groupRank:String)
    //向群内新加人发送群内信息
    fun sendGroupInfoCMDToNewUser(hx_user_id: String, hx_group_id:String, group_avatar: String ,groupName:String)
    //更新用户头像
    fun updateIMUserAvatar(hx_user_id:String,avatar:String)
    //更新用户群昵称
    fun updateIMUserGroupNickname(hx_group_id: String,hx_user_id:String,nickname:String)
    //更新用户群等级
    fun updateIMUserGroupRank(hx_group_id: String, hx_user_id: String, rank:String)


    //ext的扩展
    //保存单个群信息
    fun saveSingleEaseGroupInfo(jsonGroupInfo: String)
    //保存群列表信息
    fun saveEaseGroupListInfo(jsonGroupListInfo: String)

    //查询群内所有聊天消息
    fun queryGroupAllChatMessages(groupId: String)

    //退出并且清理缓存
    fun clearAndLogout()

    // 清除各类通知
    fun clearSystemNotification()

    /**
     * Each clear...Notification method below, like clearSystemNotification, targets a single
     * notification category, so callers clear one kind at a time.
     */
    fun clearShopNotification()

    fun clearWithdrawNotification()

    fun clearRefundNotification()

    fun clearUpgradeNotification()

    fun clearFriendNotification()

    fun clearOrgManagerNotification()

    fun clearOrgFreezeNotification()

    fun clearOrgApplierNotification()

    //同步用户的表情信息
    fun syncUserExprs()

    //同步用户的购买表情信息
    fun syncUserBoughtCommodities()

    /**
     * expiredTime is a nullable Long, so a caller may set an avatar box without giving an expiry.
     */
    fun updateUserActiveAvatarBox(avatarBox: String,expiredTime:Long?)

    /**
     * Same shape as updateUserActiveAvatarBox: a style value plus an optional expiry.
     */
    fun updateUserActiveColorfulNick(colorfulNick: String,expiredTime:Long?)

    /**
     * The send and receive bubbles each take a default value, an _ios value and a color, followed
     * by one shared optional expiry.
     */
    fun updateUserActiveChatBubble(chat_send_bubble:String,chat_send_bubble_ios:String,send_bubble_color:String,
    chat_receive_bubble:String,chat_receive_bubble_ios:String,receive_bubble_color:String,expiredTime:Long?)

    /**
     * The login result comes back through completion as a Boolean rather than as a return value,
     * so callers must continue their flow inside the callback.
     */
    fun loginHX(hx_user:String,hx_password:String,completion:(Boolean)->Unit)
}
