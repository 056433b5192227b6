/*
 * Shared literal values: paging and placeholder defaults, the log tag, the Config keys used for
 * persisted state, intent or route parameter names, and reason strings for losing the account
 * session.
 */
package com.elvedor.android.commonres.app

object AppConstants {
    /**
     * Paging starts at 1, not 0.
     */
    const val DEFAULT_PAGE_INDEX = 1
    const val DEFAULT_TEXT_PLACEHOLDER = "-"
    const val DIALOG_AUTO_DISMISS_TIME = 3L

    const val LOG_TAG = "iQmi_Log"

    // SP 中缓存 Key 值
    const val config_Token = "config_token"
    const val config_loginMobile = "config_login_mobile"
    const val config_loginUser = "config_login_user"

    // 本地 Cache
    const val CONFIG_CHAT_OPEN_SPEAKER = "config_chat_open_speaker"
    const val CONFIG_CHAT_VIBRATE_NOTIFY = "config_chat_vibrate_notify"
    const val CONFIG_CHAT_SOUND_NOTIFY = "config_chat_sound_notify"

    /**
     * AppFormStorage reads these keys; the two launch flags default to true when they have never
     * been written.
     */
    const val CONFIG_LAUNCH_AFTER_DOWNLOAD = "config_launch_after_download"
    const val CONFIG_LAUNCH_AFTER_INSTALLED = "config_launch_after_installed"
    /**
     * Holds the version code as a string, which AppFormStorage parses back into an integer.
     */
    const val LAST_APP_VERSION_CODE = "config_last_app_version_code"

    const val PARAM_HX_GROUP_ID = "hx_group_id"
    const val PARAM_HX_USER_ID = "hx_user_id"
    const val PARAM_OTHER_USER_ID = "other_user_id"

    const val PARAM_BREAK_BACK = "breakBack"

    // 支付订单金额
    const val PARAM_PAY_MONEY = "app_pay_money"

    // webview 参数
    const val PARAM_WEB_PARAMETER = "param_web_parameter"
    const val PARAM_WEB_TITLE = "title"
    const val PARAM_WEB_URL = "param_web_url"

    // 账号被踢相关
    const val ACCOUNT_CONFLICT = "conflict"
    const val ACCOUNT_REMOVED = "account_removed"
    const val ACCOUNT_FORBIDDEN = "user_forbidden"
    const val ACCOUNT_KICKED_BY_CHANGE_PASSWORD = "kicked_by_change_password"
    const val ACCOUNT_KICKED_BY_OTHER_DEVICE = "kicked_by_another_device"

    //APP切换的主页变量
    const val CHOOSE_MAIN_TAB = "param_choose_main_tab"

    //ApiBaseURL
    const val API_BASE_URL = "API_BASE_URL"

    //默认货币单位
    const val DEFAULT_MONEY_SYMBOL = "￥"

    const val APP_CONCAT = "τ"
}
