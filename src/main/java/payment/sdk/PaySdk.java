package payment.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;

import com.yx.activitys.YXComplaintActivity;
import com.yx.activitys.YXOauthActivity;
import com.yx.activitys.YXPreviewPayActivity;
import com.yx.activitys.YXRecordActivity;
import com.yx.activitys.YXRegisterActivity;
import com.yx.base.BaseActivity;
import com.yx.infos.BoolFlag;
import com.yx.infos.PayRecordInfo;
import com.solvavio.util.FileUtils;
import com.yx.share.ShareManager;

import org.json.JSONObject;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.alipay.AliOrderConfig;
import app.pay.CommonData;
import app.pay.WxPayConfig;
import app.pay2.PayConfig;
import app.util.AppStorage;
import app.util.ToastUtil;
import app.common.CryptoUtil;
import util.PrefsUtils;
import callback.LoginCallback;
import callback.RestrictionListener;
import callback.ResultCallback;
import paycallback.PayCallback2;
import paytype.PayType;

/**
 * The pay module's entry points: it sets up the WeChat and QQ wallet pay data, opens the sign-in,
 * register, order, complaint and record screens with the extras they read, and hands their
 * results back.
 */
public class PaySdk {

    private static SdkConfig config;
    private static LoginCallback loginListener;

    /**
     * Reads the pay data the module ships (WxPayConfig / PayConfig setInitData) and makes the
     * WeChat and QQ wallet CommonData from it with the given app ids. loginListener, which may be
     * null, gets the sign-in screen's privacy and terms taps and its failures.
     */
    public static void initPlatforms(Activity activity, String wxAppId, String aliAppId, String qqAppId,
                                     SdkConfig sdkConfig, LoginCallback loginListener) {
        Context context = activity.getApplicationContext();
        config = sdkConfig != null ? sdkConfig : new SdkConfig();
        config.wxAppId = wxAppId;
        config.aliAppId = aliAppId;
        config.qqAppId = qqAppId;
        PaySdk.loginListener = loginListener;
        AliOrderConfig.CONVERT_URL = config.convertUrl;
        try {
            WxPayConfig.setInitData(context);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        try {
            PayConfig.setInitData(context);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        CommonData.init(wxAppId, WxPayConfig.MCH_ID, WxPayConfig.KEY, WxPayConfig.SPBILL_CREATE_IP,
                WxPayConfig.NOTIFY_URL, WxPayConfig.TRADE_TYPE, WxPayConfig.QQ_SERVICE);
        // The WeChat sign-in callback broadcasts "wx_login_" + accessToken; the sign-in screen
        // listens for "wx_login_" + the secret it is given.
        CommonData.setAccessToken(config.wxAppSecret);
        app.pay2.CommonData.create(qqAppId, PayConfig.MCH_ID, PayConfig.KEY, PayConfig.FEE_TYPE,
                PayConfig.SPBILL_CREATE_IP, PayConfig.NOTIFY_URL, PayConfig.TRADE_TYPE, PayConfig.QQ_SERVICE);
    }

    /** The config given to initPlatforms; null before it. */
    public static SdkConfig getConfig() {
        return config;
    }

    /**
     * Opens the order screen for the goods. payType picks the channels offered, one digit each
     * (1 WeChat, 2 Alipay, 3 QQ wallet; 0 all), isConvert offers a redeem code and isFindOrder the
     * lost-order search. The callback gets onSuccess when the screen reports the order paid
     * (code 0), otherwise onFailure.
     */
    public static void startPay(BaseActivity activity, float price, String goodsName, int payType,
                                boolean isConvert, boolean isFindOrder, final PayCallback2 callback) {
        final WxPayConfig wxConfig;
        AliOrderConfig aliConfig;
        PayConfig qqConfig;
        try {
            wxConfig = WxPayConfig.getWXConfig(activity, goodsName, price);
            aliConfig = AliOrderConfig.getAliConfig(activity, goodsName, price);
            qqConfig = PayConfig.getQQConfig(activity, goodsName, price);
        } catch (RuntimeException e) {
            // CommonData is made by initPlatforms.
            e.printStackTrace();
            callback.onFailure(-1, "支付未初始化");
            return;
        }
        Intent intent = new Intent(activity, YXPreviewPayActivity.class);
        intent.putExtra("payType", payType);
        intent.putExtra("isConvert", isConvert);
        intent.putExtra("isFindOrder", isFindOrder);
        intent.putExtra("wxConfig", wxConfig);
        intent.putExtra("aliConfig", aliConfig);
        intent.putExtra("qqConfig", qqConfig);
        activity.startActivityForResult(intent, new ResultCallback() {
            @Override
            public void onResult(Intent data) {
                int code = data.getIntExtra("code", -1);
                if (code == 0) {
                    callback.onSuccess(wxConfig, (PayType) data.getSerializableExtra("payType"),
                            data.getStringExtra("outTradeNo"), data.getStringExtra("convert"));
                } else {
                    String message = data.getStringExtra("message");
                    callback.onFailure(code, message == null ? "" : message);
                }
            }

            @Override
            public void onCancel() {
                callback.onFailure(-1, "cancel");
            }
        });
    }

    /**
     * Opens the sign-in screen. Its result (extras payType, oauth2Token, userInfo, loginType)
     * goes to callback.onResult; closing it without a result to onCancel. Returns false, opening
     * nothing, before initPlatforms.
     */
    public static boolean login(BaseActivity activity, ResultCallback callback) {
        if (config == null) {
            return false;
        }
        WxPayConfig wxConfig = new WxPayConfig();
        wxConfig.appid = CommonData.getInstance().appId;
        PayConfig qqConfig = new PayConfig();
        qqConfig.appid = app.pay2.CommonData.getInstance().appId;
        Intent intent = new Intent(activity, YXOauthActivity.class);
        intent.putExtra("wxConfig", wxConfig);
        intent.putExtra("secret", config.wxAppSecret);
        intent.putExtra("qqConfig", qqConfig);
        intent.putExtra("registerCode", config.registerCode);
        intent.putExtra("loginType", config.loginType);
        YXOauthActivity.loginListener = loginListener;
        activity.startActivityForResult(intent, callback);
        return true;
    }

    /**
     * The register screen; with an openId it binds an account to that sign-in. It returns the
     * extras username and isBind.
     */
    public static Intent createRegisterIntent(Context context, String openId, String registerCode) {
        Intent intent = new Intent(context, YXRegisterActivity.class);
        intent.putExtra("openId", openId);
        intent.putExtra("registerCode", registerCode);
        return intent;
    }

    /** The openId of the last sign-in on this device, "" when there was none. */
    public static String getOpenId(Context context) {
        String stored = PrefsUtils.getString(context, "oid");
        if (TextUtils.isEmpty(stored)) {
            return "";
        }
        String openId = CryptoUtil.decode(stored);
        return openId == null ? "" : openId;
    }

    /** The pay records kept on this device for this app, newest first. */
    public static List<PayRecordInfo> loadLocalRecords(Context context) {
        List<PayRecordInfo> records = new ArrayList<>();
        String packageName = context.getPackageName();
        for (File file : AppStorage.listCacheFiles(context)) {
            if (!file.isFile()) {
                continue;
            }
            try {
                PayRecordInfo record = PayRecordInfo.parse(file.getAbsolutePath());
                if (record != null && packageName.equals(record.packageName)) {
                    records.add(record);
                }
            } catch (RuntimeException e) {
                // A damaged record is skipped.
                e.printStackTrace();
            }
        }
        return records;
    }

    public static void openRecordActivity(Activity activity) {
        activity.startActivity(new Intent(activity, YXRecordActivity.class));
    }

    /** Complaint about the app. */
    public static void showAppComplaint(Context context) {
        Intent intent = new Intent(context, YXComplaintActivity.class);
        intent.putExtra("title", "投诉建议");
        intent.putExtra("complaintList", new String[]{"功能无法使用", "闪退或卡顿", "会员或收费问题", "功能建议", "其他问题"});
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Complaint about a payment, with the complaint screen's own list of pay problems. */
    public static void showPaymentComplaint(Activity activity) {
        Intent intent = new Intent(activity, YXComplaintActivity.class);
        intent.putExtra("title", "支付投诉");
        activity.startActivity(intent);
    }

    /** Lifts this device's pay restriction (the forbid file). */
    public static void clearUserInfo(Activity activity) {
        File forbid = new File(AppStorage.getForbidFilePath(activity));
        if (forbid.exists() && !forbid.delete()) {
            ToastUtil.showLong(activity, "解除失败");
            return;
        }
        ToastUtil.showLong(activity, "已解除支付限制");
    }

    /**
     * Asks the server at SdkConfig.payLimitUrl whether paying is restricted for this user (reply:
     * Base64 of JSON {"payLimit":"1"}); the listener gets the flag on the UI thread, off when the
     * server can't be asked.
     */
    public static void fetchUserInfo(final Activity activity, final RestrictionListener listener) {
        final String url = config == null ? "" : config.payLimitUrl;
        final Context context = activity.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String value = null;
                if (!TextUtils.isEmpty(url)) {
                    String params = "openId=" + encode(getOpenId(context))
                            + "&uuid=" + encode(AppStorage.getUuidValue(context))
                            + "&pkg=" + encode(context.getPackageName());
                    String reply = post(url, params);
                    if (reply != null) {
                        try {
                            String json = new String(Base64.decode(reply.trim(), Base64.NO_WRAP), StandardCharsets.UTF_8);
                            value = new JSONObject(json).optString("payLimit", null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                final BoolFlag flag = BoolFlag.fromString(value);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onLoaded(flag);
                    }
                });
            }
        }).start();
    }

    public static ShareManager getShareManager(Context context) {
        return ShareManager.getInstance(context.getApplicationContext());
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return "";
        }
    }

    /** POSTs a form and returns the reply text, or null on a network error or a status other than 200. */
    private static String post(String url, String params) {
        return FileUtils.httpPost(url, params, null, null, null, "utf-8");
    }
}
