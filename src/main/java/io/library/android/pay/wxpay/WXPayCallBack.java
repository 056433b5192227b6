/*
 * Receives a payment outcome; a failure carries a numeric code and a message.
 */
package io.library.android.pay.wxpay;

public interface WXPayCallBack {
    void paySuccess();

    void payFail(int error_code, String error);
}
