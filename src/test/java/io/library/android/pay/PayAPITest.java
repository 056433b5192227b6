/*
 * Runs PayAPI's Alipay and WeChat paths under Robolectric, with each test starting the app by
 * setting up the main activity. The Alipay request goes to the SDK's thread and comes back through
 * the main-thread handler, so the test polls and idles the main looper until a listener method
 * fires. The WeChat tests check two things: that a request fails when no WeChat app is installed,
 * and that the manifest routes WeChat's result entry to WXPayResultActivity.
 */
package io.library.android.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import com.alibaba.android.arouter.launcher.ARouter;
import com.elvedor.android.ui.MaterialMainActivity;

import io.library.android.pay.alipay.AliPayReqSafely;
import io.library.android.pay.alipay.OnAliPayResultListener;
import io.library.android.pay.wxpay.WXPayCallBack;
import io.library.android.pay.wxpay.WXPayResultActivity;
import io.library.android.pay.wxpay.WxPayConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PayAPITest {

    @After
    public void resetRouter() {
        // The ARouter singleton outlives each test, so it is destroyed before the next test starts
        // the app again.
        ARouter.getInstance().destroy();
    }

    @Test
    public void anAlipayOrderFromTheServerEndsNotPaid() throws InterruptedException {
        MaterialMainActivity activity = Robolectric.buildActivity(MaterialMainActivity.class).setup().get();
        List<String> outcomes = new ArrayList<>();

        // as the payment screens do with the order string the server returns in PaymentInfo.sign
        PayAPI.getInstance().sendAliPayRequestSafely(new AliPayReqSafely.Builder()
                .with(activity)
                .setAliPayInfobyServer("app_id=2021000000000000&biz_content=%7B%7D&sign=abc")
                .setOnAliPayListener(new OnAliPayResultListener() {
                    @Override public void onPaySuccess(String detail) { outcomes.add("success"); }
                    @Override public void onPayFailure(String detail) { outcomes.add("failure: " + detail); }
                    @Override public void onPayConfirming(String detail) { outcomes.add("confirming"); }
                    @Override public void onPayCheck(String detail) { outcomes.add("check"); }
                })
                .build());

        // the SDK runs on its own thread and answers through the main-thread handler
        for (int i = 0; i < 50 && outcomes.isEmpty(); i++) {
            // The loop polls up to 50 times, 20 ms apart, about one second in all, and idles the
            // main looper each time so the posted answer can run. It stops at the first outcome.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, outcomes.size());
        // The outcome is passed as the assertion message, so a failure shows what was actually
        // heard.
        assertTrue(outcomes.get(0), outcomes.get(0).startsWith("failure: "));
    }

    @Test
    public void aWeChatPaymentWithoutTheWeChatAppFailsAsNotInstalled() {
        MaterialMainActivity activity = Robolectric.buildActivity(MaterialMainActivity.class).setup().get();
        List<String> outcomes = new ArrayList<>();

        // No WeChat app is installed under Robolectric, so the test expects payFail with code 3
        // rather than an attempt to pay.
        PayAPI.getInstance().sendWxPayRequest(new WxPayConfig.Builder()
                .with(activity)
                .setAppId("wx0000000000000000")
                .setPartnerId("1900000109")
                .setPrepayId("wx201410272009395522657a690389285100")
                .setPackageValue("Sign=WXPay")
                .setNonceStr("5K8264ILTKCH16CQ2502SI8ZNMTM67VS")
                .setTimeStamp("1412000000")
                .setSign("C380BEC2BFD727A4B6845133519F3AD6")
                .setCallBack(new WXPayCallBack() {
                    @Override public void paySuccess() { outcomes.add("success"); }
                    @Override public void payFail(int code, String error) { outcomes.add("fail " + code); }
                })
                .build());
        // The callback arrives through the main looper, so the looper is idled before the check.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("fail 3"), outcomes);
    }

    @Test
    public void weChatsResultEntryOfTheAppOpensTheResultScreen() {
        MaterialMainActivity activity = Robolectric.buildActivity(MaterialMainActivity.class).setup().get();
        // WeChat starts <applicationId>.wxapi.WXPayEntryActivity with the result
        Intent entry = new Intent().setClassName(activity.getPackageName(),
                activity.getPackageName() + ".wxapi.WXPayEntryActivity");

        // A non-null targetActivity means the entry is an activity-alias in the merged manifest
        // that points at WXPayResultActivity.
        ActivityInfo info = activity.getPackageManager().resolveActivity(entry, 0).activityInfo;

        assertEquals(WXPayResultActivity.class.getName(), info.targetActivity);
        // WeChat is another app, so the entry has to be exported for WeChat to start it.
        assertTrue(info.exported);
    }
}
