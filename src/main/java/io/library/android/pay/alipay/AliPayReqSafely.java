/*
 * Sends an Alipay payment whose signature is made outside the app, either as a complete pay string
 * from a server or as a raw order string plus its separately computed signature. send() picks the
 * source and assembles the final string if needed, then, like AliPayReq, runs the Alipay SDK on a
 * new thread and routes the result map through an AliPaySafelyHandler to the listener.
 * AliPayOrderInfo produces the raw order string in the same field format, so it can be signed
 * elsewhere and both pieces passed to the Builder. Build it on a thread with a Looper.
 */
package io.library.android.pay.alipay;

import android.app.Activity;
import android.os.Message;

import com.alipay.sdk.app.PayTask;

import io.library.android.pay.IPaySend;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 发送更加安全的Ali支付码
 */
public class AliPayReqSafely implements IPaySend{
    private Activity mActivity;
    private String rawAliPayOrderInfo;//支付信息
    private String signedAliPayOrderInfo;//加密之后的支付信息
    private String aliPayInfobyServer;//服务器获取的支付信息


    //回调Handler
    private AliPaySafelyHandler mHandler;

    /**
     * Private, so instances come only from Builder.build(); fields are copied unchecked and the
     * choice between inputs is made in send().
     */
    private AliPayReqSafely(Builder builder){
        this.mActivity = builder.activity;
        this.rawAliPayOrderInfo = builder.rawAliPayOrderInfo;
        this.signedAliPayOrderInfo = builder.signedAliPayOrderInfo;
        this.aliPayInfobyServer = builder.aliPayInfobyServer;
        mHandler = new AliPaySafelyHandler();
        mHandler.setOnAliPayResultListener(builder.mOnAliPayListener);
    }

    @Override
    public void send() {
        // Server-supplied info wins: when set, it is sent verbatim and the raw and signed fields
        // are ignored even if present.
        String payInfo = aliPayInfobyServer;
        if (payInfo ==null){
            // Without server info both halves are needed; e.g. raw set but signed null throws
            // here, before any thread starts.
            if (rawAliPayOrderInfo == null || signedAliPayOrderInfo ==null){
                throw new IllegalArgumentException("you must provide raw info and signed info");
            }
            // Pre-seeded with the unencoded signature so that, should encoding fail, the raw
            // signature is still sent.
            String sign = signedAliPayOrderInfo;
            try {
                // 仅需对sign 做URL编码
                sign = URLEncoder.encode(signedAliPayOrderInfo, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Same layout as AliPayReq, raw&sign="encoded"&sign_type="RSA"; the raw part must be
            // exactly the string that was signed.
            payInfo = rawAliPayOrderInfo+"&sign=\""+sign+"\"&"+getSignType();
        }
        startSendPay(payInfo);
    }
    /**
     * 发送支付请求
     * @param payInfo 支付信息
     */
    private void startSendPay(final String payInfo){
        // Same dispatch as AliPayReq.send(): payV2 runs on a fresh thread and its map is posted to
        // mHandler as SDK_PAY_FLAG, so the listener fires on the constructing thread.
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                // 构造PayTask 对象
                PayTask alipay = new PayTask(mActivity);
                // 调用支付接口，获取支付结果
                Map<String, String> aliPayResult = alipay.payV2(payInfo,true);
                Message msg = new Message();
                msg.what = AliPaySafelyHandler.SDK_PAY_FLAG;
                msg.obj = aliPayResult;
                mHandler.sendMessage(msg);
            }
        };
        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        // Returns immediately; each call starts its own thread, with nothing to join or cancel it.
        payThread.start();
    }

    /**
     * 构造订单
     */
    private static String getOrderInfo(String partner, String seller, String outTradeNo, String subject, String body, String price, String callbackUrl) {
        // 签约合作者身份ID
        String orderInfo = "partner=" + "\"" + partner + "\"";

        // 签约卖家支付宝账号
        orderInfo += "&seller_id=" + "\"" + seller + "\"";

        // 商户网站唯一订单号
        orderInfo += "&out_trade_no=" + "\"" + outTradeNo + "\"";

        // 商品名称
        orderInfo += "&subject=" + "\"" + subject + "\"";

        // 商品详情
        orderInfo += "&body=" + "\"" + body + "\"";

        // 商品金额
        orderInfo += "&total_fee=" + "\"" + price + "\"";

        // 服务器异步通知页面路径
        orderInfo += "&notify_url=" + "\"" + callbackUrl + "\"";

        // 服务接口名称， 固定值
        orderInfo += "&service=\"mobile.securitypay.pay\"";

        // 支付类型， 固定值
        orderInfo += "&payment_type=\"1\"";

        // 参数编码， 固定值
        orderInfo += "&_input_charset=\"utf-8\"";

        // 设置未付款交易的超时时间
        // 默认30分钟，一旦超时，该笔交易就会自动被关闭。
        // 取值范围：1m～15d。
        // m-分钟，h-小时，d-天，1c-当天（无论交易何时创建，都在0点关闭）。
        // 该参数数值不接受小数点，如1.5h，可转换为90m。
        orderInfo += "&it_b_pay=\"30m\"";

        // 支付宝处理完请求后，当前页面跳转到商户指定页面的路径，可空
        orderInfo += "&return_url=\"m.alipay.com\"";

        // Static so the nested AliPayOrderInfo can call it without an AliPayReqSafely instance;
        // values are quoted as given, so a null field appears as the text null.
        return orderInfo;
    }

    /**
     * get the sign type we use. 获取签名方式
     */
    private String getSignType() {
        // Appended only on the raw-plus-signed path; server-supplied info is sent with nothing
        // added.
        return "sign_type=\"RSA\"";
    }

    /**
     * 用于自己生成订单，以便用自己的公钥和私钥生成签名来进行支付
     */
    public static class AliPayOrderInfo{
        /**
         * Package-private fields set through the chained setters below; any left unset reach the
         * order string as null.
         */
        String partner;
        String seller;
        String outTradeNo;
        String subject;
        String body;
        String price;
        String callbackUrl;

        public AliPayOrderInfo setPartner(String partner) {
            this.partner = partner;
            return this;
        }

        public AliPayOrderInfo setSeller(String seller) {
            this.seller = seller;
            return this;
        }

        public AliPayOrderInfo setOutTradeNo(String outTradeNo) {
            this.outTradeNo = outTradeNo;
            return this;
        }

        public AliPayOrderInfo setSubject(String subject) {
            this.subject = subject;
            return this;
        }

        public AliPayOrderInfo setBody(String body) {
            this.body = body;
            return this;
        }

        public AliPayOrderInfo setPrice(String price) {
            this.price = price;
            return this;
        }

        public AliPayOrderInfo setCallbackUrl(String callbackUrl) {
            this.callbackUrl = callbackUrl;
            return this;
        }
        /**
         * Yields the string to sign elsewhere; that same string goes to
         * Builder.setRawAliPayOrderInfo and its signature to setSignedAliPayOrderInfo.
         */
        public String createOrderInfo(){
            return getOrderInfo(partner,seller,outTradeNo,subject,body,price,callbackUrl);
        }
    }

    /**
     * 构造器
     */
    public static class Builder{

        private Activity activity;

        private String rawAliPayOrderInfo;//支付信息
        private String signedAliPayOrderInfo;//加密之后的支付信息
        private String aliPayInfobyServer;//服务器获取的支付信息
        private OnAliPayResultListener mOnAliPayListener;

        public Builder with(Activity activity){
            this.activity = activity;
            return this;
        }
        public Builder setRawAliPayOrderInfo(String rawAliPayOrderInfo){
            this.rawAliPayOrderInfo = rawAliPayOrderInfo;
            return this;
        }
        public Builder setSignedAliPayOrderInfo(String signedAliPayOrderInfo){
            this.signedAliPayOrderInfo = signedAliPayOrderInfo;
            return this;
        }
        public Builder setAliPayInfobyServer(String aliPayInfobyServer){
            this.aliPayInfobyServer = aliPayInfobyServer;
            return this;
        }
        public Builder setOnAliPayListener(OnAliPayResultListener onAliPayListener){
        this.mOnAliPayListener = onAliPayListener;
            return this;
        }

        /**
         * No checks here; which of the two input paths applies is decided only when send() runs.
         */
        public AliPayReqSafely build(){
            return new AliPayReqSafely(this);
        }
    }
}
