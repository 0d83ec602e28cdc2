/*
 * Receives the WeChat Pay result and rebroadcasts its error code and message inside this app, with
 * the app id from the pay CommonData singleton as the action. onResp always marks the result as
 * received and closes the screen; a one-second timeout armed in onResume closes it if no result
 * has come by then.
 */
package com.yx.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import app.pay.CommonData;

/**
 * 微信支付的回调界面
 */
public class YXPayCallbackActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;
    /**
     * Holds the app id, used both to create the SDK handle and as the broadcast action receivers
     * listen on.
     */
    private String action;

    private Handler handler = new Handler();
    /**
     * Set only in onResp; once true, onResume arms no timeout and a pending timeout does nothing.
     */
    private boolean resultReceived;
    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            if (!resultReceived) {
                finish();
            }
        }
    };

    private void initApi() {
        action = CommonData.getInstance().appId;
        api = WXAPIFactory.createWXAPI(this, action);
        api.registerApp(action);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initApi();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only a non-null pay response is broadcast; any other response just closes the screen
        // without one.
        if (resp != null && resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            Intent intent = new Intent();
            intent.putExtra("code", resp.errCode);
            intent.putExtra("message", resp.errStr);
            intent.setAction(action);
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }
        resultReceived = true;
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!resultReceived) {
            // Each resume while still waiting replaces any earlier timeout with a new one. It
            // checks resultReceived before closing.
            handler.removeCallbacks(timeoutTask);
            handler.postDelayed(timeoutTask, 1000);
        }
    }
}
