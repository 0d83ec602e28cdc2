/*
 * Receives the QQ Wallet payment result and rebroadcasts it inside this app under the app id from
 * the pay2 CommonData singleton. Success passes on the SDK's return code and message, while a
 * failure or a null response is sent as code -2. A result, or a one-second timeout armed in
 * onResume, closes the screen.
 */
package com.yx.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.tencent.mobileqq.openpay.api.IOpenApi;
import com.tencent.mobileqq.openpay.api.IOpenApiListener;
import com.tencent.mobileqq.openpay.api.OpenApiFactory;
import com.tencent.mobileqq.openpay.data.base.BaseResponse;

import app.pay2.CommonData;

/**
 * QQ钱包支付的回调界面
 */
public class YXQQCallbackActivity extends Activity implements IOpenApiListener {

    private IOpenApi api;
    private String action;

    private Handler handler = new Handler();
    /**
     * Set once a response arrives, so later resumes arm no timeout and any pending one does
     * nothing.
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
        // The SDK handle is obtained with the merchant id; the app id only names the broadcast
        // action.
        String mchId = CommonData.getInstance().mchId;
        api = OpenApiFactory.getInstance(this, mchId);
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

    private void sendResult(int code, String msg) {
        Intent intent = new Intent();
        intent.putExtra("code", code);
        intent.putExtra("message", msg);
        intent.setAction(action);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    @Override
    public void onOpenResponse(BaseResponse response) {
        if (response != null && response.isSuccess()) {
            sendResult(response.retCode, response.retMsg);
        } else {
            // A failure is reported as -2 whatever the SDK's own code was, with its message when a
            // response exists and null otherwise.
            sendResult(-2, response != null ? response.retMsg : null);
        }
        resultReceived = true;
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!resultReceived) {
            // Each resume before a result posts a further check; the first one to run with no
            // result received closes the screen.
            handler.postDelayed(timeoutTask, 1000);
        }
    }
}
