/*
 * Process-wide entry point that forwards each payment request to that request's own send(); the
 * three methods behave identically and differ only in name.
 */
package io.library.android.pay;

/**
 * 支付API
 */

public class PayAPI {
    private static PayAPI mInstance = null;

    public static PayAPI getInstance() {
        // Lazily creates the single instance; the second null check inside the lock stops two
        // threads that both passed the first check from each creating one.
        if(mInstance == null)
            synchronized (PayAPI.class) {
                if(mInstance==null)
                    mInstance = new PayAPI();
            }
        return mInstance;
    }
    /**
     * 发送支付宝请求
     * @param aliPayReq 支付宝请求参数
     */
    public void sendAliPayRequest(IPaySend aliPayReq){
        aliPayReq.send();
    }
    /**
     * 为确保安全，请本地对数据进行加密
     * @param aliPayReqSafely 支付宝请求参数
     */
    public void sendAliPayRequestSafely(IPaySend aliPayReqSafely){
        aliPayReqSafely.send();
    }
    /**
     * 发送微信支付请求
     * @param wxPayReq 发送参数
     */
    public void sendWxPayRequest(IPaySend wxPayReq){
        wxPayReq.send();
    }
}
