/*
 * Stores the pay module's typed values in one private SharedPreferences file. Every write goes
 * through apply, so the in-memory value changes at once and the disk write happens later. A
 * missing key reads as "", false, 0 or 0L. Redeem codes are kept as boolean keys built from a
 * fixed prefix plus the code.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The pay module's own SharedPreferences file.
 */
public class PrefsUtils {
    private static final String PREFS_NAME = "yx_pay_prefs";
    /**
     * For example, the code A1 is kept under the key used_code_A1, so code flags never clash with
     * plain keys that lack this prefix.
     */
    private static final String USED_CODE_PREFIX = "used_code_";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void putString(Context context, String key, String value) {
        // apply does not report failure, so a caller cannot tell whether the value reached disk.
        prefs(context).edit().putString(key, value).apply();
    }

    /**
     * "" when the key is unset.
     */
    public static String getString(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key) {
        return prefs(context).getBoolean(key, false);
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static int getInt(Context context, String key) {
        return getInt(context, key, 0);
    }

    /**
     * defValue is returned only when the key is absent; a key stored with another type makes the
     * SharedPreferences read throw ClassCastException.
     */
    public static int getInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static long getLong(Context context, String key) {
        return prefs(context).getLong(key, 0L);
    }

    /**
     * Whether this redeem code was marked used on this device.
     */
    public static boolean isUsed(Context context, String code) {
        return prefs(context).getBoolean(USED_CODE_PREFIX + code, false);
    }

    /**
     * Passing false keeps the key and stores false, which isUsed reads the same as an absent key.
     */
    public static void setUsed(Context context, String code, boolean used) {
        prefs(context).edit().putBoolean(USED_CODE_PREFIX + code, used).apply();
    }
}
