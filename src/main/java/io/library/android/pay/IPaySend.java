package io.library.android.pay;

/**
 * 发起支付请求
 */
public interface IPaySend {
    /**
     * 发起请求
     */
    void send();
}
