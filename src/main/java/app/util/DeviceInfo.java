/*
 * Reads build properties, so getDeviceName gives "brand model" and getSystemInfo gives, for
 * example, "android 13 33".
 */
package app.util;

import android.os.Build;

public class DeviceInfo {

    public static String getBrand() {
        return Build.BRAND;
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static String getDeviceName() {
        return getBrand() + " " + getModel();
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getSystemInfo() {
        return "android " + getOsVersion() + " " + getSdkVersion();
    }

}
