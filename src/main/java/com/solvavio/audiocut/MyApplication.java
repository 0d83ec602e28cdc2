package com.solvavio.audiocut;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.text.TextUtils;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.hjq.toast.ToastUtils;
import com.solvavio.bean.PayGoodsBean;
import com.solvavio.bean.UserInfoBean;
import com.solvavio.bean.VideoInfoBean;

import java.io.File;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import cn.pedant.SweetAlert.SweetAlertDialog;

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
    public static final String recordFormatKey = "recordFormat";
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

    // ---- 界面之间传递的状态 ----
    public static boolean fileSaved;
    public static boolean newFileSaved;
    public static boolean audioSaved;
    public static boolean refreshNeeded;
    public static boolean savedListChanged;
    public static boolean filesChanged;
    public static boolean audioImported;
    public static boolean videoImported;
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
}
