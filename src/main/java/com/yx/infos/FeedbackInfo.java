/*
 * Collects a user's feedback form together with app and device details, sends it to a remote
 * endpoint on a background thread and reports the outcome through a callback. create gathers the
 * values and URL-encodes most of them at once, so buildQuery can join them without further
 * escaping. submit then encrypts that query with AES and posts it as the single form value
 * "value". The callback is invoked on the worker thread, not on the UI thread.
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
import callback.SubmitCallback;

public class FeedbackInfo {
    public String openId;
    public String uuid;
    public String title;
    public String content;
    public String userCallName;
    public String userPhoneNumber;
    public String userEmail;
    public String appName;
    public String packageName;
    public String versionName;
    public String versionCode;
    public String channel;
    public String model;
    public String system;

    /**
     * Turns any "+" in the encoded result into "%20", so an encoder that writes a space as "+"
     * yields "%20" instead; for example "a+b" becomes "a%20b".
     */
    private static String encode(String value) {
        return AppUtils.urlEncode(value).replaceAll("\\+", "%20");
    }

    public static FeedbackInfo create(Context context, String title, String content, String userCallName, String userPhoneNumber, String userEmail) {
        String packageName = context.getPackageName();
        FeedbackInfo info = new FeedbackInfo();
        info.openId = PaySdk.getOpenId(context);
        // openId and uuid are stored without encoding, unlike the form and app fields below.
        info.uuid = AppStorage.getUuid(context);
        info.title = encode(title);
        info.content = encode(content);
        info.userCallName = encode(userCallName);
        info.userPhoneNumber = encode(userPhoneNumber);
        info.userEmail = encode(userEmail);
        String appName = AppUtils.getAppName(context, packageName);
        String versionName = AppUtils.getVersionName(context, packageName);
        int versionCode = AppUtils.getVersionCode(context, packageName);
        // The channel is read from the manifest meta-data key UMENG_CHANNEL.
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

    public static void submit(final FeedbackInfo info, final SubmitCallback callback) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Waits 900 ms before building and posting. If the first reply is empty or lacks
                // "success", it waits 3 s and retries exactly once.
                AppUtils.sleep(900L);
                String msg = buildQuery(info);
                String url = CryptoUtil.decrypt("R0lIRUhFSEFES0NQQ1BIR0dEQ09IS0dJR0ZIREdOQ09HREdQR05DUEhBR0JISkNQR0JHRUdFRlBHR0dGR0ZHRUdDR0JHREdMQ09HS0hESEE=");
                String resp = EncryptUtils.postForm(url, "value=" + msg);
                // Success means only that the reply text contains "success". After the second
                // attempt the outcome is reported as it stands, with no further retries.
                if (TextUtils.isEmpty(resp) || !resp.contains("success")) {
                    AppUtils.sleep(3000L);
                    resp = EncryptUtils.postForm(url, "value=" + msg);
                }
                // resp can still be null after the retry, so it is checked before contains is
                // called.
                boolean success = resp != null && resp.contains("success");
                // The callback runs on this worker thread, so a caller that touches views must
                // switch to the UI thread itself.
                callback.onResult(success);
            }
        });
        thread.start();
    }

    private static String buildQuery(FeedbackInfo info) {
        StringBuilder sb = new StringBuilder();
        // openId is left out entirely when empty, while every other key is always written. Each
        // pair ends with "&", including the last one.
        if (!TextUtils.isEmpty(info.openId)) {
            sb.append("openId=").append(info.openId).append("&");
        }
        sb.append("uuid=").append(info.uuid).append("&");
        sb.append("title=").append(info.title).append("&");
        sb.append("content=").append(info.content).append("&");
        sb.append("userCallName=").append(info.userCallName).append("&");
        sb.append("userPhoneNumber=").append(info.userPhoneNumber).append("&");
        sb.append("userEmail=").append(info.userEmail).append("&");
        sb.append("appName=").append(info.appName).append("&");
        sb.append("packageName=").append(info.packageName).append("&");
        sb.append("versionName=").append(info.versionName).append("&");
        sb.append("versionCode=").append(info.versionCode).append("&");
        sb.append("model=").append(info.model).append("&");
        sb.append("system=").append(info.system).append("&");
        sb.append("channel=").append(info.channel).append("&");
        // The plain query is encrypted with CryptoHelper's fixed default IV and key before it is
        // posted.
        return CryptoHelper.encryptAes(sb.toString(), CryptoHelper.defaultIv, CryptoHelper.defaultKey);
    }
}
