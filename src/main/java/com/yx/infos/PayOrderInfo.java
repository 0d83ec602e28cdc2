/*
 * Reports a payment order's state, with app and device details, to a remote endpoint. create fills
 * the order fields and URL-encodes the text ones. buildQuery joins everything into "key=value&"
 * pairs and encrypts them with AES. submit appends that ciphertext to a URL obtained from
 * CryptoUtil.decrypt and sends it as an HTTP GET on a new thread. Nothing is returned to the
 * caller.
 */
package com.yx.infos;

import android.content.Context;
import android.text.TextUtils;

import app.util.AppStorage;
import app.util.CryptoHelper;
import app.util.DeviceInfo;
import util.AppUtils;
import app.common.CryptoUtil;
import common.EncryptUtils;
import payment.sdk.PaySdk;

public class PayOrderInfo {
    public String openId;
    public String uuid;
    public String orderId;
    public int state;
    public float money;
    public String goodsName;
    public String payType;
    public String appName;
    public String packageName;
    public String versionName;
    public String versionCode;
    public String channel;
    public String model;
    public String system;

    private static String encode(String value) {
        return AppUtils.urlEncode(value).replaceAll("\\+", "%20");
    }

    /**
     * orderId and payType are kept as given, without the URL encoding applied to goodsName and the
     * app fields.
     */
    public static PayOrderInfo create(Context context, String orderId, int state, float money, String goodsName, String payType) {
        String packageName = context.getPackageName();
        PayOrderInfo info = new PayOrderInfo();
        info.openId = PaySdk.getOpenId(context);
        info.uuid = AppStorage.getUuid(context);
        info.orderId = orderId;
        info.state = state;
        info.money = money;
        info.goodsName = encode(goodsName);
        info.payType = payType;
        String appName = AppUtils.getAppName(context, packageName);
        String versionName = AppUtils.getVersionName(context, packageName);
        int versionCode = AppUtils.getVersionCode(context, packageName);
        String channel = AppUtils.getMetaData(context, "UMENG_CHANNEL");
        info.appName = encode(appName);
        info.packageName = encode(packageName);
        info.versionName = encode(versionName);
        info.versionCode = encode(String.valueOf(versionCode));
        info.channel = encode(channel);
        info.model = encode(DeviceInfo.getDeviceName());
        info.system = encode(DeviceInfo.getSystemInfo());
        return info;
    }

    public static void submit(final PayOrderInfo info) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Unlike the feedback path, there is no initial delay. On an empty reply, or one
                // without "success", it waits 3 s, sends once more and ignores the second reply.
                String msg = buildQuery(info);
                String url = CryptoUtil.decrypt("R0lIRUhFSEFES0NQQ1BIR0dEQ09IS0dJR0ZIREdOQ09HREdQR05DUEhBR0JISkNQR0JHRUdFRlBHUEhDR0VHRkhDQ09HS0hESEFEUEhHR0JHTUhGR0ZETg==");
                // The encrypted query is appended directly to the URL string; no separator is
                // added here.
                String resp = AppUtils.httpGet(url + msg);
                if (TextUtils.isEmpty(resp) || !resp.contains("success")) {
                    AppUtils.sleep(3000L);
                    AppUtils.httpGet(url + msg);
                }
            }
        });
        thread.start();
    }

    public static String buildQuery(PayOrderInfo info) {
        StringBuilder sb = new StringBuilder();
        // openId is omitted when empty, and every pair that is written ends with "&", including
        // the last one.
        if (!TextUtils.isEmpty(info.openId)) {
            sb.append("openId=").append(info.openId).append("&");
        }
        sb.append("uuid=").append(info.uuid).append("&");
        sb.append("orderId=").append(info.orderId).append("&");
        sb.append("state=").append(info.state).append("&");
        // money is a float written with Java's default formatting, so 12.5f appears as "12.5" and
        // 10f as "10.0".
        sb.append("money=").append(info.money).append("&");
        sb.append("goodsName=").append(info.goodsName).append("&");
        sb.append("payType=").append(info.payType).append("&");
        sb.append("appName=").append(info.appName).append("&");
        sb.append("packageName=").append(info.packageName).append("&");
        sb.append("versionName=").append(info.versionName).append("&");
        sb.append("versionCode=").append(info.versionCode).append("&");
        sb.append("channel=").append(info.channel).append("&");
        sb.append("model=").append(info.model).append("&");
        sb.append("system=").append(info.system).append("&");
        // Encrypted with CryptoHelper's default IV and key, the same as the feedback query.
        return CryptoHelper.encryptAes(sb.toString(), CryptoHelper.defaultIv, CryptoHelper.defaultKey);
    }
}
