package com.elvedor.android.commonsdk.api

/**
 * 类功能描述：服务端统一错误代码
 */
object ServerErrorCode {
    /**
     * 抢红包，当前用户不是红包的接收人，代码：80000
     */
    const val ERROR_RP_NOT_FOR_YOU = 80000
    /**
     * 抢红包，红包已过期，代码：80001
     */
    const val ERROR_RP_EXPIRED = 80001
    /**
     * 抢红包，红包未付钱，代码：80002
     */
    const val ERROR_RP_NOT_PAYED = 80002
    /**
     * 抢红包，红包无效，代码：80004
     */
    const val ERROR_RP_CHECK_FAILURE = 80004

    /**
     * 未设置交易密码，代码：50002
     */
    const val ERROR_NEED_SET_PAY_PASSWORD = 50002
    /**
     * 群管理-更改社团名称次数达上限，代码：50001
     */
    const val ERROR_CHANGE_ORG_CODE_LIMIT = 50001

    /**
     * 余额不足（金币不足），代码：50004
     */
    const val ERROR_GOLD_LACK = 50004

    /**
     * 交易失败，代码：40004
     */
    const val ERROR_TRANSACTION_FAILURE = 40004
}
