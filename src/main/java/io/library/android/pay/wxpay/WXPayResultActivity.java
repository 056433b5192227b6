/*
 * Activity that receives the payment SDK's result intent and passes it to a WXPayHandler. onCreate
 * creates the API object with the app ID stored in WXPayApi, so a WxPayConfig must have been built
 * before this activity starts.
 */
package io.library.android.pay.wxpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayResultActivity extends Activity {

    private IWXAPI api;
    private WXPayHandler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new WXPayHandler();
        handler.setActivity(WXPayResultActivity.this);
        api = WXAPIFactory.createWXAPI(this, WXPayApi.getInstance().getWXPayAppID(), false);
        api.handleIntent(getIntent(), handler);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // When the existing instance is reused, the new intent replaces the stored one, so later
        // getIntent calls see the latest result.
        handler.setActivity(WXPayResultActivity.this);
        setIntent(intent);
        api.handleIntent(intent, handler);
    }
}
