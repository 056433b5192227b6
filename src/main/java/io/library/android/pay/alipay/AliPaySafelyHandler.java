/*
 * Receives payment results posted from the Alipay worker threads and turns them into
 * OnAliPayResultListener calls on the thread whose Looper it is bound to. SDK_PAY_FLAG messages
 * carry the SDK's result map, which is wrapped in LibPayResult and classified by its status;
 * SDK_CHECK_FLAG messages pass their object's text to onPayCheck. With no listener set, outcomes
 * are only logged.
 */
package io.library.android.pay.alipay;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.util.Map;

/**
 * 支付宝付款回调
 */
public class AliPaySafelyHandler extends Handler {
    private static final String TAG = "lib_AliPay";

    private OnAliPayResultListener mOnAliPayListener;

    public static final int SDK_PAY_FLAG = 1;
    public static final int SDK_CHECK_FLAG = 2;

    public void setOnAliPayResultListener(OnAliPayResultListener mOnAliPayListener) {
        this.mOnAliPayListener = mOnAliPayListener;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case SDK_PAY_FLAG:
                Log.d(TAG, msg.obj + "");
                // A null result map is logged and dropped, and no listener method is called for
                // it.
                if (msg.obj == null) {
                    Log.d(TAG, "支付异常");
                    return;
                }
                try {
                    @SuppressWarnings("unchecked")
                    LibPayResult orderInfo = new LibPayResult((Map<String, String>) msg.obj);
                    String resultInfo = orderInfo.getResult();
                    String status = orderInfo.getResultStatus();

                    // 判断resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档
                    if (TextUtils.equals(status, "9000")) {
                        Log.d(TAG, "支付成功");
                        if (mOnAliPayListener != null) {
                            mOnAliPayListener.onPaySuccess(resultInfo);
                        }
                    } else if (TextUtils.equals(status, "8000")) {
                        Log.d(TAG, "支付结果确认中");
                        // 判断resultStatus 为非“9000”则代表可能支付失败
                        // “8000”代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
                        if (mOnAliPayListener != null) {
                            mOnAliPayListener.onPayConfirming(resultInfo);
                        }
                    } else {
                        // 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
                        Log.d(TAG, "支付失败");
                        if (mOnAliPayListener != null) {
                            // Any status other than 9000 or 8000, a null status included, lands
                            // here and reports getMemo() rather than the result text.
                            mOnAliPayListener.onPayFailure(orderInfo.getMemo());
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "支付失败", e);
                    if (mOnAliPayListener != null) {
                        // Errors while reading the result are still reported as a failure, with a
                        // fixed message, so the caller is always notified when a listener is set.
                        mOnAliPayListener.onPayFailure("支付失败");
                    }
                }
                break;
            case SDK_CHECK_FLAG:
                Log.d(TAG, "检查结果为：" + msg.obj);
                if (mOnAliPayListener != null) {
                    mOnAliPayListener.onPayCheck(msg.obj.toString());
                }
                break;
            default:
                break;
        }
    }

}
