/*
 * Lazily created process-wide holder for the app ID and the most recently sent WxPayConfig. It
 * lets code that has no reference to the config, such as the result activity, read them later. The
 * app ID is written when a config is built, and the config itself when it is sent.
 */
package io.library.android.pay.wxpay;

class WXPayApi {
    private static WXPayApi payApi;

    private WXPayApi() {}

    static WXPayApi getInstance() {
        if (payApi == null) {
            payApi = new WXPayApi();
        }
        return payApi;
    }

    private WxPayConfig config;
    private String appId;

    WxPayConfig getWxPayConfig() {
        return config;
    }

    void setWxPayConfig(WxPayConfig config) {
        this.config = config;
    }

    void setWXPayAppID(String appId) {
        this.appId = appId;
    }

    String getWXPayAppID() {
        return appId;
    }

}
