/*
 * Declares empty nested classes that act purely as distinct marker types.
 */
package com.elvedor.android.usercenter.event

class IncEvent {

    //刷新荣誉值首页
    class REFRESH_GOLD_PAGE

    //刷新钱包页
    class REFRESH_WALLET_PAGE
}
