/*
 * Derives paths for small hidden files under the ringtones directory of external storage and keeps
 * identifiers in them: an encoded random id, a five-character uid and an encoded marker read by
 * hasForbidFile. getStorageDir picks the base directory by API level, and every path helper except
 * getIdFilePath and the share paths builds on it. Cached names from parseShareInfos map to files
 * in the same directory that listCacheFiles enumerates. Also included are helpers for a package
 * and device query string, email and phone checks, and FileProvider authority lookup.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import util.AppUtils;
import app.common.CryptoUtil;
import app.permission.PermissionUtil;
import com.yx.infos.NameValueFlag;
import util.SignUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppStorage {

    public static String getCacheFilePath(Context context, String name) {
        // The file name is the MD5 hex of the name plus package name, with a leading dot to hide it.
        // The same name under another package maps to a different file.
        return getCacheDirPath(context) + File.separator + "." + SignUtil.md5(name + context.getPackageName());
    }

    public static String getCacheDirPath(Context context) {
        // The hidden ".yx" folder is appended to the path of the File that getStorageDir returns.
        return getStorageDir(context, Environment.DIRECTORY_RINGTONES) + "/.yx";
    }

    /**
     * The result starts with "&" so it can be appended to an existing query, and no value is
     * URL-encoded; for example package com.a.b, version 1.2, code 3 and model "Pixel 7" give
     * "&pkg=com.a.b&version=1.2&versionCode=3&model=Pixel7".
     */
    public static String getPackageParams(Context context) {
        String pkg = context.getPackageName();
        String versionName = AppUtils.getVersionName(context, pkg);
        String params = "&pkg=" + pkg + "&version=" + versionName + "&versionCode=" + AppUtils.getVersionCode(context, pkg) + "&model=" + getDeviceModel();
        return params;
    }

    public static String getIdFilePath(Context context) {
        return context.getExternalFilesDir(Environment.DIRECTORY_RINGTONES) + File.separator + ".smi";
    }

    /**
     * Returns an empty list when the path is missing, is not a directory or cannot be listed (null
     * array); otherwise all entries, ordered by NewestFirstComparator.
     */
    private static List<File> listFiles(String dir) {
        List<File> list = new ArrayList<>();
        File parent = new File(dir);
        if (parent.exists() && parent.isDirectory()) {
            File[] files = parent.listFiles();
            if (files != null) {
                list.addAll(Arrays.asList(files));
                Collections.sort(list, new NewestFirstComparator());
            }
        }
        return list;
    }

    public static List<File> listCacheFiles(Context context) {
        return listFiles(getCacheDirPath(context));
    }

    /**
     * Pairs the "|"-separated names and flags by position, so an empty input or a count mismatch
     * yields an empty list. For example "a|b" with "true|yes" gives a enabled and b disabled,
     * because only the exact, case-sensitive text "true" counts; each entry's name is the cache
     * file path derived from its value.
     */
    public static List<NameValueFlag> parseShareInfos(Context context, String name, String flag) {
        List<NameValueFlag> list = new ArrayList<>();
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(flag)) {
            return list;
        }
        String[] names = name.split("\\|");
        String[] flags = flag.split("\\|");
        if (names.length != flags.length) {
            return list;
        }
        for (int i = 0; i < names.length; i++) {
            NameValueFlag info = new NameValueFlag();
            info.value = names[i];
            info.enabled = flags[i].equals("true");
            info.name = getCacheFilePath(context, info.value);
            list.add(info);
        }
        return list;
    }

    public static String getForbidFilePath(Context context) {
        return getStorageDir(context, Environment.DIRECTORY_RINGTONES) + "/.yx_forbid";
    }

    public static String getShareCacheDir(Context context) {
        return context.getExternalCacheDir() + "/YXShare";
    }

    public static String getShareImageDir(Context context) {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/ShareImage";
    }

    /**
     * From API 30 the app-specific external directory is used, which is removed on uninstall;
     * below that the shared public directory of the given type is used.
     */
    public static File getStorageDir(Context context, String type) {
        File dir;
        if (Build.VERSION.SDK_INT >= 30) {
            dir = context.getExternalFilesDir(type);
        } else {
            dir = Environment.getExternalStoragePublicDirectory(type);
        }
        return dir;
    }

    public static String getUuid(Context context) {
        return getOrCreateUuid(context, getUuidFilePath(context), false);
    }

    /**
     * A decoded value of 32 characters is reused as it is. Otherwise a new id is made from a
     * random UUID with its four dashes removed, which leaves 32 hex characters and so passes the
     * check on the next read. It is written back only with the permission or when bypassCheck is
     * set; if it is not written, every call returns a fresh id.
     */
    private static String getOrCreateUuid(Context context, String file, boolean bypassCheck) {
        String uuid = CryptoUtil.decode(AppUtils.readFile(file));
        if (isMd5(uuid)) {
            return uuid;
        }
        uuid = UUID.randomUUID().toString().replace("-", "");
        if (PermissionUtil.hasPermission(context, PermissionUtil.PERMISSIONS[0]) || bypassCheck) {
            AppUtils.writeFile(file, CryptoUtil.encode(uuid));
        }
        return uuid;
    }

    /**
     * Only the length is checked, so any 32-character text is accepted.
     */
    private static boolean isMd5(String s) {
        return !TextUtils.isEmpty(s) && s.length() == 32;
    }

    public static String getUuidFilePath(Context context) {
        return getStorageDir(context, Environment.DIRECTORY_RINGTONES) + "/.yx_uuid";
    }

    /**
     * Unlike getUuid, this uses the app-specific ".smi" file and skips the permission check before
     * writing.
     */
    public static String getUuidValue(Context context) {
        return getOrCreateUuid(context, getIdFilePath(context), true);
    }

    /**
     * Yields one string per char value, so a character outside the basic plane becomes two halves;
     * an empty string gives an empty array.
     */
    public static String[] splitChars(String s) {
        String[] arr = new String[s.length()];
        for (int i = 0; i < s.length(); i++) {
            arr[i] = String.valueOf(s.charAt(i));
        }
        return arr;
    }

    public static String getDeviceModel() {
        return Build.MODEL.replace(" ", "");
    }

    public static String getUidFilePath(Context context) {
        return getStorageDir(context, Environment.DIRECTORY_RINGTONES) + "/.yx_uid";
    }

    /**
     * Stored in plain text, unlike the uuid. A missing value or one not exactly five characters
     * long is replaced by "m" plus four uppercased random characters, which is five characters
     * long and so is kept on later reads.
     */
    public static String getUid(Context context) {
        String uid;
        String filePath = getUidFilePath(context);
        uid = AppUtils.readFile(filePath);
        if (TextUtils.isEmpty(uid) || uid.length() != 5) {
            uid = "m" + AppUtils.randomString(4).toUpperCase();
            AppUtils.writeFile(filePath, uid);
        }
        return uid;
    }

    /**
     * True whenever the stored marker decodes to non-empty text; the key itself is not compared.
     */
    public static boolean hasForbidFile(Context context) {
        return !TextUtils.isEmpty(CryptoUtil.decode(AppUtils.readFile(getForbidFilePath(context))));
    }

    public static void setForbidFile(Context context, String key) {
        String filePath = getForbidFilePath(context);
        String encrypted = CryptoUtil.encode(key);
        AppUtils.writeFile(filePath, encrypted);
    }

    public static boolean isEmail(String email) {
        if (!TextUtils.isEmpty(email)) {
            String regex = "^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$";
            Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(email);
            return matcher.find();
        }
        return false;
    }

    public static boolean isPhone(String phone) {
        if (TextUtils.isEmpty(phone) || !AppUtils.isNumeric(phone)) {
            return false;
        }
        // Accepts 11 digits that start with 1 and an allowed second and third digit; for example
        // "13800000000" matches 1, then 38 for 3[0-9], then eight digits.
        String regex = "^1(3[0-9]|4[5,7,9]|5[0,1,2,3,5,6,7,8,9]|6[2,5,6,7]|7[0,1,2,3,5,6,7,8]|8[0-9]|9[1,2,3,8,9])\\d{8}$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(phone);
        return matcher.find();
    }

    /**
     * Returns the authority of the first provider in this app whose class is the AndroidX or
     * support-library FileProvider. If none is declared or the package lookup fails, it falls back
     * to the package name plus ".fileprovider".
     */
    public static String getProviderAuthority(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS);
            ProviderInfo[] providers = packageInfo.providers != null ? packageInfo.providers : new ProviderInfo[0];
            for (ProviderInfo info : providers) {
                String name = info.name;
                if (name.equals("androidx.core.content.FileProvider")) {
                    return info.authority;
                }
                if (name.equals("android.support.v4.content.FileProvider")) {
                    return info.authority;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return context.getPackageName() + ".fileprovider";
    }

}
