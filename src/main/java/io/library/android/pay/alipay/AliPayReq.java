/*
 * Builds an Alipay order string from builder fields plus an AliPayConfig, signs it with the
 * config's private key, and hands the result to the Alipay SDK on a background thread. The SDK's
 * result map comes back as a message to an AliPaySafelyHandler, which calls the
 * OnAliPayResultListener given to the builder. Construct it on a thread with a Looper, usually the
 * UI thread, since the handler is created in the constructor and the callbacks run there. Fields
 * are fixed at build time, and each send() starts another payment thread.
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
 * 支付宝支付
 */
public class AliPayReq implements IPaySend {
    //控件
    private Activity mActivity;

    //参数
    private String outTradeNo;//订单号
    private String subject;//标题
    private String body;//内容
    private String price;//金额
    private String callbackUrl;//回调地址
    private AliPayConfig aliPayConfig;//密钥

    //回调Handler
    private AliPaySafelyHandler mHandler;

    /**
     * Copies builder fields without checking them; the only check, for a missing config, happens
     * later in send(). The no-argument Handler created here binds to the current thread's Looper
     * and throws if this thread has none.
     */
    public AliPayReq(Builder builder) {
        this.mActivity = builder.activity;
        this.aliPayConfig = builder.config;
        this.outTradeNo = builder.outTradeNo;
        this.subject = builder.subject;
        this.body = builder.body;
        this.price = builder.price;
        this.callbackUrl = builder.callbackUrl;
        mHandler = new AliPaySafelyHandler();
        mHandler.setOnAliPayResultListener(builder.mOnAliPayListener);
    }

    /**
     * 订单信息
     *
     * @param partner     input partner id
     * @param seller      input seller id
     * @param outTradeNo  input order id
     * @param subject     input subject
     * @param body        input body
     * @param price       input price
     * @param callbackUrl input callback
     * @return return order info string
     */
    private String getOrderInfo(String partner, String seller, String outTradeNo, String subject, String body, String price, String callbackUrl) {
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

        // Values are concatenated as given inside double quotes, so a null argument appears as the
        // literal text null, e.g. a null subject yields &subject="null".
        return orderInfo;
    }

    /**
     * get the sign type we use. 获取签名方式
     */
    private String getSignType() {
        // Appended last, after the sign pair, so the final string ends with &sign_type="RSA".
        return "sign_type=\"RSA\"";
    }

    /**
     * 发送调用
     */
    @Override
    public void send() {
        // 订单
        if (aliPayConfig == null){
            // Checked first because partner, seller and private key all come from the config;
            // without it getPartner() would throw a NullPointerException instead of this clearer
            // error.
            throw new IllegalArgumentException("aliPayConfig must be set");
        }
        // The signature covers exactly this string, so the same orderInfo is reused unchanged when
        // payInfo is assembled below.
        String orderInfo = getOrderInfo(aliPayConfig.getPartner(),
                aliPayConfig.getSeller(),
                outTradeNo,
                subject,
                body,
                price,
                callbackUrl);
        // 对订单做RSA 签名
        String sign = LibPaySignUtils.sign(orderInfo,aliPayConfig.getAliRsaPrivate());
        try {
            // 仅需对sign 做URL编码
            sign = URLEncoder.encode(sign, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run; if it did, sign would keep the raw signature.
            e.printStackTrace();
        }
        // 完整的符合支付宝参数规范的订单信息
        final String payInfo = orderInfo + "&sign=\"" + sign + "\"&" + getSignType();
        // payInfo has the shape O&sign="S"&sign_type="RSA" for order string O and encoded
        // signature S; it is final so this runnable can capture it.
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                // 构造PayTask 对象
                PayTask alipay = new PayTask(mActivity);
                // 调用支付接口，获取支付结果
                Map<String,String> aliPayResult = alipay.payV2(payInfo,true);
                // The worker thread cannot touch the UI, so the result map is posted as msg.obj
                // tagged SDK_PAY_FLAG to mHandler, whose callbacks then run on the thread that
                // built this request.
                Message msg = new Message();
                msg.what = AliPaySafelyHandler.SDK_PAY_FLAG;
                msg.obj = aliPayResult;
                mHandler.sendMessage(msg);
            }
        };
        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        // A new thread per send() that nothing joins, so send() returns at once and the outcome
        // arrives only through the listener.
        payThread.start();
    }
    /**
     * 构造器
     */
    public static class Builder{
        private Activity activity;
        private String outTradeNo;//订单号
        private String subject;//标题
        private String body;//内容
        private String price;//金额
        private String callbackUrl;//回调地址
        private AliPayConfig config;//密钥
        private OnAliPayResultListener mOnAliPayListener;

        public Builder with(Activity activity){
            this.activity = activity;
            return this;
        }

        public Builder setAliPayConfig(AliPayConfig config){
            this.config = config;
            return this;
        }
        public Builder setOutTradeNo(String outTradeNo){
            this.outTradeNo = outTradeNo;
            return this;
        }

        public Builder setSubject(String subject){
            this.subject = subject;
            return this;
        }
        public Builder setBody(String body){
            this.body = body;
            return this;
        }
        public Builder setPrice(String price){
            this.price = price;
            return this;
        }
        public Builder setCallbackUrl(String callbackUrl){
            this.callbackUrl = callbackUrl;
            return this;
        }
        public Builder setOnAliPayListener(OnAliPayResultListener onAliPayListener){
            this.mOnAliPayListener = onAliPayListener;
            return this;
        }
        /**
         * Performs no validation; unset string fields reach the order string as null, while a
         * missing config is rejected only by send().
         */
        public AliPayReq build(){
            return new AliPayReq(this);
        }
    }
}
