package com.elvedor.android.commonres.entity

/**
 * The server's payment order for WeChat Pay; for Alipay only sign is used, as the signed order string.
 */
class PaymentInfo {
    var appid: String? = null
    var mch_id: String? = null
    var prepay_id: String? = null
    var nonce_str: String? = null
    var time: String? = null
    var sign: String? = null
}
