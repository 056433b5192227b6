/*
 * Turns the map returned by a payment call into three fields in one pass over its entries; the
 * fields are filled only in the constructor and read through getters afterwards.
 */
package io.library.android.pay.alipay;

import java.util.Map;

/**
 * 支付宝 PayTask.payV2 返回结果的解析：resultStatus、result、memo 三项。
 */
public class LibPayResult {
    private String resultStatus;
    private String result;
    private String memo;

    public LibPayResult(Map<String, String> rawResult) {
        // A null map is accepted and leaves every field null, so callers must null-check the
        // getters rather than the object.
        if (rawResult == null) {
            return;
        }
        // Keys are matched exactly and case-sensitively; unknown keys are skipped, and a key
        // absent from the map leaves its field null.
        for (Map.Entry<String, String> entry : rawResult.entrySet()) {
            if ("resultStatus".equals(entry.getKey())) {
                resultStatus = entry.getValue();
            } else if ("result".equals(entry.getKey())) {
                result = entry.getValue();
            } else if ("memo".equals(entry.getKey())) {
                memo = entry.getValue();
            }
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }

    public String getMemo() {
        return memo;
    }
}
