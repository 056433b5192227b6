/*
 * Builds a mobile payment request from the values set on its Builder and sends it through the
 * payment SDK. send first registers the app. It reports code 3 if the payment app is missing, then
 * fills a PayReq and either sends it or reports code 4 when the request's own argument check
 * fails. Without a callback these failures are not reported anywhere.
 */
package io.library.android.pay.wxpay;

import android.content.Context;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.library.android.pay.IPaySend;

public class WxPayConfig implements IPaySend {

    public final static String TAG = "lib_WxPay";
    private Context mContext;

    private Builder builder;
    private WXPayCallBack callBack = null;
    IWXAPI mWXApi;

    /**
     * The app ID goes into the singleton at build time, so the last config built sets the ID that
     * the result activity uses, even if an earlier config is the one sent.
     */
    private WxPayConfig(Builder builder) {
        this.mContext = builder.context;
        this.builder = builder;
        this.callBack = builder.callBack;
        WXPayApi.getInstance().setWXPayAppID(builder.appId);
    }

    WXPayCallBack getCallBack() {
        return callBack;
    }

    @Override
    public void send() {
        // This runs before any early return, so the singleton holds this config even when sending
        // fails.
        WXPayApi.getInstance().setWxPayConfig(WxPayConfig.this);
        mWXApi = WXAPIFactory.createWXAPI(mContext, null);

        String appId = builder.appId;
        mWXApi.registerApp(appId);

        // Both conditions must hold to stop here. With no callback set, a missing app does not end
        // the method, and the request is still built and possibly sent.
        if (!mWXApi.isWXAppInstalled() && getCallBack() != null) {
            getCallBack().payFail(3, "Not Installed or Not Support");
            return;
        }

        PayReq payReq = new PayReq();
        payReq.appId = appId;
        payReq.partnerId = builder.partnerId;
        payReq.prepayId = builder.prepayId;
        // The builder field already defaults to this value, so the fallback only matters after
        // setPackageValue(null).
        payReq.packageValue = builder.packageValue != null ? builder.packageValue : "Sign=WXPay";
        payReq.nonceStr = builder.nonceStr;
        payReq.timeStamp = builder.timeStamp;
        payReq.sign = builder.sign;

        // The SDK's validation of the filled fields; when it fails, nothing is sent.
        boolean checkArgs = payReq.checkArgs();
        if (checkArgs) {
            mWXApi.sendReq(payReq);
        } else {
            if (getCallBack() != null) {
                getCallBack().payFail(4, "Pay args not legal");
            }
        }
    }

    public static class Builder {
        private Context context;
        private String appId;
        private String partnerId;
        private String prepayId;
        /**
         * send restores this default when the value has been set to null.
         */
        private String packageValue = "Sign=WXPay";
        private String nonceStr;
        private String timeStamp;
        private String sign;

        private WXPayCallBack callBack;

        public Builder with(Context context) {
            this.context = context;
            return this;
        }

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setPartnerId(String partnerId) {
            this.partnerId = partnerId;
            return this;
        }

        public Builder setPrepayId(String prepayId) {
            this.prepayId = prepayId;
            return this;
        }

        public Builder setPackageValue(String packageValue) {
            this.packageValue = packageValue;
            return this;
        }

        public Builder setNonceStr(String nonceStr) {
            this.nonceStr = nonceStr;
            return this;
        }

        public Builder setTimeStamp(String timeStamp) {
            this.timeStamp = timeStamp;
            return this;
        }

        public Builder setSign(String sign) {
            this.sign = sign;
            return this;
        }

        public Builder setCallBack(WXPayCallBack callBack) {
            this.callBack = callBack;
            return this;
        }

        public WxPayConfig build() {
            return new WxPayConfig(this);
        }
    }

}
