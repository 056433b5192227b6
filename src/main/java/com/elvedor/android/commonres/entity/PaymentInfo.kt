package com.elvedor.android.commonres.entity

/**
 * A payment order from the server: the WeChat Pay request fields, or for Alipay the whole signed
 * order string in sign.
 */
class PaymentInfo {
    var appid: String? = null
    var mch_id: String? = null
    var prepay_id: String? = null
    var nonce_str: String? = null
    var time: String? = null
    var sign: String? = null
}
