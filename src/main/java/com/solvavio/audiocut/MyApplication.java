package com.solvavio.audiocut;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.hjq.toast.ToastUtils;
import com.solvavio.bean.PayGoodsBean;
import com.solvavio.bean.UserInfoBean;
import com.solvavio.bean.VideoInfoBean;
import com.solvavio.service.DownBroadcastReceiver;
import com.solvavio.service.DownloadService;
import com.solvavio.util.FileUtil;
import com.solvavio.util.FileUtils;
import com.solvavio.util.VoiceUtil;
import com.yx.activitys.YXBasePayActivity;
import com.yx.infos.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.callback.DownloadCallback;
import app.callback.StatusCallback;
import app.callback.TaskCallback;
import app.callback.UploadCallback;
import app.config.AppInstance;
import app.util.CryptoHelper;
import callback.ResultCallback;
import cn.pedant.SweetAlert.SweetAlertDialog;
import dialog.MessageDialog;
import payment.sdk.PaySdk;
import payment.sdk.SdkConfig;
import util.SignUtil;

/**
 * The application object: storage folders, format lists, preferences and their keys, the state
 * that screens share through static fields, and the login, VIP and daily free-save checks.
 */
public class MyApplication extends Application {

    private static MyApplication instance;

    // ---- 存储目录（绝对路径，由 initStorageDirs 在应用自己的外部文件目录下创建） ----
    /** 保存的音频 */
    public static String audioDir;
    /** 保存的视频 */
    public static String videoDir;
    /** 保存的图片（GIF） */
    public static String imageDir;
    /** 处理中的临时文件，各界面退出时清空 */
    public static String tempDir;
    /** 预览界面的工作副本，不在 tempDir 之内，前一个界面清空 tempDir 时不受影响 */
    public static String tempTempDir;
    /** 错误日志等数据 */
    public static String dataDir;
    /** 下载的模板资源 */
    public static String resourceDir;
    /** 下载的素材 */
    public static String materialsDir;

    // ---- 支持的格式，用 "|" 分隔并首尾带 "|"，可用 contains("|" + 后缀 + "|") 判断 ----
    public static String audioExtensions = "|mp3|m4a|wav|wma|flac|amr|aac|ac3|aiff|ogg|";
    public static String videoExtensions = "|mp4|mkv|ts|avi|mov|wmv|flv|3gp|";
    public static String imageExtensions = "|gif|png|jpg|jpeg|webp|";

    // ---- 偏好设置的键 ----
    public static final String saveFormatKey = "saveFormat";
    public static final String savedSortTypeKey = "savedSortType";
    public static final String moveOldDateKey = "moveOldDate";
    /** 1 表示已同意用户协议和隐私政策 */
    public static final String showDiscKey = "showDisc";
    public static final String showSuperCutHelpKey = "showSuperCutHelp";
    public static final String voiceTextTypeKey = "voiceTextType";
    public static final String orderInfoKey = "orderInfo";
    private static final String userInfoKey = "userInfo";
    private static final String freeSaveDateKey = "freeSaveDate";
    private static final String freeSaveCountKey = "freeSaveCount";
    private static final String prefsName = "app_prefs";

    // ---- 人声分离：显示名称和对应的分离类型，按下标一一对应 ----
    public static String[] separationLabels = new String[]{"人声分离", "伴奏提取"};
    public static String[] stemNames = new String[]{"vocals", "accomp"};

    // ---- 服务器配置（fetchAppConfig 取回前为默认值） ----
    public static boolean configLoaded;
    public static boolean payStateLoaded;
    public static boolean loginPrepared;
    /** 0 表示关闭支付，隐藏会员入口 */
    public static int payOpen = 1;
    /** 各支付渠道是否可用，1 可用 */
    public static int wxPay = 1;
    public static int aliPay = 1;
    public static int qqPay = 1;
    /** 由上面三个渠道组合出的支付方式参数，传给 PaySdk.startPay */
    public static int payChannelFlag = 0;
    public static List<PayGoodsBean> payGoods = new ArrayList<>();
    public static String qqServiceNumber = "";
    public static String shareUrl = "http://app.example/audiocut/download.jsp";
    public static String downloadPageUrl = "http://app.example/audiocut/download.jsp";
    /** 服务器上的最新版本号 */
    public static int latestVersion;
    /** 本机安装的版本号和版本名 */
    public static int currentVersion;
    public static String currentVersionName = "";
    /** 渠道名，取自清单的 UMENG_CHANNEL */
    public static String channelName = "";
    /** 普通用户每天可免费保存的次数 */
    public static int freeSaveLimit = 3;
    public static int freeSaveUsed;
    /** 网络时间（毫秒），0 表示尚未同步 */
    public static long serverTime;

    // ---- 应用服务器和支付组件 ----
    /** 应用服务器的页面目录：POST 签名参数（buildSignedParams），回复是 Base64 编码的 JSON（VoiceUtil.decode） */
    private static final String serverUrl = "https://vc.service.example/audiocut/";
    /** 请求签名用的密钥（占位值，与服务器约定） */
    private static final String signKey = "YOUR_SIGN_KEY";
    /** 支付组件的设置，MainActivity 把它传给 PaySdk.initPlatforms */
    public static SdkConfig sdkConfig = createSdkConfig();
    /** 登录、配置等回调都交给主线程 */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    // ---- 界面之间传递的状态 ----
    public static boolean filesChanged;
    public static boolean showAudioTab;
    public static boolean showVideoTab;
    public static boolean showImageTab;
    public static boolean vipStatusChanged;
    public static boolean longAudioTipShown;
    public static boolean migrationStarted;

    /** 用户同意隐私政策后由 initApp 置为 true */
    public boolean initialized;

    private UserInfoBean userInfo;
    private boolean userInfoRead;
    /** 当前处理的视频，界面没有从 Intent 收到 VideoInfoBean 时使用 */
    private VideoInfoBean currentVideo;
    /** serverTime 最近一次的值和看到它时的开机时长，用来让网络时间随时间前进 */
    private static long seenServerTime;
    private static long seenAtElapsed;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        FileUtil.appContext = this;
        readPackageInfo();
        initStorageDirs();
        initToast();
        if (!Fresco.hasBeenInitialized()) {
            Fresco.initialize(this);
        }
    }

    public void initToast() {
        ToastUtils.init(this);
    }

    /** 用户同意隐私政策（以及存储权限）之后的初始化。 */
    public void initApp() {
        initStorageDirs();
        initialized = true;
    }

    private void readPackageInfo() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            currentVersion = info.versionCode;
            if (info.versionName != null) {
                currentVersionName = info.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        try {
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData != null && appInfo.metaData.get("UMENG_CHANNEL") != null) {
                channelName = String.valueOf(appInfo.metaData.get("UMENG_CHANNEL"));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the storage folders under the app's own external files folder (the internal files
     * folder when there is no external storage) and points the static paths at them.
     */
    public void initStorageDirs() {
        File base = getExternalFilesDir(null);
        if (base == null) {
            base = getFilesDir();
        }
        audioDir = makeDir(base, "audio");
        videoDir = makeDir(base, "video");
        imageDir = makeDir(base, "image");
        tempDir = makeDir(base, "temp");
        tempTempDir = makeDir(base, "temp_work");
        dataDir = makeDir(base, "data");
        resourceDir = makeDir(base, "resource");
        materialsDir = makeDir(base, "materials");
    }

    private static String makeDir(File base, String name) {
        File dir = new File(base, name);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /** True while the app still has the old (pre-scoped) access to shared storage. */
    public boolean isLegacyStorage() {
        if (Build.VERSION.SDK_INT >= 29) {
            return Environment.isExternalStorageLegacy();
        }
        return true;
    }

    /**
     * Returns "base.suffix", or "base(n).suffix" with the smallest n for which no file of that
     * name exists in tempDir or in the folder the result is saved to (imageDir, videoDir or
     * audioDir, by the suffix).
     */
    public static String buildUniqueFileName(String base, String suffix) {
        if (TextUtils.isEmpty(base)) {
            base = String.valueOf(System.currentTimeMillis());
        }
        String lower = suffix == null ? "" : suffix.toLowerCase(Locale.ROOT);
        String saveDir;
        if (imageExtensions.contains("|" + lower + "|")) {
            saveDir = imageDir;
        } else if (videoExtensions.contains("|" + lower + "|")) {
            saveDir = videoDir;
        } else {
            saveDir = audioDir;
        }
        String name = base + "." + suffix;
        int n = 1;
        while (new File(saveDir, name).exists() || new File(tempDir, name).exists()) {
            name = base + "(" + n + ")." + suffix;
            n++;
        }
        return name;
    }

    public VideoInfoBean getCurrentVideo() {
        return currentVideo;
    }

    public SharedPreferences getPrefs() {
        return getSharedPreferences(prefsName, MODE_PRIVATE);
    }

    /** Tells the user the file can't be reached and offers the app's permission settings. */
    public void showStoragePermissionDialog(final Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        SweetAlertDialog dialog = new SweetAlertDialog(activity, SweetAlertDialog.WARNING_TYPE)
                .setTitleText("需要存储权限")
                .setContentText("无法读取或保存文件，请在设置中授予存储权限后重试。")
                .setConfirmText("去设置")
                .setCancelText("取消")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismiss();
                        XXPermissions.startPermissionActivity(activity, Permission.WRITE_EXTERNAL_STORAGE);
                    }
                })
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismiss();
                    }
                });
        dialog.show();
    }

    /** Opens a QQ chat with the customer-service number. */
    public static void showCustomerService(Activity activity) {
        if (TextUtils.isEmpty(qqServiceNumber)) {
            ToastUtils.show("暂未获取到客服QQ，请稍后再试");
            return;
        }
        Uri uri = Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin=" + qqServiceNumber);
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            ToastUtils.show("请先安装QQ，客服QQ：" + qqServiceNumber);
        }
    }

    // ---- 用户、会员和每日免费保存次数 ----

    private static Gson userGson() {
        // Dates are kept as milliseconds, so reading them back doesn't depend on the locale.
        return new GsonBuilder()
                .registerTypeAdapter(Date.class, new JsonSerializer<Date>() {
                    @Override
                    public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
                        return new JsonPrimitive(src.getTime());
                    }
                })
                .registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
                    @Override
                    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
                        return new Date(json.getAsLong());
                    }
                })
                .create();
    }

    /** The signed-in user's info, kept in the preferences; null when nobody is signed in. */
    public UserInfoBean getUserInfo() {
        if (!userInfoRead) {
            userInfoRead = true;
            String json = getPrefs().getString(userInfoKey, "");
            if (!TextUtils.isEmpty(json)) {
                try {
                    userInfo = userGson().fromJson(json, UserInfoBean.class);
                } catch (Exception e) {
                    e.printStackTrace();
                    userInfo = null;
                }
            }
        }
        return userInfo;
    }

    /** Stores the user's info; null signs the user out. */
    public void setUserInfo(UserInfoBean info) {
        userInfo = info;
        userInfoRead = true;
        SharedPreferences.Editor editor = getPrefs().edit();
        if (info == null) {
            editor.remove(userInfoKey);
        } else {
            editor.putString(userInfoKey, userGson().toJson(info));
        }
        editor.commit();
    }

    public boolean isLoggedIn() {
        UserInfoBean info = getUserInfo();
        return info != null && info.isLogin();
    }

    /** True only for a signed-in user whose membership, as the server reported it, has not ended. */
    public boolean isVip() {
        UserInfoBean info = getUserInfo();
        if (info == null || !info.isLogin() || info.getExpireVipDate() == null) {
            return false;
        }
        return info.getExpireVipDate().getTime() > getServerTime();
    }

    /** True when the server has turned paying on and the user is not a member. */
    public boolean isPayEnabledForNonVip() {
        return payOpen != 0 && !isVip();
    }

    /**
     * The network time when it has been synced (moved on by the time since it was seen),
     * otherwise the device's clock.
     */
    public long getServerTime() {
        if (serverTime <= 0) {
            return System.currentTimeMillis();
        }
        if (serverTime != seenServerTime) {
            seenServerTime = serverTime;
            seenAtElapsed = SystemClock.elapsedRealtime();
        }
        return serverTime + (SystemClock.elapsedRealtime() - seenAtElapsed);
    }

    /** True when the network time has been synced and falls on the same day as the device's clock. */
    public boolean isToday() {
        if (serverTime <= 0) {
            return false;
        }
        return dayOf(getServerTime()).equals(dayOf(System.currentTimeMillis()));
    }

    private static String dayOf(long millis) {
        return new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(new Date(millis));
    }

    public static int getSaveCountLimit() {
        return freeSaveLimit;
    }

    /** Free saves used today, by the network time when synced. */
    private int getTodayFreeSaveCount() {
        SharedPreferences prefs = getPrefs();
        if (!dayOf(getServerTime()).equals(prefs.getString(freeSaveDateKey, ""))) {
            return 0;
        }
        return prefs.getInt(freeSaveCountKey, 0);
    }

    /** True when a non-member has used up today's free saves. */
    public boolean isSaveLimitReached() {
        if (isVip()) {
            return false;
        }
        return getTodayFreeSaveCount() >= getSaveCountLimit();
    }

    /** Counts one free save for today. */
    public void saveDailyFreeCount() {
        int count = getTodayFreeSaveCount() + 1;
        getPrefs().edit()
                .putString(freeSaveDateKey, dayOf(getServerTime()))
                .putInt(freeSaveCountKey, count)
                .commit();
    }

    // ---- 应用服务器：配置、登录、会员、改密码、更新 ----

    private static SdkConfig createSdkConfig() {
        SdkConfig config = new SdkConfig();
        config.wxAppSecret = "YOUR_WECHAT_APP_SECRET";
        config.payLimitUrl = serverUrl + "pay_limit.jsp";
        config.convertUrl = serverUrl + "convert_code.jsp?code=";
        return config;
    }

    private static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * The query string for a request to the app's server: the given "a=1&b=2" params (may be null),
     * then pkg, versionCode, versionName, channel and time (ms), then sign = MD5 (hex) of all that
     * followed by the sign key.
     */
    public String buildSignedParams(String params) {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(params)) {
            sb.append(params).append('&');
        }
        sb.append("pkg=").append(urlEncode(getPackageName()))
                .append("&versionCode=").append(currentVersion)
                .append("&versionName=").append(urlEncode(currentVersionName))
                .append("&channel=").append(urlEncode(channelName))
                .append("&time=").append(System.currentTimeMillis());
        String query = sb.toString();
        return query + "&sign=" + SignUtil.md5(query + signKey);
    }

    /**
     * The "token" header of requests to the app's server: "openId|time(ms)" of the signed-in user
     * ("" for the openId when nobody is), AES-encrypted with CryptoHelper's default key (hex).
     */
    public String buildEncryptedToken() {
        UserInfoBean info = getUserInfo();
        String openId = info == null || info.getOpenId() == null ? "" : info.getOpenId();
        String token = CryptoHelper.encryptAes(openId + "|" + System.currentTimeMillis(), CryptoHelper.defaultIv, CryptoHelper.defaultKey);
        return token == null ? "" : token;
    }

    /** POSTs to a page of the app's server; the decoded JSON reply, or null offline or on a bad reply. */
    private JSONObject postToServer(String page, String params) {
        String reply = FileUtils.httpPost(serverUrl + page, buildSignedParams(params), null, null, buildEncryptedToken(), "utf-8");
        String json = VoiceUtil.decode(reply);
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String errorOf(JSONObject json, String fallback) {
        String message = json.optString("errorMessage", "");
        return TextUtils.isEmpty(message) ? fallback : message;
    }

    /** The user the server describes in a reply (the JSON keys of UserInfoBean, expireVipDateL in ms). */
    private UserInfoBean userFromReply(JSONObject json, String openId, String oauthClient) {
        JsonObject user = new JsonObject();
        user.addProperty("userId", json.optInt("userId", 0));
        user.addProperty("username", json.optString("username", ""));
        user.addProperty("nickname", json.optString("nickname", ""));
        user.addProperty("avatarUrl", json.optString("avatarUrl", ""));
        user.addProperty("oauthClient", oauthClient);
        user.addProperty("openId", openId);
        long expire = json.optLong("expireVipDateL", 0);
        if (expire > 0) {
            user.addProperty("expireVipDate", expire);
        }
        user.addProperty("login", true);
        return userGson().fromJson(user, UserInfoBean.class);
    }

    /**
     * Fetches the app's settings from app_config.jsp: the pay switches, the newest version, the
     * service QQ, the share and download pages, the daily free saves and the network time.
     * The callback runs on the main thread.
     */
    public void fetchAppConfig(final StatusCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject json = postToServer("app_config.jsp", null);
                if (json == null || json.optInt("code", 0) != 200) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(json == null ? "服务器获取失败，请稍后再试。" : errorOf(json, "服务器获取失败，请稍后再试。"));
                        }
                    });
                    return;
                }
                payOpen = json.optInt("payOpen", payOpen);
                wxPay = json.optInt("wxPay", wxPay);
                aliPay = json.optInt("aliPay", aliPay);
                qqPay = json.optInt("qqPay", qqPay);
                latestVersion = json.optInt("latestVersion", latestVersion);
                qqServiceNumber = json.optString("qqServiceNumber", qqServiceNumber);
                shareUrl = json.optString("shareUrl", shareUrl);
                downloadPageUrl = json.optString("downloadPageUrl", downloadPageUrl);
                freeSaveLimit = json.optInt("freeSaveLimit", freeSaveLimit);
                long time = json.optLong("serverTime", 0);
                if (time > 0) {
                    serverTime = time;
                }
                payStateLoaded = true;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onComplete();
                    }
                });
            }
        }).start();
    }

    /**
     * Signs in through the pay module's sign-in screen (WeChat, QQ or account), then registers the
     * sign-in with user_login.jsp and keeps the user the server returns. Callback, on the main
     * thread: onFinish when the server is being asked, onStart when signed in, onProgress when the
     * server reports the account as abnormal (code 300), onCancel when the screen was closed,
     * onFailure otherwise.
     */
    public void loginByThirdParty(YXBasePayActivity activity, final TaskCallback callback) {
        boolean opened = PaySdk.login(activity, new ResultCallback() {
            @Override
            public void onResult(Intent data) {
                UserInfo user = (UserInfo) data.getSerializableExtra("userInfo");
                if (user == null || TextUtils.isEmpty(user.getOpenId())) {
                    callback.onCancel();
                    return;
                }
                Object platform = data.getSerializableExtra("payType");
                callback.onFinish();
                registerLogin(user, platform == null ? "" : platform.toString(), callback);
            }

            @Override
            public void onCancel() {
                callback.onCancel();
            }
        });
        if (!opened) {
            callback.onFailure("登录组件未初始化，请稍后再试。");
        }
    }

    private void registerLogin(final UserInfo user, final String platform, final TaskCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String params = "loginType=" + urlEncode(platform)
                        + "&openId=" + urlEncode(user.getOpenId())
                        + "&unionId=" + urlEncode(user.getUnionId())
                        + "&nickname=" + urlEncode(user.getNickname())
                        + "&avatarUrl=" + urlEncode(user.getAvatarUrl());
                final JSONObject json = postToServer("user_login.jsp", params);
                final int code = json == null ? 0 : json.optInt("code", 0);
                if (code == 200) {
                    setUserInfo(userFromReply(json, user.getOpenId(), platform));
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (code == 200) {
                            callback.onStart();
                        } else if (code == 300) {
                            callback.onProgress();
                        } else if (json == null) {
                            callback.onFailure("服务器获取失败，请稍后再试。");
                        } else {
                            callback.onFailure(errorOf(json, ""));
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Asks verify_login.jsp whether the stored sign-in still holds. Callback, on the main thread:
     * onStart when it does (the user's info and membership are refreshed), onFinish when the server
     * no longer accepts it (code 401; the user is signed out), onFailure when nobody is signed in or
     * the server can't be asked.
     */
    public void verifyLogin(final DownloadCallback callback) {
        final UserInfoBean info = getUserInfo();
        if (info == null || !info.isLogin()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure("未登录");
                }
            });
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject json = postToServer("verify_login.jsp", "openId=" + urlEncode(info.getOpenId()));
                final int code = json == null ? 0 : json.optInt("code", 0);
                if (code == 200) {
                    setUserInfo(userFromReply(json, info.getOpenId(), info.getOauthClient()));
                } else if (code == 401) {
                    setUserInfo(null);
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (code == 200) {
                            callback.onStart();
                        } else if (code == 401) {
                            callback.onFinish();
                        } else {
                            callback.onFailure(json == null ? "网络连接失败" : errorOf(json, "登录验证失败"));
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Changes the signed-in account's password with modify_password.jsp. Callback, on the main
     * thread: onSuccess(newPassword), or onFailure with the reason.
     */
    public void modifyPassword(String oldPassword, final String newPassword, final UploadCallback callback) {
        final UserInfoBean info = getUserInfo();
        if (info == null || !info.isLogin()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure("请先登录");
                }
            });
            return;
        }
        final String params = "openId=" + urlEncode(info.getOpenId())
                + "&username=" + urlEncode(info.getUsername())
                + "&oldPassword=" + urlEncode(oldPassword)
                + "&newPassword=" + urlEncode(newPassword);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject json = postToServer("modify_password.jsp", params);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (json == null) {
                            callback.onFailure("网络连接失败，请稍后再试。");
                        } else if (json.optInt("code", 0) == 200) {
                            callback.onSuccess(newPassword);
                        } else {
                            callback.onFailure(errorOf(json, "修改失败，请稍后再试。"));
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Asks check_update.jsp for the newest version; when it is newer than this one, offers to
     * download it (DownloadService), otherwise says so.
     */
    public void checkUpdate(final Activity activity) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject json = postToServer("check_update.jsp", null);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (activity.isFinishing()) {
                            return;
                        }
                        if (json == null || json.optInt("code", 0) != 200) {
                            ToastUtils.show("检查更新失败，请稍后再试");
                            return;
                        }
                        int version = json.optInt("versionCode", 0);
                        if (version <= currentVersion) {
                            ToastUtils.show("已经是最新版本了！");
                            return;
                        }
                        latestVersion = version;
                        showUpdateDialog(activity, json.optString("versionName", ""),
                                json.optString("updateInfo", ""), json.optString("downloadUrl", ""));
                    }
                });
            }
        }).start();
    }

    private void showUpdateDialog(final Activity activity, String versionName, String updateInfo, final String downloadUrl) {
        new SweetAlertDialog(activity, SweetAlertDialog.NORMAL_TYPE)
                .setTitleText("发现新版本 " + versionName)
                .setContentText(TextUtils.isEmpty(updateInfo) ? "是否现在更新？" : updateInfo)
                .setConfirmText("立即更新")
                .setCancelText("以后再说")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismiss();
                        if (TextUtils.isEmpty(downloadUrl)) {
                            try {
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadPageUrl)));
                            } catch (ActivityNotFoundException e) {
                                ToastUtils.show("请在浏览器中打开：" + downloadPageUrl);
                            }
                            return;
                        }
                        // The download screen's part: a progress dialog that DownBroadcastReceiver
                        // updates from DownloadService's broadcasts and turns into the install prompt.
                        MessageDialog progress = new MessageDialog(activity, SweetAlertDialog.PROGRESS_TYPE)
                                .setTitleText("正在下载新版本").setContentText("下载中...0%");
                        progress.show();
                        IntentFilter filter = new IntentFilter("org.load.action.MSG");
                        if (Build.VERSION.SDK_INT >= 33) {
                            activity.registerReceiver(new DownBroadcastReceiver(progress), filter, Context.RECEIVER_NOT_EXPORTED);
                        } else {
                            activity.registerReceiver(new DownBroadcastReceiver(progress), filter);
                        }
                        Intent intent = new Intent(activity, DownloadService.class);
                        intent.putExtra("link", downloadUrl);
                        activity.startService(intent);
                        ToastUtils.show("正在后台下载新版本");
                    }
                })
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismiss();
                    }
                })
                .show();
    }

    // ---- 音频编辑器（HMS） ----

    /** Sets up the audio editor's cloud SDK (AGConnect) once. */
    public void initCloudSdk() {
        if (AppInstance.getInstance() == null) {
            AppInstance.initialize(this);
        }
    }

    /**
     * The editor's first-level menu codes (AudioEditorLaunchOption.setCustomMenuList). The HMS
     * stand-in defines no menu codes and shows one fixed menu, so the list is empty: the editor's
     * default menu.
     */
    public List<Integer> getPermissionCodes() {
        return new ArrayList<>();
    }

    /** The editor's second-level menu codes (setSecondMenuList); empty for the same reason. */
    public List<Integer> getFunctionCodes() {
        return new ArrayList<>();
    }
}
