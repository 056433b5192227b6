// Stand-in for the Alipay SDK's PayTask (not served). No payment is ever made: every order ends
// with resultStatus "6001" (user cancelled), which io.library.android.pay's AliPaySafelyHandler
// treats as not paid and reports through OnAliPayResultListener.onPayFailure(memo).
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Starts an Alipay payment for an order string signed by the merchant's server and returns its
 * outcome as the SDK does: the keys resultStatus, result and memo.
 */
public class PayTask {
    public PayTask(Activity activity) {
    }

    /** Blocks the calling (non-main) thread until the payment ends; here it ends unpaid at once. */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "操作已经取消。");
        return result;
    }
}
