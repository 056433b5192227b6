package com.elvedor.android.commonsdk.event

import com.elvedor.android.commonsdk.api.APIErrorToast

/**
 * Only a namespace. Nested Kotlin classes are static, so each event is built without a
 * CommonBusEvent instance. Events without fields are told apart by type alone. ShowMessageEvent
 * carries msg and msgId, and either may be null.
 */
class CommonBusEvent {

    /**
     * 通知app从后台转到前台
     */
    class AppComeForegroundEvent

    /**
     * 登录失效，登录token失效了
     */
    class TokenInvalidEvent

    /**
     * 显示弹框Event，可支持成功/失败/提醒三种window显示效果
     * @param type 弹框类型：成功、失败或提醒
     * @param msg 显示信息
     * @param msgId 显示信息的资源id
     */
    class ShowMessageEvent(var type: StatusDialogType, var msg: String? = null, val msgId: Int? = null)

    /**
     * 显示加载提示框
     */
    class ShowLoadingEvent(var show: Boolean)

    /**
     * 显示API一些异常信息
     */
    class ShowAPIErrorToastEvent(val apiErrorToast: APIErrorToast)

    /**
     * 登录成功后或者登出操作
     *
     * @param authorizated true 成功执行了登录操作，false 执行登出操作
     */
    class LoginOrLogoutEvent(val authorizated: Boolean)

    /**
     * 用户更改了昵称
     */
    class UpdateNicknameEvent

    /**
     * 用户更改了头像
     */
    class UpdateUserAvatarEvent

    /**
     * 清空当前所有聊天窗口
     */
    class ClearAllChatWindowEvent

    /**
     * 清空当前所有聊天数据，包括聊天记录，联系人
     */
    class ClearAllChatLocalDataEvent

    /**
     * 环信用户异常
     */
    class IMUserExceptionEvent(val exception: String)

    /**
     * 群主或者管理员将群成员请出社团，或者群成自己退出了社团
     */
    class ExitOrLeaveGroupEvent

    /**
     * 群成员缴纳了罚金，群内刷新所有信息
     */
    class RefeshChatAfterPayFineEvent

    /**
     * 未读消息数量变化通知
     * @param unreadCount 未读信息数量
     */
    class UnreadMsgCountEvent(val unreadCount: Int)
}
