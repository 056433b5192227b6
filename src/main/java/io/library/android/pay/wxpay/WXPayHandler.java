/*
 * Receives WeChat SDK callbacks for an activity set beforehand through setActivity. A pay response
 * is reported to the callback of the current WxPayConfig, and every request or response, reported
 * or not, ends by finishing that activity.
 */
package io.library.android.pay.wxpay;

import android.app.Activity;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * 微信支付结果回调：把支付结果交给发起支付的 WxPayConfig 的 WXPayCallBack，然后关闭结果页。
 */
class WXPayHandler implements IWXAPIEventHandler {

    private Activity mActivity;

    /**
     * Must be set before callbacks arrive; otherwise finishActivity does nothing and the activity
     * is not finished.
     */
    void setActivity(Activity activity) {
        this.mActivity = activity;
    }

    @Override
    public void onReq(BaseReq baseReq) {
        finishActivity();
    }

    @Override
    public void onResp(BaseResp baseResp) {
        Log.d(WxPayConfig.TAG, "onResp, errCode = " + baseResp.errCode);
        if (baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // 进程被回收后没有发起支付的配置，结果无处可报
            WxPayConfig config = WXPayApi.getInstance().getWxPayConfig();
            WXPayCallBack callBack = config == null ? null : config.getCallBack();
            if (callBack != null) {
                // 0 成功；-1 错误；-2 用户取消
                if (baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
                    callBack.paySuccess();
                } else {
                    // Any non-zero code, a user cancel included, goes to payFail; a null errStr
                    // becomes an empty string, so the callback never receives null.
                    callBack.payFail(baseResp.errCode, baseResp.errStr == null ? "" : baseResp.errStr);
                }
            }
        }
        finishActivity();
    }

    private void finishActivity() {
        if (mActivity != null) {
            mActivity.finish();
        }
    }
}
