/*
 * Receives a payment outcome through one method per result kind, each with a detail string.
 */
package io.library.android.pay.alipay;

public interface OnAliPayResultListener {
    void onPaySuccess(String detail);

    void onPayFailure(String detail);

    void onPayConfirming(String detail);

    void onPayCheck(String detail);
}
