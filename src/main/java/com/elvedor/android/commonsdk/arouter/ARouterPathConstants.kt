/*
 * Holds ARouter route path strings. Each path is built at compile time by joining a private group
 * prefix with a page name, so every route in a group shares its first segment. Because the
 * prefixes are private, callers only see the finished paths.
 */
package com.elvedor.android.commonsdk.arouter

/**
 * 类功能描述：通用的路由信息
 */
object ARouterPathConstants {
    /**
     * Public sentinel -1, separate from the path strings; nothing in this object reads it.
     */
    const val INVALID_FLAG = -1

    /**
     * Each path below is a compile-time template over this prefix, for example
     * PATH_INC_USER_CENTER becomes "/iInc/UserCenter". Renaming a prefix changes every path in its
     * group at once.
     */
    private const val INC = "/iInc"
    /**
     * 用户中心
     */
    const val PATH_INC_USER_CENTER = "$INC/UserCenter"

    /**
     * 金币充值页面
     */
    const val PATH_INC_GOLD_RECHARGE = "$INC/GoldRecharge"

    /**
     * 修改支付密码
     */
    const val PATH_INC_MODIFY_PAY_PASSWORD = "$INC/ModifyPayPassword"
    /**
     * 签到
     */
    const val PATH_INC_SIGNIN = "$INC/SignIn"
    /**
     * 用户资料卡
     */
    const val PATH_INC_USER_CARD = "$INC/UserCard"
    /**
     * 好友请求通知
     */
    const val PATH_INC_FRIEND_NOTIFICATION = "$INC/FriendNotification"
    /**
     * 提现通知
     */
    const val PATH_INC_WITHDRAW_NOTIFICATION = "$INC/WithdrawNotification"
    /**
     * 退款通知
     */
    const val PATH_INC_REFUND_NOTIFICATION = "$INC/RefundNotification"


    /**
     * Prefix for the shared resource group, which holds only the app error route.
     */
    private const val COMMON_RES = "/commonRes"
    /**
     * app异常
     */
    const val PATH_APP_ERROR = "$COMMON_RES/AppError"
    // -----------------------iApp------------------------------
    private const val APP = "/iApp"
    /**
     * 欢迎页
     */
    const val PATH_APP_WELCOME = "$APP/WelcomePage"
    /**
     * APP 首页
     */
    const val PATH_APP_HOME = "$APP/Homepage"


    /**
     * Prefix for group pages. PATH_SYSTEM_NOTIFICATION and PATH_UPGRADE_NOTIFICATION also sit
     * under this prefix, even though their names lack ORG.
     */
    private const val ORG = "/iOrg"
    /**
     * 联系人
     */
    const val PATH_ORG_CONTACTS = "$ORG/Contacts"
    /**
     * 创建群组
     */
    const val PATH_ORG_CREATE = "$ORG/Create"
    /**
     * 搜索
     */
    const val PATH_ORG_SEARCH = "$ORG/Search"
    /**
     * 群详情页面
     */
    const val PATH_ORG_DETAIL_INFO = "$ORG/DetailInfo"
    /**
     * 群通知
     */
    const val PATH_ORG_NOTIFICATION = "$ORG/Notification"
    /**
     * 群申请者通知
     */
    const val PATH_ORG_APPLIER_NOTIFICATION = "$ORG/ApplierNotification"
    /**
     * 系统通知
     */
    const val PATH_SYSTEM_NOTIFICATION = "$ORG/SystemNotification"
    /**
     * APP升级通知
     */
    const val PATH_UPGRADE_NOTIFICATION = "$ORG/UpgradeNotification"
    /**
     * 群成员
     */
    const val PATH_ORG_MEMBERS = "$ORG/GroupMembers"
    /**
     * 群冻结通知
     */
    const val PATH_ORG_FREEZE_NOTIFICATION = "$ORG/FreezeNotification"

    /**
     * 领导红包流水
     */
    const val PATH_ORG_RP_LEADER_RECORD = "$ORG/RPLeaderRecord"

    /**
     * 缴纳罚金对话框
     */
    const val PATH_ORG_PAY_FINE_DIALOG = "$ORG/PayFineDialog"

    /**
     * 缴纳罚金Activity
     */
    const val PATH_ORG_PAY_FINE_ACTIVITY = "$ORG/PayFineActivity"

    /**
     * 金币不足，提示用户充值 对话框
     */
    const val PATH_ORG_GOLD_LACK_DIALOG = "$ORG/GoldLackDialog"

    /**
     * Prefix for chat pages. PROVIDER_IM_SERVICE also sits under it, and it is the only constant
     * here named as a provider rather than a path.
     */
    private const val IM = "/iIM"
    /**
     * 发送红包
     */
    const val PATH_IM_RED_PACKET = "$IM/RedPacket"
    /**
     * 最近消息
     */
    const val PATH_IM_RECENT_MESSAGE = "$IM/RecentMessage"
    /**
     * 对话
     */
    const val PATH_IM_SESSION = "$IM/Session"
    /**
     * 聊天历史记录
     */
    const val PATH_IM_CHAT_HISTORY = "$IM/ChatHistory"
    /**
     * 新增一个表情组
     */
    const val PATH_IM_CREATE_EXPR_GROUP = "$IM/CreateExprGroup"
    /**
     * 表情管理：对表情组进行重命名
     */
    const val PATH_IM_RENAME_EXPR_GROUP = "$IM/RenameExprGroup"
    /**
     * 表情管理：对自定义表情组 进行删除
     */
    const val PATH_IM_DEL_EXPR_GROUP = "$IM/DelExprGroup"
    /**
     * 表情管理：表情排序
     */
    const val PATH_IM_SORT_EXPR_GROUP = "$IM/SortExprGroup"
    /**
     * 选择表情进行删除
     */
    const val PATH_IM_DEL_EXPRS = "$IM/DelExprs"
    /**
     * 对外提供的IM服务
     */
    const val PROVIDER_IM_SERVICE = "$IM/ServiceIMPL"

    /**
     * Web group prefix; unlike the other groups it begins with an uppercase letter.
     */
    private const val LIB_WEB = "/LibWeb"
    /**
     * 网页浏览器
     */
    const val PATH_WEB_BROWSER = "$LIB_WEB/WebBrowser"

    /**
     * Last group prefix; its routes resolve to "/iIsp/Shopping" and "/iIsp/StoreNotification".
     */
    private const val ISP = "/iIsp"
    /**
     * 商城
     */
    const val PATH_ISP_SHOPPING = "$ISP/Shopping"

    /**
     * 店铺购买消息通知
     */
    const val PATH_ISP_STORE_NOTIFICATION = "$ISP/StoreNotification"


}
