package com.elvedor.android.im.api

/**
 * The answer to v1/send/package: the red packet's order id and, for WeChat Pay, the signed payment
 * request (appid, mch_id, prepay_id, nonce_str, time, sign).
 */
class RPPaymentInfo {
    var red_order_id: String? = null
    var appid: String? = null
    var mch_id: String? = null
    var prepay_id: String? = null
    var nonce_str: String? = null
    var time: String? = null
    var sign: String? = null
}
