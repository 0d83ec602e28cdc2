/*
 * Receives the result WeChat returns after a login or share request, passes it on as a broadcast
 * limited to this package, then closes itself. The SDK handle is created once in onCreate with the
 * app id from the pay CommonData singleton, and onNewIntent hands any later intent to the same
 * handle. onResp sends login results under an action built from the stored access token and share
 * results under one built from the app id.
 */
package com.yx.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import app.pay.CommonData;

/**
 * 微信登录和分享的回调界面
 */
public class YXLoginCallbackActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    private String appId;
    /**
     * Used only as the suffix of the login broadcast action, so a receiver must listen on
     * "wx_login_" plus this same value.
     */
    private String loginState;

    private void initWeChat() {
        appId = CommonData.getInstance().appId;
        loginState = CommonData.getInstance().accessToken;
        api = WXAPIFactory.createWXAPI(this, appId);
        api.registerApp(appId);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initWeChat();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the intent just handed to the SDK.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Responses that are neither an auth nor a share still send a login broadcast, with an
        // empty code, so a waiting login receiver gets an answer.
        if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {  // 登录授权
            String code = ((SendAuth.Resp) resp).code;
            sendLoginResult(code);
        } else if (resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {  // 分享的回调
            SendMessageToWX.Resp shareResp = (SendMessageToWX.Resp)resp;
            sendShareResult(shareResp.errCode, shareResp.errStr);
        } else { // 其他操作
            sendLoginResult("");
        }
    }

    /**
     * 发送登录结果
     *
     * @param code 授权码code
     */
    private void sendLoginResult(String code) {
        Intent intent = new Intent();
        // setPackage keeps the broadcast inside this app; sending it also finishes the screen.
        intent.setAction("wx_login_" + loginState);
        intent.putExtra("code", code);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
        finish();
    }

    /**
     * 发送分享结果
     *
     * @param errCode 错误码
     * @param errStr  错误信息
     */
    private void sendShareResult(int errCode, String errStr) {
        Intent intent = new Intent();
        // Share results are keyed by app id rather than login state and carry WeChat's error code
        // and text unchanged.
        intent.setAction("wx_share_" + appId);
        intent.putExtra("errCode", errCode);
        intent.putExtra("errStr", errStr);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
        finish();
    }
}
